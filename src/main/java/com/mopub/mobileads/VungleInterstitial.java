/*
 * Adapts Vungle interstitials to the MoPub custom-event interface. loadInterstitial checks the
 * kill switch and reads the placement from the "pid" server extra. It stores the application
 * context, the listener and the placement ID. It then either reports an ad that is already
 * playable or asks Vungle to load one and waits for VungleInterstitialLoadListener.
 * showInterstitial reuses the stored placement and listener, so it relies on a load having stored
 * them first. VungleInterstitialShowListener turns Vungle's start, end and error callbacks into
 * shown, clicked, dismissed and failed events.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.vungle.warren.AdConfig;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;

import csdk.gluads.util.log.YLogger;

import java.util.Map;

/**
 * Class for adapting Vungle SDK
 */
public class VungleInterstitial extends CustomEventInterstitial {
    private final YLogger mLog = AdapterUtil.getLogger(getClass());

    private Context mApplicationContext;

    private CustomEventInterstitialListener mCustomEventInterstitialListener;

    private boolean mIsDebug;

    /** Vungle placement ID */
    private String mPlacementId;

    /**
     * Load a Vungle interstitial
     *
     * @param launcherActivity
     * @param customEventInterstitialListener
     * @param localExtras
     * @param serverExtras - "pid" as placement
     */
    @Override
    protected void loadInterstitial(final Context launcherActivity, final CustomEventInterstitialListener customEventInterstitialListener, @NonNull Map<String, Object> localExtras, @NonNull Map<String, String> serverExtras) {
        // The kill switch is read from the local extras; when it is off the load fails with
        // INTERNAL_ERROR and none of the fields below are assigned.
        boolean adapterEnabled = AdapterUtil.isEnabled(AdapterUtil.killSwitchForInterstitals(localExtras).vungleEnabled);
        if (!adapterEnabled) {
            mLog.i("INTERSTITIAL.DISABLE.CONFIG", "l", "vungle");
            customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.INTERNAL_ERROR);
        } else {
            // This flag is read only by onAdStart, to decide whether to show the debug message.
            mIsDebug = AdapterUtil.debugSettingsForInterstitals(localExtras).isToastEnabled;

            // The application context is kept, rather than the passed context, for the debug
            // message shown later from onAdStart.
            mApplicationContext = launcherActivity.getApplicationContext();

            mCustomEventInterstitialListener = customEventInterstitialListener;

            /*
             *  pid - "Placement Reference ID"
             */
            mPlacementId = serverExtras.get("pid");
            // TextUtils.isEmpty treats both a missing key (null) and "" as empty, and either case
            // fails with ADAPTER_CONFIGURATION_ERROR.
            boolean pidEmpty = TextUtils.isEmpty(mPlacementId);
            if (pidEmpty) {
                mLog.e("INTERSTITIAL.LOAD.ERROR", "l", "vungle", "m", "pid is null or empty");
                mCustomEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            } else {
                // Log
                mLog.d("INTERSTITIAL.LOAD", "l", "vungle");
                // Load interstitial ad
                boolean adAvailable = isAdAvailable(mPlacementId);
                // If Vungle already holds a playable ad for this placement, loaded is reported
                // synchronously and no new load request is made.
                if (adAvailable) {
                    // Log
                    mLog.d("INTERSTITIAL.LOAD.OK", "l", "vungle");
                    mCustomEventInterstitialListener.onInterstitialLoaded();
                } else {
                    // Otherwise the result arrives later through VungleInterstitialLoadListener's
                    // onAdLoad or onError.
                    Vungle.loadAd(mPlacementId, new VungleInterstitialLoadListener());
                }

            }
        }
    }

    /**
     * Show a Vungle interstitial
     */
    @Override
    protected void showInterstitial() {
        // Log
        mLog.d("INTERSTITIAL.SHOW", "l", "vungle");

        // Readiness is checked again at show time because the ad may no longer be playable;
        // mPlacementId is the value stored by the last load.
        boolean adAvailable = isAdAvailable(mPlacementId);
        if (!adAvailable) {
            mLog.e("INTERSTITIAL.SHOW.ERROR", "l", "vungle", "m", "not-ready");
            mCustomEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.NETWORK_INVALID_STATE);
        } else {
            final AdConfig adConfig = new AdConfig();
            // Auto-rotate is turned on for every play.
            adConfig.setAutoRotate(true);
            Vungle.playAd(mPlacementId, adConfig, new VungleInterstitialShowListener());
        }
    }

    @Override
    protected void onInvalidate() {
        // Log
        mLog.d("INTERSTITIAL.INVALIDATE", "l", "vungle");
    }

    /**
     * Short-circuit && means canPlayAd is reached only after Vungle reports it is initialized.
     */
    private boolean isAdAvailable(String placementId) {
        return Vungle.isInitialized() && Vungle.canPlayAd(placementId);
    }

    /**
     * Maps one play's callbacks to the stored listener; onAdStart fires first, then either onAdEnd
     * or onError.
     */
    private class VungleInterstitialShowListener implements PlayAdCallback {
        @Override
        public void onAdEnd(String requestId, boolean wasSuccessfulView, boolean wasCallToActionClicked) {
            // A click is reported before the dismiss, so the listener sees clicked and then
            // dismissed for the same ad; wasSuccessfulView is not used here.
            if (wasCallToActionClicked) {
                // Log
                mLog.d("INTERSTITIAL.SHOW.CLICK", "l", "vungle");
                mCustomEventInterstitialListener.onInterstitialClicked();
            }

            // Log
            mLog.d("INTERSTITIAL.SHOW.DISMISS", "l", "vungle");
            mCustomEventInterstitialListener.onInterstitialDismissed();
        }

        @Override
        public void onAdStart(String requestId) {
            // Log
            mLog.d("INTERSTITIAL.SHOW.OK", "l", "vungle");
            AdapterUtil.showDebugMessage(mIsDebug, mApplicationContext, "Vungle interstitial");
            mCustomEventInterstitialListener.onInterstitialShown();
        }

        @Override
        public void onError(String requestId, Throwable throwable) {
            // Log
            mLog.e("INTERSTITIAL.ERROR", "l", "vungle", "error message", throwable.getMessage());
            // Play errors map to VIDEO_PLAYBACK_ERROR, while load errors below always map to
            // NETWORK_NO_FILL whatever the throwable holds.
            mCustomEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
        }
    }

    private class VungleInterstitialLoadListener implements LoadAdCallback {
        @Override
        public void onAdLoad(String requestId) {
            // Log
            mLog.d("INTERSTITIAL.LOAD.OK", "l", "vungle");
            mCustomEventInterstitialListener.onInterstitialLoaded();
        }

        @Override
        public void onError(String requestId, Throwable throwable) {
            mLog.e("INTERSTITIAL.ERROR", "l", "vungle", "m", throwable.getMessage());
            mCustomEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
        }
    }
}
