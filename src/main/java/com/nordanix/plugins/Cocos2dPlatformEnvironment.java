/*
 * Lets plug-in code ask the engine for its current activity.
 */
package com.nordanix.plugins;

import android.app.Activity;

public interface Cocos2dPlatformEnvironment {
	Activity getCurrentActivity();
}
