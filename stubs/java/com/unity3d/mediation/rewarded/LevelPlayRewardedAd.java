// Stand-in for Unity LevelPlay's rewarded ad: loads once LevelPlay is initialized and the ad unit is named; a show is
// watched to the end, rewarded, then closed; callbacks come later on the main thread.
package com.unity3d.mediation.rewarded;

import android.app.Activity;

import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.impression.LevelPlayImpressionData;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LevelPlayRewardedAd {
    /** A placement's reward as set up with the network: "<item><separator><amount>", e.g. "gems,5". */
    private static final Pattern REWARD_PLACEMENT = Pattern.compile("(.+)\\W(\\d+)");

    private final String mAdUnitId;
    private final LevelPlayAdInfo mAdInfo;
    private volatile LevelPlayRewardedAdListener mListener;
    private volatile boolean mReady;

    public LevelPlayRewardedAd(String adUnitId) {
        mAdUnitId = adUnitId;
        mAdInfo = new LevelPlayAdInfo(adUnitId);
    }

    public void setListener(LevelPlayRewardedAdListener listener) {
        mListener = listener;
    }

    public boolean isAdReady() {
        return mReady;
    }

    /** No placement is capped on the network's side here. */
    public static boolean isPlacementCapped(String placement) {
        // Always false here, whereas LevelPlay answers whether the placement has reached its
        // capping limit.
        return false;
    }

    public void loadAd() {
        LevelPlay.later(new Runnable() {
            @Override
            public void run() {
                LevelPlayRewardedAdListener listener = mListener;
                if (!LevelPlay.isInitialized()) {
                    if (listener != null) listener.onAdLoadFailed(new LevelPlayAdError(mAdUnitId, "LevelPlay is not initialized"));
                } else if (mAdUnitId == null || mAdUnitId.isEmpty()) {
                    if (listener != null) listener.onAdLoadFailed(new LevelPlayAdError(mAdUnitId, "no ad unit id"));
                } else {
                    mReady = true;
                    if (listener != null) listener.onAdLoaded(mAdInfo);
                }
            }
        });
    }

    /**
     * The activity is ignored and nothing is shown; the reward is read from the placement name and
     * the impression revenue is fixed, whereas LevelPlay shows an ad and reports the placement's
     * configured reward and the revenue actually earned.
     */
    public void showAd(Activity activity, final String placement) {
        LevelPlay.later(new Runnable() {
            @Override
            public void run() {
                LevelPlayRewardedAdListener listener = mListener;
                if (!mReady) {
                    if (listener != null) listener.onAdDisplayFailed(new LevelPlayAdError(mAdUnitId, "no ad loaded"), mAdInfo);
                    return;
                }
                mReady = false;
                if (listener != null) listener.onAdDisplayed(mAdInfo);
                LevelPlay.reportImpression(new LevelPlayImpressionData(mAdUnitId, "rewarded_video", placement, 0.02));
                Matcher reward = REWARD_PLACEMENT.matcher(placement);
                if (listener != null) {
                    listener.onAdRewarded(reward.matches()
                            ? new LevelPlayReward(reward.group(1), Integer.parseInt(reward.group(2)))
                            : new LevelPlayReward(placement, 1), mAdInfo);
                    listener.onAdClosed(mAdInfo);
                }
            }
        });
    }
}
