/*
 * Hands successful rewards to Unity under sequential string ids and holds each one until Unity
 * confirms it. Ids start at 0, and both the counter and the map are safe to use across threads.
 */
package com.nordanix.plugins.aads.unity;

import com.nordanix.plugins.aads.ResultCallback;
import com.nordanix.plugins.aads.Reward;
import com.nordanix.plugins.aads.util.Common;
import com.unity3d.player.UnityPlayer;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class UnityRewardCallbacks implements ResultCallback<Reward> {
    private final String gameObject;
    private final AtomicLong counter;
    private final Map<String, Reward> rewards;

    public UnityRewardCallbacks(String gameObject) {
        super();
        this.gameObject = gameObject;
        this.counter = new AtomicLong();
        this.rewards = new ConcurrentHashMap<String, Reward>();
    }

    public void confirmReward(String id) {
        // An unknown or already confirmed id makes remove return null, which throws
        // NullPointerException. Each id can be confirmed only once.
        rewards.remove(id).confirm();
    }

    @Override
    public void onResult(Throwable t, Reward result) {
        // Failed results are neither stored nor sent to Unity.
        if(t == null) {
            long id = counter.getAndIncrement();
            rewards.put(String.valueOf(id), result);

            // Message format: id|source|item|amount
            String message = Common.stringJoin("|", new Serializable[]{id, result.getSource(), result.getItem(), result.getAmount()});
            UnityPlayer.UnitySendMessage(gameObject, "OnOfferWallRewardsReceived", message);
        }
    }
}
