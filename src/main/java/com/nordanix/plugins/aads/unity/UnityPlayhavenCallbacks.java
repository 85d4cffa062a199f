/*
 * Sends Playhaven custom actions and rewards to a Unity game object. A reward is encoded as item
 * and amount joined by a pipe.
 */
package com.nordanix.plugins.aads.unity;

import com.nordanix.plugins.aads.Reward;
import com.nordanix.plugins.aads.playhaven.IPlayhaven;
import com.nordanix.plugins.aads.util.Common;
import com.unity3d.player.UnityPlayer;

import java.util.Locale;

class UnityPlayhavenCallbacks implements IPlayhaven.Callbacks {
    private String mGameObject;

    public UnityPlayhavenCallbacks(String gameObject) {
        Common.require(gameObject != null, "gameObject == null");
        this.mGameObject = gameObject;
    }

    @Override
    public void onCustomAction(String placement) {
        UnityPlayer.UnitySendMessage(mGameObject, "OnPlayhavenCustomActionRequested", placement);
    }

    @Override
    public void onRewardReceived(Reward reward) {
        // For example, item "coins" with amount 5 becomes "coins|5". The fixed English locale
        // keeps the number formatting the same on every device.
        String rewardText = String.format(Locale.ENGLISH, "%s|%d", reward.getItem(), reward.getAmount());
        UnityPlayer.UnitySendMessage(mGameObject, "OnPlayhavenRewardReceived", rewardText);
    }
}
