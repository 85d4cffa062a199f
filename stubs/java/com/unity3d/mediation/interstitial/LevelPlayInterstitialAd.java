// Stand-in for Unity LevelPlay's interstitial ad: loads once LevelPlay is initialized and the ad unit is named, shows
// and closes at once; callbacks come later on the main thread.
package com.unity3d.mediation.interstitial;

import android.app.Activity;

import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.impression.LevelPlayImpressionData;

/**
 * Each show reports one impression with a fixed revenue of 0.01 and the show's placement, where
 * LevelPlay reports the revenue of the ad actually served.
 */
public class LevelPlayInterstitialAd {
    private final String mAdUnitId;
    private final LevelPlayAdInfo mAdInfo;
    private volatile LevelPlayInterstitialAdListener mListener;
    private volatile boolean mReady;

    public LevelPlayInterstitialAd(String adUnitId) {
        mAdUnitId = adUnitId;
        mAdInfo = new LevelPlayAdInfo(adUnitId);
    }

    public void setListener(LevelPlayInterstitialAdListener listener) {
        mListener = listener;
    }

    public boolean isAdReady() {
        return mReady;
    }

    /** No placement is capped on the network's side here. */
    public static boolean isPlacementCapped(String placement) {
        return false;
    }

    public void loadAd() {
        LevelPlay.later(new Runnable() {
            @Override
            public void run() {
                LevelPlayInterstitialAdListener listener = mListener;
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

    public void showAd(Activity activity, final String placement) {
        LevelPlay.later(new Runnable() {
            @Override
            public void run() {
                LevelPlayInterstitialAdListener listener = mListener;
                if (!mReady) {
                    if (listener != null) listener.onAdDisplayFailed(new LevelPlayAdError(mAdUnitId, "no ad loaded"), mAdInfo);
                    return;
                }
                mReady = false;
                if (listener != null) listener.onAdDisplayed(mAdInfo);
                LevelPlay.reportImpression(new LevelPlayImpressionData(mAdUnitId, "interstitial", placement, 0.01));
                if (listener != null) listener.onAdClosed(mAdInfo);
            }
        });
    }
}
