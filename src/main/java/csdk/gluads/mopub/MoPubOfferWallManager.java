/*
 * Shows an offer wall for a placement by mapping the placement to an ad unit id and creating one
 * MoPub interstitial per placement on the UI thread. Each interstitial is cached and reused. If it
 * is not ready, it is loaded first and shown once loaded. Outcomes go to the listener as
 * "showStarted" (with or without an error) and "showFinished" placement events. A loading screen
 * is shown when each show step starts and is dismissed when the ad appears or the show fails.
 * Pause, resume, destroy and user-id calls are forwarded to every IAdvertising value found in the
 * local extras, while load and discard do nothing.
 */
package csdk.gluads.mopub;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.LoadingScreen;
import csdk.gluads.PlacementEvent;
import csdk.gluads.impl.NullAdvertisingListener;
import csdk.gluads.util.Common;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Shows offer walls through MoPub interstitials. Lifecycle calls are forwarded to the
 * {@link IAdvertising} objects found in the local extras.
 */
public class MoPubOfferWallManager implements IAdvertising {

    private final YLogger mLog = YLoggerFactory.getLogger(getClass());
    // Listener that receives placement events.
    private final AtomicReference<IAdvertisingListener> mListener =
            new AtomicReference<IAdvertisingListener>(NullAdvertisingListener.INSTANCE);
    // Get Activity function.
    private final Callable<Activity> mActivityGetter;
    // Map from PlacementId to AdUnitId.
    private final Map<String, String> mPlacementToAdUnitId;
    // Default AdUnitId which will be used when no mapping between PlacementId and AdUnitId.
    private final String mDefaultAdUnitId;
    /**
     * Interstitials are keyed by placement, not by ad unit id, so two placements that map to the
     * same ad unit still get separate interstitials. The show and doShow runnables read this map,
     * and destroy's runnable clears it.
     */
    private final Map<String, MoPubInterstitial> mInterstitials;
    /**
     * Every new interstitial receives a copy of these extras with a "placement" entry added.
     */
    private final Map<String, Object> mLocalExtras;
    /**
     * Collected once in the constructor, so managers put into the extras later are not picked up.
     */
    private final Set<IAdvertising> mOfferWallManagers;
    /**
     * Shown on the UI thread by show, and dismissed either by reportFailedEvent or by
     * onInterstitialShown.
     */
    private final LoadingScreen mLoadingScreen;

    /**
     * Constructor.
     *
     * @param activityGetter   Get Activity function.
     * @param placementMapping Map from PlacementId to AdUnitId.
     * @param defaultAdId      Default AdUnitId.
     * @param localExtras      Local extras.
     * @param loadingScreen    Loading screen implementation.
     */
    public MoPubOfferWallManager(Callable<Activity> activityGetter,
                                 Map<String, String> placementMapping,
                                 String defaultAdId,
                                 Map<String, Object> localExtras,
                                 LoadingScreen loadingScreen) {
        mActivityGetter = activityGetter;
        mPlacementToAdUnitId = Common.createMap();
        mPlacementToAdUnitId.putAll(placementMapping);
        mDefaultAdUnitId = defaultAdId;
        mInterstitials = new ConcurrentHashMap<String, MoPubInterstitial>();
        mLocalExtras = Common.createMap();
        mLocalExtras.putAll(localExtras);
        // Must come after mLocalExtras is filled, because the scan reads that copy.
        mOfferWallManagers = getOfferWallManagers(mLocalExtras);
        mLoadingScreen = loadingScreen;
    }

    @Override
    public boolean isLoaded(@NonNull String advertisementType,
                            @NonNull String placement,
                            @Nullable Map<String, Object> extra) {
        // Always true because loading happens inside show, so callers may call show at any time.
        return true;
    }

    @Override
    public void setAdvertisingListener(@Nullable IAdvertisingListener listener) {
        // Null is replaced by the no-op listener, so events can be reported without null checks.
        mListener.set((null == listener)
                ? NullAdvertisingListener.INSTANCE
                : listener);
    }

    @Override
    public void onAdvertisementImpression(@NonNull String advertisementType,
                                          @NonNull String identifier,
                                          @Nullable Map<String, Object> extra) {
        // Do nothing. No needed impl here.
    }

    @Override
    public void onAdvertisementClick(@NonNull String advertisementType,
                                     @NonNull String identifier,
                                     @Nullable Map<String, Object> extra) {
        // Do nothing. No needed impl here.
    }

    @Override
    public void destroy() {
        // Forwarded managers are destroyed at once on the calling thread, while interstitials are
        // destroyed later in a UI-thread runnable.
        for (IAdvertising offerWallManager : mOfferWallManagers) {
            offerWallManager.destroy();
        }
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                for (MoPubInterstitial interstitial : mInterstitials.values()) {
                    interstitial.destroy();
                }
                mInterstitials.clear();
            }
        });
        // The listener is reset right away, so any event raised after this line, including one
        // from an interstitial not yet destroyed, goes to the no-op listener.
        mListener.set(NullAdvertisingListener.INSTANCE);
    }

    @Override
    public void onPause() {
        for (IAdvertising offerWallManager : mOfferWallManagers) {
            offerWallManager.onPause();
        }
    }

    @Override
    public void onResume() {
        for (IAdvertising offerWallManager : mOfferWallManagers) {
            offerWallManager.onResume();
        }
    }

    @Override
    public void setUserIdentifier(@Nullable String userIdentifier,
                                  @Nullable Map<String, Object> extra) {
        for (IAdvertising offerWallManager : mOfferWallManagers) {
            offerWallManager.setUserIdentifier(userIdentifier, extra);
        }
    }

    @Override
    public void internal_updateGDPRConsent(final boolean gdprApplies, final boolean hasConsent) {
    }

    @Override
    public void discard(@NonNull String advertisementType,
                        @NonNull String identifier,
                        @Nullable Map<String, Object> extra) {
        // Not supported.
    }

    @Override
    public void setCustomProperties(@Nullable Map<String, Object> properties) {
    }

    @Override
    public void load(@NonNull String advertisementType,
                     @NonNull String placement,
                     @Nullable Map<String, Object> extra) {
        // Not supported.
    }

    @Override
    public void show(@NonNull String advertisementType,
                     @NonNull final String placement,
                     @Nullable final Map<String, Object> extra) {
        // An unmapped placement falls back to mDefaultAdUnitId. If that is empty too, the failure
        // is reported on the calling thread without posting to the UI thread.
        final String adUnitId = Common.get(mPlacementToAdUnitId, placement, mDefaultAdUnitId);
        if (TextUtils.isEmpty(adUnitId)) {
            // reportFailedEvent also dismisses the loading screen, even though this path never
            // showed it.
            reportFailedEvent(
                    placement,
                    new IllegalArgumentException("No mapping for " + placement));
        } else {
            Common.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    // Shown before either branch, so both the success path and the failure path
                    // have a screen to dismiss.
                    mLoadingScreen.show();
                    MoPubInterstitial interstitial = mInterstitials.get(placement);

                    if (interstitial == null) {
                        // Only the first show for a placement builds the interstitial, using the
                        // activity current at that time. Later calls reuse it, so their keywords
                        // are ignored.
                        interstitial = new MoPubInterstitial(Common.call(mActivityGetter), adUnitId);
                        // Bind placement via local extras.
                        Map<String, Object> updatedLocalExtras = Common.createMap();
                        updatedLocalExtras.putAll(mLocalExtras);
                        // Put after the shared extras, so it overrides any "placement" entry
                        // copied from them.
                        updatedLocalExtras.put("placement", placement);
                        interstitial.setLocalExtras(updatedLocalExtras);
                        String moPubKeywords = Common.get(extra, "keywords");
                        if (!TextUtils.isEmpty(moPubKeywords)) {
                            interstitial.setKeywords(moPubKeywords);
                        }
                        mInterstitials.put(placement, interstitial);
                    }

                    // A cached interstitial that is already ready keeps the listener set by the
                    // load that readied it, so its shown and dismissed events are still reported.
                    // Otherwise a fresh listener bound to this placement is set, and
                    // onInterstitialLoaded later calls doShow.
                    if (interstitial.isReady()) {
                        doShow(placement);
                    } else {
                        interstitial.setInterstitialAdListener(new InterstitialAdListener(placement));
                        interstitial.load();
                    }
                }
            });
        }
    }

    /**
     * Only values are checked and keys are ignored. The HashSet drops entries that are equal, so a
     * manager stored under two keys receives each lifecycle call once.
     */
    private static Set<IAdvertising> getOfferWallManagers(@NonNull Map<String, Object> localExtras) {
        Set<IAdvertising> offerWallManagers = new HashSet<IAdvertising>();
        for (Map.Entry<String, Object> localExtra : localExtras.entrySet()) {
            Object value = localExtra.getValue();
            if (value instanceof IAdvertising)
                offerWallManagers.add((IAdvertising) value);
        }
        return offerWallManagers;
    }

    /**
     * Looks the interstitial up again on the UI thread and checks that it is ready, because
     * destroy may have cleared the map in between. A missing or not-ready interstitial becomes a
     * failure report.
     */
    private void doShow(@NonNull final String placement) {
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                MoPubInterstitial interstitial = mInterstitials.get(placement);
                if (interstitial != null && interstitial.isReady()) {
                    interstitial.show();
                } else {
                    reportFailedEvent(
                            placement,
                            new Exception("Offer wall is not available"));
                }
            }
        });
    }

    /**
     * Failures use the same "showStarted" event as a successful show, told apart only by the
     * non-null exception.
     */
    private void reportFailedEvent(@NonNull String placement, @NonNull Exception e) {
        mLoadingScreen.dismiss();
        mLog.e("OFFER_WALL.SHOW.ERROR", "l", "moPub", "placement", placement, "e", e);
        mListener.get().onPlacementEvent(
                new PlacementEvent(
                        "offerWall",
                        placement,
                        "showStarted",
                        e,
                        null));
    }

    /**
     * A new instance is created for each load, so each event carries the placement that started
     * that load.
     */
    private class InterstitialAdListener implements MoPubInterstitial.InterstitialAdListener {

        private final String mPlacement;

        public InterstitialAdListener(String placement) {
            mPlacement = placement;
        }

        @Override
        public void onInterstitialLoaded(MoPubInterstitial interstitial) {
            doShow(mPlacement);
        }

        @Override
        public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
            // The MoPub error code is dropped, so every load failure reaches the listener with the
            // same generic message.
            reportFailedEvent(mPlacement, new Exception("Offer wall is not available"));
        }

        @Override
        public void onInterstitialShown(MoPubInterstitial interstitial) {
            // Dismissed here rather than on load, so the screen stays up for the whole time
            // between the show call and the ad appearing.
            mLoadingScreen.dismiss();
            mListener.get().onPlacementEvent(
                    new PlacementEvent(
                            "offerWall",
                            mPlacement,
                            "showStarted",
                            null,
                            null));
        }

        @Override
        public void onInterstitialClicked(MoPubInterstitial interstitial) {
            // Do nothing.
        }

        @Override
        public void onInterstitialDismissed(MoPubInterstitial interstitial) {
            // Loading screen is not dismissed here; it is dismissed when shown or on failure.
            mListener.get().onPlacementEvent(
                    new PlacementEvent(
                            "offerWall",
                            mPlacement,
                            "showFinished",
                            null,
                            null));
        }
    }

}
