/*
 * Every other callback keeps the do-nothing default of AndroidActivityListener.
 */
package com.nordanix.plugins.aunityinstaller;

import android.app.Activity;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Re-broadcasts every activity result as a local intent, for plug-ins that listen for it.
 */
public class BroadcastingActivityListener extends AndroidActivityListener {
    public static final String ACTION_ON_ACTIVITY_RESULT = "com.nordanix.plugins.aunityinstaller.ON_ACTIVITY_RESULT";

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Receivers filter on this action. The result intent travels as the "data" extra and is
        // null when the activity returned no data.
        Intent intent = new Intent(ACTION_ON_ACTIVITY_RESULT);
        intent.putExtra("requestCode", requestCode);
        intent.putExtra("resultCode", resultCode);
        intent.putExtra("data", data);
        // A local broadcast is delivered only inside this app's process.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }
}
