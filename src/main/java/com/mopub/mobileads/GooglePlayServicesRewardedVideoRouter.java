/*
 * Shares one AdMob rewarded video ad among many RouterListener callers, since only one rewarded ad
 * can load and play at a time. Callers register through loadAd, which records the listener and
 * starts a load. AdMobListener then passes load success or failure to every registered listener
 * not yet dismissed. showAd lets one listener claim playback and tells the other pending listeners
 * the ad is unavailable; start, reward, click and close events then go to the claiming listener
 * only. The loaded flag, playing flag and show listener share one lock, and removeListener drops a
 * listener from both collections.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import csdk.gluads.util.Common;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * this class handles all requests for AdMob ads from AdMob and Mopub adapters.
 * AdMob supports only one rewarded ad at a time
 */
public class GooglePlayServicesRewardedVideoRouter {

    /**
     * Listeners waiting on the shared load, with their ad unit id as the value; the concurrent map
     * lets the loops here remove entries while iterating.
     */
    private Map<RouterListener, String> mLoadListeners;

    /**
     * Listeners whose ad was shown and closed; they stay registered but get no further load or
     * failure callbacks until removeListener clears them.
     */
    private Set<RouterListener> mDismissedListeners;

    /**
     * Listener that claimed the current playback; set in showAd, cleared on close, and read under
     * the lock by the playback callbacks.
     */
    private RouterListener mShowListener;

    private RewardedVideoAd mRewardedVideoAd;

    /**
     * True from a successful load until the next show claims it; written under the lock.
     */
    private boolean mIsLoaded;

    /**
     * Stops a second showAd while a presentation is in progress; reset in onRewardedVideoAdClosed.
     */
    private boolean mIsAdPlaying;

    private final Object lock = new Object();

    private static GooglePlayServicesRewardedVideoRouter sInstance = null;

    /**
     * Binds the single AdMob rewarded ad object to the inner listener, so every AdMob event is
     * routed through this instance.
     */
    protected GooglePlayServicesRewardedVideoRouter (Context context) {
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);
        mRewardedVideoAd.setRewardedVideoAdListener(new AdMobListener());
        mLoadListeners = new ConcurrentHashMap<>();
        mDismissedListeners = Collections.synchronizedSet(new HashSet<RouterListener>());
    }

    /**
     * Creates the shared router on first use; the context passed on later calls is ignored.
     */
    public static GooglePlayServicesRewardedVideoRouter getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GooglePlayServicesRewardedVideoRouter(context);
        }
        return sInstance;
    }

    /**
     * Each call starts a new load on the shared ad, and whichever result arrives is sent to all
     * registered listeners, not just this one. Registering the same listener again replaces its ad
     * id.
     */
    public void loadAd(@NonNull String adId, @NonNull RouterListener listener,
                       @Nullable Bundle bundle) {
        mLoadListeners.put(listener, adId);
        AdRequest.Builder requestBuilder = new AdRequest.Builder();
        requestBuilder.setRequestAgent("MoPub");
        forwardNpaIfSet(bundle, requestBuilder);
        AdRequest adRequest = requestBuilder.build();
        mRewardedVideoAd.loadAd(adId, adRequest);
    }

    /**
     * Extras are attached only when the bundle is non-null and holds at least one key.
     */
    private void forwardNpaIfSet(Bundle bundle, AdRequest.Builder requestBuilder) {
        if (bundle != null && !bundle.isEmpty()) {
            requestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
        }
    }

    public boolean isAdAvailable() {
        return mIsLoaded;
    }

    /**
     * The playing flag is read and set in one locked block, so when two callers race only the
     * first gets the ad and the second gets onAdPlaybackError. Example: A and B have both loaded;
     * A shows, so B is sent NETWORK_NO_FILL and removed, and a second show by A during playback
     * gets a playback error.
     */
    public void showAd(@NonNull String adId, @NonNull RouterListener bridgeListener) {
        if (isAdAvailable()) {
            boolean isAdPlaying;
            synchronized (lock) {
                isAdPlaying = mIsAdPlaying;
                if (!isAdPlaying) {
                    mIsAdPlaying = true;
                    mShowListener = bridgeListener;
                }
            }
            if (!isAdPlaying) {

                // AdMob only supports one presentation at a time so we must inform all other listeners to abort.
                Iterator<Map.Entry<RouterListener, String>> it = mLoadListeners.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<RouterListener, String> entry = it.next();
                    RouterListener listener = entry.getKey();
                    // The showing listener keeps its entry, and dismissed listeners are skipped
                    // because their own cycle is over.
                    if (!listener.equals(bridgeListener) && !mDismissedListeners.contains(listener)) {
                        listener.onAdUnavailable(MoPubErrorCode.NETWORK_NO_FILL);
                        mLoadListeners.remove(listener);
                    }
                }

                // AdMob ad is never available again after calling show
                synchronized (lock) {
                    // Cleared before the show is posted to the UI thread, so a concurrent showAd
                    // already sees no ad.
                    mIsLoaded = false;
                }
                Common.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        mRewardedVideoAd.show();
                    }
                });

            } else {
                bridgeListener.onAdPlaybackError();
            }
        } else {
            bridgeListener.onAdPlaybackError();
        }
    }

    /**
     * Removes the listener from both collections; the ad id is not used.
     */
    public void removeListener(@NonNull String adId, @NonNull RouterListener listener) {
        mLoadListeners.remove(listener);
        mDismissedListeners.remove(listener);
    }

    private class AdMobListener implements RewardedVideoAdListener {

        @Override
        public void onRewardedVideoAdLoaded() {
            synchronized (lock) {
                mIsLoaded = true;
            }

            Iterator<Map.Entry<RouterListener, String>> it = mLoadListeners.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<RouterListener, String> entry = it.next();
                RouterListener listener = entry.getKey();
                if (!mDismissedListeners.contains(listener)) {
                    listener.onAdLoaded();
                }
            }
        }

        @Override
        public void onRewardedVideoAdOpened() {

        }

        @Override
        public void onRewardedVideoStarted() {
            RouterListener showListener;
            synchronized (lock) {
                showListener = mShowListener;
            }
            showListener.onAdStarted();
        }

        @Override
        public void onRewardedVideoAdClosed() {
            // Clearing the show listener and the playing flag together lets a new showAd claim
            // playback, and the closed listener joins the dismissed set so later loads skip it.
            RouterListener showListener;
            synchronized (lock) {
                showListener = mShowListener;
                mShowListener = null;
                mIsAdPlaying = false;
            }
            mDismissedListeners.add(showListener);
            showListener.onAdClosed();
        }

        public void onRewardedVideoCompleted() {

        }

        @Override
        public void onRewarded(RewardItem rewardItem) {
            RouterListener showListener;
            synchronized (lock) {
                showListener = mShowListener;
            }
            showListener.onRewarded();
        }

        @Override
        public void onRewardedVideoAdLeftApplication() {
            RouterListener showListener;
            synchronized (lock) {
                showListener = mShowListener;
            }
            showListener.onAdClicked();

        }

        @Override
        public void onRewardedVideoAdFailedToLoad(int errorCode) {
            // Failure removes no listener; each one stays registered for the next load result.
            Iterator<Map.Entry<RouterListener, String>> it = mLoadListeners.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<RouterListener, String> entry = it.next();
                RouterListener listener = entry.getKey();
                if (!mDismissedListeners.contains(listener)) {
                    listener.onAdUnavailable(getMoPubErrorCode(errorCode));
                }
            }
        }
    }

    /**
     * Maps three AdMob error codes to MoPub codes, e.g. ERROR_CODE_NETWORK_ERROR becomes
     * NO_CONNECTION; any other code, such as no fill, becomes UNSPECIFIED.
     */
    private MoPubErrorCode getMoPubErrorCode(int errorCode) {
        MoPubErrorCode moPubError;
        switch (errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                moPubError = MoPubErrorCode.INTERNAL_ERROR;
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                moPubError = MoPubErrorCode.NO_CONNECTION;
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                moPubError = MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR;
                break;
            default:
                moPubError = MoPubErrorCode.UNSPECIFIED;
        }
        return moPubError;
    }

    /**
     * Load results reach every registered listener that is not dismissed, while started, rewarded,
     * clicked and closed reach only the listener that claimed playback.
     */
    public interface RouterListener {

        void onAdLoaded();

        void onAdUnavailable(MoPubErrorCode code);

        void onAdStarted();

        void onRewarded();

        void onAdClosed();

        void onAdClicked();

        void onAdPlaybackError();
    }

}
