/*
 * Wraps an IPlayhaven for Unity. Construction subscribes a receiver, keyed by the playhaven
 * instance, that forwards activity-result broadcasts. destroy unsubscribes that key and destroys
 * the playhaven when it supports it, and the other methods delegate directly.
 */
package com.nordanix.plugins.aads.unity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.nordanix.plugins.aads.IDestroyable;
import com.nordanix.plugins.aads.playhaven.IPlayhaven;
import com.nordanix.plugins.aads.util.Common;
import com.nordanix.plugins.aads.util.LocalBroadcastManagerEventBus;
import com.nordanix.plugins.aads.util.Subscriber;

/**
 * the Unity Playhaven handler.
 */
public class UnityPlayhaven {
    /**
     * Connects {@link IPlayhaven} to the {@link LocalBroadcastManagerEventBus} and manages calling
     * {@link IPlayhaven#onActivityResult(Context, int, int, android.content.Intent)}.
     */
    private class PlayhavenReceiver implements Subscriber {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Other actions on the bus are ignored.
            if(TextUtils.equals(action, "com.nordanix.plugins.aunityinstaller.ON_ACTIVITY_RESULT")) {
                // Missing request or result codes default to 0, and missing data yields null.
                int requestCode = intent.getIntExtra("requestCode", 0);
                int resultCode = intent.getIntExtra("resultCode", 0);
                Intent data = (Intent) intent.getParcelableExtra("data");

                playhaven.onActivityResult(context, requestCode, resultCode, data);
            }
        }
    }

    public final IPlayhaven playhaven;

    public UnityPlayhaven(Context context, IPlayhaven playhaven) {
        super();

        // Rejects null up front, since the receiver and unsubscribe both rely on this reference.
        Common.require(playhaven != null, "playhaven can't be null");
        this.playhaven = playhaven;

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.nordanix.plugins.aunityinstaller.ON_ACTIVITY_RESULT");
        LocalBroadcastManagerEventBus.getInstance(context).subscribe(this.playhaven, new PlayhavenReceiver(), filter);
    }

    public void deregisterWithGCM() {
        playhaven.deregisterWithGCM();
    }

    public void destroy() {
        // Unsubscribe with the same key that was used to subscribe.
        LocalBroadcastManagerEventBus.getInstance().unsubscribe(playhaven);

        if (playhaven instanceof IDestroyable) {
            ((IDestroyable) playhaven).destroy();
        }
    }

    public void registerWithGCM() {
        playhaven.registerWithGCM();
    }

    public void reportResolution(String placement, int action, String details) {
        playhaven.reportResolution(placement, action, details);
    }
}
