/*
 * Adapts DraraTix rewarded offers to the MoPub rewarded-video custom event. checkAndInitializeSdk
 * reads the kill switch and the debug flag, keeps the launcher activity and publishes this
 * instance in the static INSTANCE. loadWithSdkInitialized creates a DraraTixPresentation and asks it
 * whether an ad can show, reporting load success or no-fill and recording the answer for isReady.
 * show asks again and, on yes, starts HyprMarketplaceAdActivity, which reads INSTANCE to present
 * the offer and routes completion, cancellation and dismissal back here, where they go to
 * MoPubRewardedVideoManager under this instance's id.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.draratix.android.sdk.DraraTixOfferHolder;
import com.draratix.android.sdk.DraraTixPresentation;
import com.draratix.android.sdk.api.data.Offer;
import com.mopub.common.LifecycleListener;
import com.mopub.common.MoPubReward;

import csdk.gluads.util.Common;
import csdk.gluads.util.log.YLogger;

import java.util.Map;

public class DraraTixRewardedVideo extends CustomEventRewardedVideo implements HyprMarketplaceAdActivity.DraraTixAdListener {
    private final YLogger mLog = AdapterUtil.getLogger(getClass());
    /**
     * A fresh random id per adapter instance; getAdNetworkId returns it, so every manager callback
     * from this instance carries the same id.
     */
    private final String  mAdapterId = Common.uuid();
    /**
     * Key/value pairs appended to every log call, tagging each line with the network and this
     * instance's id.
     */
    private final Object[] mLogCommon = new Object[]{ "l", "draraTix", "adapterId", mAdapterId };
    private Context mApplicationContext;
    private Activity mActivity;
    private boolean mEnabled;
    private boolean mIsDebug;
    private boolean mOfferAvailable;
    private DraraTixPresentation mDraraTixPresentation;
    /**
     * Static handoff to HyprMarketplaceAdActivity, which cannot get this object through its
     * intent; set in checkAndInitializeSdk and cleared in onInvalidate, so only the most recently
     * initialized adapter is reachable.
     */
    protected static HyprMarketplaceAdActivity.DraraTixAdListener INSTANCE;

    @Override
    public void onDraraTixRewardedOfferCompleted(final Offer offer) {
        mLog.d("REWARD.RECEIVE", mLogCommon);
        // The offer argument is not consulted; every completion reports this same fixed reward.
        MoPubReward reward = MoPubReward.success("", 0);
        MoPubRewardedVideoManager.onRewardedVideoCompleted(DraraTixRewardedVideo.class, getAdNetworkId(), reward);
    }

    @Override
    public void onDraraTixRewardedOfferCancelled(final Offer offer) {
        // Cancellation is reported only as a close, so no completion reaches the manager for it.
        onAdHide();
    }

    @Override
    public void onAdHide() {
        mLog.d("REWARDED_INTERSTITIAL.SHOW.DISMISS", mLogCommon);
        MoPubRewardedVideoManager.onRewardedVideoClosed(DraraTixRewardedVideo.class, getAdNetworkId());
    }

    @Override
    public DraraTixPresentation getPresentation() {
        return mDraraTixPresentation;
    }

    @Nullable
    @Override
    protected LifecycleListener getLifecycleListener() {
        return null;
    }

    @Override
    protected boolean checkAndInitializeSdk(@NonNull final Activity launcherActivity, @NonNull final Map<String, Object> localExtras, @NonNull final Map<String, String> serverExtras) throws Exception {
        // The kill-switch result is both returned and kept, because loadWithSdkInitialized checks
        // mEnabled again before loading.
        mEnabled = AdapterUtil.isEnabled(AdapterUtil.killSwitchForRewardedVideos().draraTixEnabled);
        mIsDebug = AdapterUtil.debugSettingsForRewardedVideos().isToastEnabled;
        mApplicationContext = launcherActivity.getApplicationContext();
        // Kept because show starts HyprMarketplaceAdActivity from this activity; the application
        // context above is used for the debug toast.
        mActivity = launcherActivity;
        INSTANCE = this;
        return mEnabled;
    }

    @Override
    protected void loadWithSdkInitialized(@NonNull final Activity activity, @NonNull final Map<String, Object> localExtras, @NonNull final Map<String, String> serverExtras) throws Exception {
        if (!mEnabled) {
            final MoPubErrorCode ec = MoPubErrorCode.INTERNAL_ERROR;
            mLog.i("REWARDED_INTERSTITIAL.DISABLE.CONFIG", mLogCommon);
            MoPubRewardedVideoManager.onRewardedVideoLoadFailure(getClass(), getAdNetworkId(), ec);
            return;
        }
        mLog.d("REWARDED_INTERSTITIAL.LOAD", mLogCommon);
        // Each load replaces any earlier presentation; show and the activity both use this field,
        // so a load must run before show.
        mDraraTixPresentation = new DraraTixPresentation();
        mDraraTixPresentation.canShowAd(new DraraTixOfferHolder.OnCanShowAdListener() {
            @Override
            public void onCanShowAd(final boolean adLoaded) {
                if (adLoaded) {
                    mLog.d("REWARDED_INTERSTITIAL.LOAD.OK", mLogCommon);
                    // The answer arrives asynchronously, so isReady stays false until this
                    // callback fires.
                    mOfferAvailable = true;
                    MoPubRewardedVideoManager.onRewardedVideoLoadSuccess(DraraTixRewardedVideo.class, getAdNetworkId());
                } else {
                    mLog.d("REWARDED_INTERSTITIAL.LOAD.ERROR", mLogCommon);
                    mOfferAvailable = false;
                    MoPubRewardedVideoManager.onRewardedVideoLoadFailure(DraraTixRewardedVideo.class, getAdNetworkId(), MoPubErrorCode.NETWORK_NO_FILL);
                }
            }
        });
    }

    @Override
    protected String getAdNetworkId() {
        return mAdapterId;
    }

    @Override
    protected void onInvalidate() {
        mLog.d("REWARDED_INTERSTITIAL.INVALIDATE", mLogCommon);
        // After this, a newly created HyprMarketplaceAdActivity finds no listener and presents
        // nothing.
        INSTANCE = null;
    }

    // Deprecated methods, use isReady instead
    @Override
    @Deprecated
    protected boolean hasVideoAvailable() {
        return isReady();
    }

    @Override
    protected boolean isReady() {
        return mOfferAvailable;
    }

    // Deprecated methods, use show instead
    @Override
    @Deprecated
    protected void showVideo() { }

    @Override
    protected void show() {

        // Availability is asked again at show time rather than trusting mOfferAvailable from the
        // load.
        mDraraTixPresentation.canShowAd(new DraraTixOfferHolder.OnCanShowAdListener() {
            @Override
            public void onCanShowAd(final boolean adLoaded) {
                if (adLoaded) {
                    // Also need to notify that the video has started.
                    MoPubRewardedVideoManager.onRewardedVideoStarted(DraraTixRewardedVideo.class, getAdNetworkId());
                    Intent intent = new Intent(mActivity, HyprMarketplaceAdActivity.class);
                    // HyprMarketplaceAdActivity presents only when this extra equals rewarded; any
                    // other value makes it finish at once.
                    intent.putExtra("ad_type", "rewarded");

                    mLog.d("REWARDED_INTERSTITIAL.SHOW.START", mLogCommon);
                    AdapterUtil.showDebugMessage(mIsDebug, mApplicationContext, "DraraTix rewarded video");

                    // Show the rewarded video.
                    mActivity.startActivity(intent);

                } else {
                    mLog.w("REWARDED_INTERSTITIAL.SHOW.ERROR", mLogCommon);
                    MoPubRewardedVideoManager.onRewardedVideoPlaybackError(DraraTixRewardedVideo.class, getAdNetworkId(), MoPubErrorCode.NETWORK_NO_FILL);
                }
            }
        });

    }
}
