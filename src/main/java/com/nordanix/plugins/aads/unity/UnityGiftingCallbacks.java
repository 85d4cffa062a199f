/*
 * Forwards gifting events to a Unity game object as UnitySendMessage calls with fixed method
 * names. A message is dropped when Unity's activity is null.
 */
package com.nordanix.plugins.aads.unity;

import android.app.Activity;

import com.nordanix.plugins.aads.gifting.Gifting;
import com.unity3d.player.UnityPlayer;

class UnityGiftingCallbacks implements Gifting.Callbacks {
    private final String gameObject;

    public UnityGiftingCallbacks(String gameObject) {
        super();
        this.gameObject = gameObject;
    }

    private static void unitySendMessage(String target, String function, String message) {
        // Only send to Unity while its activity is still alive.
        Activity unityActivity = UnityPlayer.currentActivity;
        if(unityActivity != null) {
            UnityPlayer.UnitySendMessage(target, function, message);
        }
    }

    @Override
    public void onCampaignClicked(String source) {
        unitySendMessage(gameObject, "HandleCampaignClicked", source);
    }

    @Override
    public void onCloseGifting() {
        // Closing carries no payload, so an empty string is sent.
        unitySendMessage(gameObject, "HandleGiftingClosed", "");
    }

    @Override
    public void onGiftingFailure(String reason) {
        unitySendMessage(gameObject, "HandleGiftingFailure", reason);
    }

    @Override
    public void onGiftingSuccess(String reason) {
        unitySendMessage(gameObject, "HandleGiftingSuccess", reason);
    }
}
