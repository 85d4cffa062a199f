/*
 * Adapts the Immersv SDK to MoPub's rewarded video custom event. checkAndInitializeSdk records the
 * kill-switch state, the SDK's init status, the debug flag and the activity.
 * loadWithSdkInitialized checks the server's placement id, installs an SDK-wide event listener and
 * starts the load, and that listener forwards ready, error and finish events to
 * MoPubRewardedVideoManager under this instance's random id. Because the SDK holds one listener, a
 * static owner field records which instance installed it, so onInvalidate detaches it only for
 * that instance.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import co.immersv.ads.AdComponent;
import co.immersv.ads.AdViewResult;
import co.immersv.sdk.ImmersvSDK;

import com.nordanix.plugins.aads.util.log.YLogger;
import com.mopub.common.LifecycleListener;
import com.mopub.common.MoPubReward;

import java.util.Map;
import java.util.UUID;

/**
 * MoPub rewarded video adapter for the Immersv SDK.
 */
public class ImmersvRewardedVideo extends CustomEventRewardedVideo {
    private final YLogger mLog = AdapterUtil.getLogger(getClass());
    /**
     * A fresh random id per instance is the network id, so every event reported to the manager is
     * keyed to this adapter object.
     */
    private final String mAdapterId = UUID.randomUUID().toString();

    /**
     * The instance whose listener is currently set on the SDK, if any.
     */
    private static ImmersvRewardedVideo sListenerOwner;

    /**
     * Set in checkAndInitializeSdk, used by showVideo for the toast and ShowAd, and cleared in
     * onInvalidate.
     */
    private Activity mActivity;
    private boolean mEnabled;
    private boolean mIsDebug;

    @Override
    protected boolean checkAndInitializeSdk(@NonNull Activity launcherActivity, @NonNull Map<String, Object> localExtras, @NonNull Map<String, String> serverExtras) throws Exception {
        KillSwitch killSwitch = AdapterUtil.killSwitchForRewardedVideos();
        // The adapter never initializes the SDK itself; it is enabled only if the kill-switch
        // future completed normally and the SDK already reports being initialized.
        mEnabled = AdapterUtil.isEnabled(killSwitch.immersvEnabled) && ImmersvSDK.GetIsInit();
        mIsDebug = AdapterUtil.debugSettingsForRewardedVideos().isToastEnabled;
        mActivity = launcherActivity;

        // false is returned whatever the checks found; their outcome lives in the fields.
        return false;
    }

    @Override
    @NonNull
    protected String getAdNetworkId() {
        return mAdapterId;
    }

    @Nullable
    @Override
    protected LifecycleListener getLifecycleListener() {
        return null;
    }

    @Override
    protected boolean hasVideoAvailable() {
        // Queries the SDK on every call, so readiness reflects its current state.
        return mEnabled && ImmersvSDK.Ads.GetIsAdReady();
    }

    @Override
    protected void loadWithSdkInitialized(@NonNull Activity launcherActivity, @NonNull Map<String, Object> localExtras, @NonNull Map<String, String> serverExtras) throws Exception {
        // When disabled, the failure is reported at once and the SDK is never contacted.
        if (!mEnabled) {
            mLog.i("REWARDED_VIDEO", "DISABLE", "CONFIG", "l", "immersv", "adapterId", getAdNetworkId());
            MoPubRewardedVideoManager.onRewardedVideoLoadFailure(ImmersvRewardedVideo.class, getAdNetworkId(), MoPubErrorCode.INTERNAL_ERROR);
            return;
        }

        final String placementId = serverExtras.get("placement_id");

        // A missing or empty placement_id is reported as a configuration error before any listener
        // is installed.
        if (TextUtils.isEmpty(placementId)) {
            MoPubRewardedVideoManager.onRewardedVideoLoadFailure(ImmersvRewardedVideo.class, getAdNetworkId(), MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        // This replaces whatever listener the SDK held, so events from now on reach this instance
        // only.
        ImmersvSDK.Ads.SetAdEventListener(new AdComponent.IAdEventListener() {
            @Override
            public void OnAdError(String s) {
                mLog.e("REWARDED_VIDEO", "LOAD", "ERROR", "l", "immersv", "adapterId", getAdNetworkId(), "e", new Exception(s));
                MoPubRewardedVideoManager.onRewardedVideoLoadFailure(ImmersvRewardedVideo.class, getAdNetworkId(), MoPubErrorCode.UNSPECIFIED);
            }

            @Override
            public void OnAdFinished(AdViewResult adViewResult) {
                // The reward is reported only for a payable view, and before the close; the close
                // is reported either way.
                if (adViewResult.WasPayable) {
                    mLog.d("REWARD", "RECEIVE", null, "l", "immersv", "adapterId", getAdNetworkId());
                    MoPubRewardedVideoManager.onRewardedVideoCompleted(ImmersvRewardedVideo.class, getAdNetworkId(), MoPubReward.success("", -123));
                }

                mLog.d("REWARDED_VIDEO", "DISMISS", null, "l", "immersv", "adapterId", getAdNetworkId());
                MoPubRewardedVideoManager.onRewardedVideoClosed(ImmersvRewardedVideo.class, getAdNetworkId());
            }

            @Override
            public void OnAdReady() {
                mLog.d("REWARDED_VIDEO", "LOAD", "OK", "l", "immersv", "adapterId", getAdNetworkId());
                MoPubRewardedVideoManager.onRewardedVideoLoadSuccess(ImmersvRewardedVideo.class, getAdNetworkId());
            }
        });

        // Recorded after the listener is set so onInvalidate can tell whether this instance still
        // owns it.
        sListenerOwner = this;

        mLog.d("REWARDED_VIDEO", "LOAD", null, "v", serverExtras, "l", "immersv", "adapterId", getAdNetworkId());
        // The outcome arrives later through OnAdReady or OnAdError.
        ImmersvSDK.Ads.LoadAd(placementId);
    }

    @Override
    protected void onInvalidate() {
        // An older instance being invalidated must not detach the listener a newer instance
        // installed.
        if (sListenerOwner == this) {
            ImmersvSDK.Ads.SetAdEventListener(null);
            sListenerOwner = null;
        }
        mActivity = null;
    }

    @Override
    protected void showVideo() {
        // Availability is checked again at show time; the start is reported to the manager before
        // ShowAd is called.
        if (hasVideoAvailable()) {
            AdapterUtil.showDebugMessage(mIsDebug, mActivity, "Immersv rewarded video");
            MoPubRewardedVideoManager.onRewardedVideoStarted(ImmersvRewardedVideo.class, getAdNetworkId());
            ImmersvSDK.Ads.ShowAd(mActivity);
        } else {
            mLog.w("REWARDED_VIDEO", "SHOW", "ERROR", "l", "immersv", "adapterId", getAdNetworkId());
            MoPubRewardedVideoManager.onRewardedVideoPlaybackError(ImmersvRewardedVideo.class, getAdNetworkId(), MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
        }
    }
}
