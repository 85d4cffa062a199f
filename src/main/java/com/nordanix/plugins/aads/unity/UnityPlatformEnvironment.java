/*
 * Supplies Unity's current activity. It throws IllegalStateException when that activity is null,
 * so callers never receive null.
 */
package com.nordanix.plugins.aads.unity;

import android.app.Activity;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.unity3d.player.UnityPlayer;

class UnityPlatformEnvironment implements AAdsPlatformEnvironment {
    public UnityPlatformEnvironment() {
    }

    @Override
    public Activity getCurrentActivity() {
        final Activity unityActivity = UnityPlayer.currentActivity;
        if(unityActivity == null) {
            throw new IllegalStateException("Unity activity is dead");
        }
        return unityActivity;
    }

}
