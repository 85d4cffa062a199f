/*
 * Adapts Vungle rewarded videos to MoPub's rewarded-video custom event, reporting every event
 * through static MoPubRewardedVideoManager calls keyed by this class and a per-instance ID.
 * checkAndInitializeSdk runs first and stores the enabled flag, the debug flag, the application
 * context and an initial log tag array. loadWithSdkInitialized then reads the "pid" placement,
 * rebuilds the log tags with it, and either reports a ready ad or starts a Vungle load. show,
 * isReady and the inner callbacks all depend on the placement ID stored by that load. The
 * callbacks translate Vungle events into load, start, reward, click, close and error events.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.mopub.common.LifecycleListener;
import com.mopub.common.MoPubReward;
import com.vungle.warren.AdConfig;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;

import csdk.gluads.util.Common;
import csdk.gluads.util.log.YLogger;

import java.util.Map;

/**
 * Class for adapting Vungle SDK
 */
public class VungleRewardedVideo extends CustomEventRewardedVideo {
    private final YLogger mLog = AdapterUtil.getLogger(getClass());

    /**
     * Generated once per instance and returned as the ad network ID, so every manager callback
     * from this instance carries the same key.
     */
    private final String mAdapterId = Common.uuid();

    private Context mApplicationContext;

    private boolean mEnabled;

    private boolean mIsDebug;

    /**
     * Key/value pairs appended to each log call; it starts with pid "?" and is rebuilt once a
     * placement is known.
     */
    private Object[] mLogCommon;

    /** Vungle placement ID */
    private String mPlacementId;


    @Nullable
    @Override
    protected LifecycleListener getLifecycleListener() {
        // No lifecycle listener is supplied to the framework.
        return null;
    }

    @NonNull
    @Override
    protected String getAdNetworkId() {
        return mAdapterId;
    }

    @Override
    protected boolean checkAndInitializeSdk(@NonNull Activity launcherActivity, @NonNull Map<String, Object> localExtras, @NonNull Map<String, String> serverExtras) throws Exception {
        {
            // Unlike the interstitial, the kill switch and debug settings here are read without
            // any extras argument.
            mEnabled = AdapterUtil.isEnabled(AdapterUtil.killSwitchForRewardedVideos().vungleEnabled);
        }

        {
            mIsDebug = AdapterUtil.debugSettingsForRewardedVideos().isToastEnabled;
        }

        {
            mApplicationContext = launcherActivity.getApplicationContext();
            // Built with a null pid, so logs before a placement is known show "?".
            mLogCommon = createLogCommon(getAdNetworkId(), null);
        }

        // The return value reflects only the kill switch; this method makes no Vungle calls.
        return mEnabled;
    }

    @Override
    protected void loadWithSdkInitialized(@NonNull Activity launcherActivity,
                                          @NonNull Map<String, Object> localExtras,
                                          @NonNull Map<String, String> serverExtras) throws Exception {
        // mEnabled comes from checkAndInitializeSdk, which must run first; when it is false the
        // load fails with INTERNAL_ERROR.
        if (!mEnabled) {
            mLog.i("REWARDED_INTERSTITIAL.DISABLE.CONFIG", mLogCommon);
            MoPubRewardedVideoManager.onRewardedVideoLoadFailure(getClass(), getAdNetworkId(), MoPubErrorCode.INTERNAL_ERROR);
        } else {
            /*
             * pid ("Placement Reference ID")
             */
            mPlacementId = serverExtras.get("pid");
            // A null or "" pid fails with ADAPTER_CONFIGURATION_ERROR and leaves the log tags with
            // pid "?".
            boolean pidEmpty = TextUtils.isEmpty(mPlacementId);
            if (pidEmpty) {
                mLog.e("REWARDED_INTERSTITIAL.LOAD.ERROR", "status", "pid is null or empty", mLogCommon);
                MoPubRewardedVideoManager.onRewardedVideoLoadFailure(getClass(), getAdNetworkId(), MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            } else {
                // Replaces the tags so later logs carry the real placement, for example pid=abc
                // instead of pid=?.
                mLogCommon = createLogCommon(getAdNetworkId(), mPlacementId);
                // Log
                mLog.d("REWARDED_INTERSTITIAL.LOAD", mLogCommon);

                // Load interstitial ad
                {
                    // isReady reads mPlacementId, so the assignment above must come before this
                    // call.
                    boolean adAvailable = isReady();
                    if (adAvailable) {
                        // Log
                        mLog.d("REWARDED_INTERSTITIAL.LOAD.OK", mLogCommon);
                        MoPubRewardedVideoManager.onRewardedVideoLoadSuccess(getClass(), getAdNetworkId());
                    } else {
                        Vungle.loadAd(mPlacementId, new VungleInterstitialLoadListener());
                    }
                }
            }
        }
    }

    @Deprecated
    @Override
    protected boolean hasVideoAvailable() {
        // Delegates to isReady so that both readiness queries always agree.
        boolean result = isReady();
        return result;
    }

    @Override
    protected boolean isReady() {
        // This is the same readiness test as the interstitial's: Vungle is initialized and can
        // play the stored placement, and canPlayAd is skipped when Vungle is not initialized.
        boolean result = Vungle.isInitialized() && Vungle.canPlayAd(mPlacementId);
        return result;
    }

    @Deprecated
    @Override
    protected void showVideo() {

    }

    @Override
    protected void show() {
        // Log
        mLog.d("REWARDED_INTERSTITIAL.SHOW", "l", "vungle");

        // An ad that is not ready is reported as a playback error with VIDEO_PLAYBACK_ERROR, not
        // as a load failure.
        boolean adAvailable = isReady();
        if (!adAvailable) {
            mLog.e("REWARDED_INTERSTITIAL.SHOW.ERROR", "m", "not-ready", mLogCommon);
            MoPubRewardedVideoManager.onRewardedVideoPlaybackError(getClass(), getAdNetworkId(), MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
        } else {
            final AdConfig adConfig = new AdConfig();
            adConfig.setAutoRotate(true);
            Vungle.playAd(mPlacementId, adConfig, new VungleInterstitialShowListener());
        }
    }

    @Override
    protected void onInvalidate() {
        // Log
        mLog.d("REWARDED_INTERSTITIAL.INVALIDATE", mLogCommon);
    }

    /**
     * Builds alternating key/value entries for the logger, with a null pid shown as "?". For
     * example, ("id1", null) gives l=vungle, adapterId=id1, pid=?.
     */
    private static Object[] createLogCommon(String adapterId, String pid) {
        return new Object[] {
                "l", "vungle",
                "adapterId", adapterId,
                "pid", pid == null ? "?" : pid,
        };
    }

    private class VungleInterstitialShowListener implements PlayAdCallback {
        @Override
        public void onAdEnd(String requestId, boolean wasSuccessfulView, boolean wasCallToActionClicked) {
            // A reward is sent only when Vungle reports a successful view. It comes before the
            // click and close events, so the manager sees completed, then clicked, then closed.
            if (wasSuccessfulView) {
                // Log
                mLog.d("REWARD.RECEIVE", mLogCommon);
                MoPubReward reward = MoPubReward.success("", -123);
                MoPubRewardedVideoManager.onRewardedVideoCompleted(VungleRewardedVideo.class, getAdNetworkId(), reward);
            }

            if (wasCallToActionClicked) {
                // Log
                mLog.d("REWARDED_INTERSTITIAL.SHOW.CLICK", mLogCommon);
                MoPubRewardedVideoManager.onRewardedVideoClicked(VungleRewardedVideo.class, getAdNetworkId());
            }

            // Log
            mLog.d("REWARDED_INTERSTITIAL.SHOW.DISMISS", mLogCommon);
            // Closed is always reported when the ad ends, whatever the view and click flags say.
            MoPubRewardedVideoManager.onRewardedVideoClosed(VungleRewardedVideo.class, getAdNetworkId());
        }

        @Override
        public void onAdStart(String requestId) {
            // Log
            mLog.d("REWARDED_INTERSTITIAL.SHOW.OK", mLogCommon);
            AdapterUtil.showDebugMessage(mIsDebug, mApplicationContext, "Vungle rewarded video");
            // Started is reported after the optional debug toast.
            MoPubRewardedVideoManager.onRewardedVideoStarted(VungleRewardedVideo.class, getAdNetworkId());
        }

        @Override
        public void onError(String requestId, Throwable throwable) {
            // Log
            mLog.e("REWARDED_INTERSTITIAL.SHOW.ERROR", "m", throwable.getMessage(), mLogCommon);
            MoPubRewardedVideoManager.onRewardedVideoPlaybackError(VungleRewardedVideo.class, getAdNetworkId(), MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
        }
    }

    private class VungleInterstitialLoadListener implements LoadAdCallback {
        @Override
        public void onAdLoad(String requestId) {
            // Log
            mLog.d("REWARDED_INTERSTITIAL.LOAD.OK", mLogCommon);
            MoPubRewardedVideoManager.onRewardedVideoLoadSuccess(VungleRewardedVideo.class, getAdNetworkId());
        }

        @Override
        public void onError(String requestId, Throwable throwable) {
            // Every load error is reported as NETWORK_NO_FILL; the throwable's message goes only
            // to the log.
            mLog.e("REWARDED_INTERSTITIAL.LOAD.ERROR", "status", MoPubErrorCode.NETWORK_NO_FILL, "m", throwable.getMessage(), mLogCommon);
            MoPubRewardedVideoManager.onRewardedVideoLoadFailure(VungleRewardedVideo.class, getAdNetworkId(), MoPubErrorCode.NETWORK_NO_FILL);
        }
    }
}
