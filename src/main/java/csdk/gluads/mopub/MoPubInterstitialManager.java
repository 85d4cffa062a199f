/*
 * Drives MoPub interstitial ads per placement name and turns the SDK's callbacks into
 * PlacementEvent objects for one replaceable IAdvertisingListener. load resolves an ad unit id,
 * then, in a Runnable handed to Common.runOnUIThread, either reuses a ready interstitial or
 * destroys a stale one and creates, configures, stores and loads a new one. show fetches the
 * stored interstitial, swaps its callback object for a show-side one and displays it.
 * mInterstitials, keyed by placement name, is the state these methods share: load fills it,
 * isLoaded and show read it, and destroy empties it. A placement must be loaded and report ready
 * before show can succeed; otherwise show reports a failed showStarted.
 */
package csdk.gluads.mopub;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import csdk.gluads.CustomSettings;
import csdk.gluads.DebugSettings;
import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.KillSwitch;
import csdk.gluads.PlacementEvent;
import csdk.gluads.impl.NullAdvertisingListener;
import csdk.gluads.util.Common;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public class MoPubInterstitialManager implements IAdvertising{

    /**
     * Supplies the Activity each new MoPubInterstitial is built with; it is called inside load
     * when the interstitial is created, not at construction.
     */
    private final Callable<Activity> mActivityGetter;

    /**
     * Holds the entries copied from the caller's map, so later changes to that map do not reach
     * this manager.
     */
    private final Map<String, String> mPlacementToAdUnitId;
    /**
     * Passed as the fallback to Common.get when looking up a placement; if the resulting id is
     * empty, load fails at once.
     */
    private final String mDefaultAdId;
    /**
     * Holds at most one interstitial per placement name. A ConcurrentHashMap lets isLoaded read it
     * from the caller's thread while the Runnables of load, show and destroy change it.
     */
    private final Map<String, MoPubInterstitial> mInterstitials;
    /**
     * Settings shared by every interstitial this manager creates; the same map instance is handed
     * to each one through setLocalExtras.
     */
    private final Map<String, Object> mLocalExtras;
    /**
     * Never holds null, because a null argument and destroy both store
     * NullAdvertisingListener.INSTANCE, so calls on mListener.get() need no null check.
     */
    private final AtomicReference<IAdvertisingListener> mListener;

    private final YLogger mLog = YLoggerFactory.getLogger(getClass());

    public MoPubInterstitialManager(Callable<Activity> aActivityGetter,
                                    Map<String, String> aPlacementToAdUnitId,
                                    String aDefaultAdId,
                                    KillSwitch aKillSwitch,
                                    DebugSettings aDebugSettings,
                                    CustomSettings aCustomSettings){

        mActivityGetter = aActivityGetter;

        mListener = new AtomicReference<>((IAdvertisingListener) NullAdvertisingListener.INSTANCE);

        mPlacementToAdUnitId = Common.createMap(); // We need to be sure it's mutable
        mPlacementToAdUnitId.putAll(aPlacementToAdUnitId);

        mDefaultAdId = aDefaultAdId;

        mInterstitials = new ConcurrentHashMap<>();

        mLocalExtras = Common.createMap();
        mLocalExtras.put("kill-switch", aKillSwitch);
        mLocalExtras.put("debug-settings", aDebugSettings);
        mLocalExtras.put("custom-settings", aCustomSettings);
    }

    @Override
    public boolean isLoaded(@NonNull String aAdvertisementType, @NonNull String aPlacement, @Nullable Map<String, Object> aExtras){
        // Only the placement matters; the type and extras are ignored. A placement that was never
        // loaded, or whose interstitial is not ready yet, gives false.
        boolean loaded = false;
        if (aPlacement != null){
            final MoPubInterstitial interstitial = mInterstitials.get(aPlacement);
            if (interstitial != null && interstitial.isReady()){
                loaded = true;
            }
        }
        return loaded;
    }

    @Override
    public void load(@NonNull final String aAdvertisementType, @NonNull final String aPlacement, @Nullable final Map<String, Object> aExtras){
        // The id is resolved before any UI work, so a missing mapping is reported on the caller's
        // thread as a loadStarted event carrying the exception, and no loadFinished follows it.
        final String placementId = Common.get(mPlacementToAdUnitId, aPlacement, mDefaultAdId);

        if(TextUtils.isEmpty(placementId)){
            final IllegalArgumentException exception = new IllegalArgumentException("No mapping for " + aPlacement + ".");

            mLog.e("INTERSTITIAL.LOAD.ERROR", "n", aPlacement, "l", "moPub", "e", exception);
            mListener.get().onPlacementEvent(new PlacementEvent("interstitial", aPlacement, "loadStarted", exception, null));
        }
        else{
            Common.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    final MoPubInterstitial existingInterstitial = mInterstitials.get(aPlacement);

                    // A ready interstitial is not reloaded: the listener gets loadFinished
                    // straight away, with no loadStarted before it. One that exists but is not
                    // ready is destroyed and replaced below.
                    if (existingInterstitial != null ){
                        if (existingInterstitial.isReady()){
                            mLog.d("INTERSTITIAL.LOAD.OK", "n", aPlacement, "l", "moPub");
                            mListener.get().onPlacementEvent(new PlacementEvent("interstitial", aPlacement, "loadFinished", null, null));
                            return;
                        }
                        else{
                            existingInterstitial.destroy();
                        }
                    }

                    // Each load that reaches this line makes a fresh interstitial, so any listener
                    // attached to the earlier one is dropped along with it.
                    final MoPubInterstitial interstitial = new MoPubInterstitial(Common.call(mActivityGetter), placementId);
                    interstitial.setLocalExtras(mLocalExtras);

                    // Keywords are optional; a missing or empty "keywords" entry sets none.
                    final String mopubKeywords = Common.get(aExtras, "keywords");

                    if (TextUtils.isEmpty(mopubKeywords) == false){
                        interstitial.setKeywords(mopubKeywords);
                    }

                    // Load-side callbacks report only loadFinished, successful or failed;
                    // show-side events come from the listener that show installs later.
                    interstitial.setInterstitialAdListener(new LoadInterstitialAdListener(aPlacement));

                    // Stored before load() so that isLoaded and show can find the interstitial
                    // while the request is in flight; isReady stays false until it completes.
                    mInterstitials.put(aPlacement, interstitial);

                    // Sent before load() so the listener sees loadStarted ahead of any
                    // loadFinished the SDK triggers.
                    mListener.get().onPlacementEvent(new PlacementEvent("interstitial", aPlacement, "loadStarted", null, null));
                    interstitial.load();
                }
            });
        }
    }

    @Override
    public void show(@NonNull String aAdvertisementType, @NonNull final String aPlacement, @Nullable Map<String, Object> aExtras){
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                final MoPubInterstitial interstitial = mInterstitials.get(aPlacement);

                // Both a placement that was never loaded and one still loading end here, reported
                // as a failed showStarted with no showFinished after it.
                if (interstitial == null || interstitial.isReady() == false){
                    final IllegalStateException exception = new IllegalStateException("Not ready");
                    mLog.e("INTERSTITIAL.SHOW.ERROR", "n", aPlacement, "l", "moPub", "e", exception);
                    mListener.get().onPlacementEvent(new PlacementEvent("interstitial", aPlacement, "showStarted", exception, null));
                }
                else{
                    // Replacing the load listener means any later load callback for this
                    // interstitial is handled by the show listener, which ignores
                    // onInterstitialLoaded.
                    interstitial.setInterstitialAdListener(new ShowInterstitialAdListener(aPlacement));

                    interstitial.show();
                }
            }
        });
    }

    @Override
    public void setAdvertisingListener(@Nullable IAdvertisingListener aListener){
        mListener.set(aListener != null ? aListener : (IAdvertisingListener) NullAdvertisingListener.INSTANCE);
    }

    @Override
    public void onAdvertisementImpression(@NonNull String aAdvertisementType, @NonNull String aIdentifier, @Nullable Map<String, Object> aExtras){
        // Do nothing
    }

    @Override
    public void onAdvertisementClick(@NonNull String aAdvertisementType, @NonNull String aIdentifier, @Nullable Map<String, Object> aExtras){
        // Do nothing
    }

    @Override
    public void onPause(){
        // Do nothing
    }

    @Override
    public void onResume(){
        // Do nothing
    }

    @Override
    public void destroy(){
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                for(MoPubInterstitial interstitial : mInterstitials.values()){
                    interstitial.destroy();
                }
                mInterstitials.clear();
            }
        });
        // The listener is reset right after cleanup is scheduled, so events sent after this line
        // reach only NullAdvertisingListener.
        mListener.set(NullAdvertisingListener.INSTANCE);
    }

    @Override
    public void setUserIdentifier(@Nullable String aUserIdentifier, @Nullable Map<String, Object> aExtras){
        // Do nothing
    }

    @Override
    public void discard(@NonNull String aAdvertisementType, @NonNull String aIdentifier, @Nullable Map<String, Object> aExtras){
        // Do nothing
    }

    @Override
    public void setCustomProperties(@Nullable Map<String, Object> aProperties){
        // Do nothing
    }

    @Override
    public void internal_updateGDPRConsent(boolean aConsentMustBeSet, boolean aHasConsent){
        // Do nothing
    }

    /**
     * Callback object attached by load; it turns SDK load success and failure into loadFinished
     * events for its placement and ignores the show-side callbacks.
     */
    private class LoadInterstitialAdListener implements MoPubInterstitial.InterstitialAdListener{

        public final String mPlacement;

        public LoadInterstitialAdListener(String aPlacement){
            mPlacement = aPlacement;
        }

        @Override
        public void onInterstitialLoaded(MoPubInterstitial aInterstitial){
            mLog.d("INTERSTITIAL.LOAD.OK", "n", mPlacement, "l", "moPub");
            mListener.get().onPlacementEvent(new PlacementEvent("interstitial", mPlacement, "loadFinished", null, null));
        }

        @Override
        public void onInterstitialFailed(MoPubInterstitial aInterstitial, MoPubErrorCode aErrorCode) {
            // A failure is sent as loadFinished carrying an exception that names the
            // MoPubErrorCode, not under a separate event name.
            final Exception exception = new Exception("Failed to load ad: " + aErrorCode.toString());
            mLog.e("INTERSTITIAL.LOAD.ERROR", "n", mPlacement, "l", "moPub", "e", exception);
            mListener.get().onPlacementEvent(new PlacementEvent("interstitial", mPlacement, "loadFinished", exception, null));
        }

        @Override
        public void onInterstitialShown(MoPubInterstitial aInterstitial){
            // Do nothing
        }

        @Override
        public void onInterstitialClicked(MoPubInterstitial aInterstitial){
            // Do nothing
        }

        @Override
        public void onInterstitialDismissed(MoPubInterstitial aInterstitial){
            // Do nothing
        }
    }

    /**
     * Callback object attached by show; it maps display to showStarted, a click to clicked, and
     * both dismissal and failure to showFinished, with the failure carrying an exception.
     */
    private class ShowInterstitialAdListener implements MoPubInterstitial.InterstitialAdListener{

        private final String mPlacement;

        public ShowInterstitialAdListener(String aPlacement){
            mPlacement = aPlacement;
        }

        @Override
        public void onInterstitialLoaded(MoPubInterstitial aInterstitial){
            // Do nothing
        }

        @Override
        public void onInterstitialFailed(MoPubInterstitial aInterstitial, MoPubErrorCode aErrorCode) {
            // A failure while showing is reported as showFinished, the same event name a normal
            // dismissal uses, so listeners tell the two apart by the exception.
            final Exception exception = new Exception("Failed to show ad: " + aErrorCode.toString());
            mLog.d("INTERSTITIAL.SHOW.START", "n", mPlacement, "l", "moPub");
            mListener.get().onPlacementEvent(new PlacementEvent("interstitial", mPlacement, "showFinished", exception, null));
        }

        @Override
        public void onInterstitialShown(MoPubInterstitial aInterstitial){
            mLog.d("INTERSTITIAL.SHOW.START", "n", mPlacement, "l", "moPub");
            mListener.get().onPlacementEvent(new PlacementEvent("interstitial", mPlacement, "showStarted", null, null));
        }

        @Override
        public void onInterstitialClicked(MoPubInterstitial aInterstitial){
            mLog.d("INTERSTITIAL.CLICK", "n", mPlacement, "l", "moPub");
            mListener.get().onPlacementEvent(new PlacementEvent("interstitial", mPlacement, "clicked", null, null));
        }

        @Override
        public void onInterstitialDismissed(MoPubInterstitial aInterstitial){
            mLog.d("INTERSTITIAL.DISMISS", "n", mPlacement, "l", "moPub");
            mListener.get().onPlacementEvent(new PlacementEvent("interstitial", mPlacement, "showFinished", null, null));
        }
    }
}
