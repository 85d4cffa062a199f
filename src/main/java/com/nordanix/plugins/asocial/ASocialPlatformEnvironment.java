/*
 * Gives the social plug-ins the activity that their dialogs open on.
 */
package com.nordanix.plugins.asocial;

import android.app.Activity;

public interface ASocialPlatformEnvironment {
	Activity getCurrentActivity();
}
