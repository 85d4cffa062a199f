package com.nordanix.plugins.ajavatools;

import android.app.Activity;

/** Gives the tools the activity the game is running in. */
public interface AJavaToolsPlatformEnvironment
{
    public Activity getCurrentActivity();
}
