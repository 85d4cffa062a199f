/*
 * Drives one LevelPlay interstitial ad unit on top of the shared IronSource manager base: load and
 * show check frequency caps and readiness before calling the LevelPlayInterstitialAd, and
 * IntListener turns its callbacks into placement events. Load records the requested placement for
 * the load callbacks. Show records the showing placement in both IntListener and the base
 * impression listener, so close, click and impression events name the shown placement. destroy
 * detaches the ad listener before the base undoes its own registrations.
 */
package csdk.gluads.ironsource;

import android.app.Activity;

import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener;

import csdk.gluads.max.EAPlacementListener;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

public class EAIronSourceInterstitialManager extends EAIronSourceManagerBase {
    /**
     * Starts null and is set only when load actually calls loadAd; the load callbacks read it to
     * name their placement.
     */
    private final AtomicReference<String> mLoadingPlacement = new AtomicReference<String>();
    private final AtomicReference<IntListener> mListener = new AtomicReference<IntListener>(new IntListener());
    private final LevelPlayInterstitialAd interstitialAdAd;
    private final boolean mIsLoadedIgnoreFrequencyCapping;

    /**
     * Load results are reported under the loading placement, while display-side results use the
     * showing placement kept in this listener.
     */
    class IntListener extends EAPlacementListener implements LevelPlayInterstitialAdListener{
        @Override
        public void onAdLoaded(LevelPlayAdInfo loadAdInfo) {
            sendPlacementEvent(loadingPlacement(), "loadFinished", null, null);
        }
        @Override
        public void onAdLoadFailed(LevelPlayAdError adError) {
            IllegalStateException e = new IllegalStateException("Failed to load ad: " + adError.toString());
            sendPlacementEvent(loadingPlacement(), "loadFinished", e, null);
        }
        @Override
        public void onAdDisplayed(LevelPlayAdInfo loadAdInfo) {
        }
        @Override
        public void onAdClosed(LevelPlayAdInfo loadAdInfo) {
            // A shown ad counts toward the frequency cap only on close, and the placement is read
            // for the count and the event before it is cleared, since clearing first would report
            // an empty placement.
            frequencyController().increaseCount(false, showingPlacement());
            sendPlacementEvent(showingPlacement(), "showFinished", null, null);
            EAIronSourceInterstitialManager.this.setShowingPlacement("");
        }
        @Override
        public void onAdDisplayFailed(LevelPlayAdError adError, LevelPlayAdInfo loadAdInfo) {
            IllegalStateException e = new IllegalStateException("Failed to show ad: " + adError.toString());
            // A display failure is reported as showStarted with an error, no showFinished follows,
            // and the showing placement stays set.
            sendPlacementEvent(showingPlacement(), "showStarted", e, null);
        }
        @Override
        public void onAdClicked(LevelPlayAdInfo loadAdInfo) {
            sendPlacementEvent(showingPlacement(), "clicked", null, null);
        }
    };
    /**
     * The base constructor runs first and calls adType(), so the override below returns a constant
     * instead of reading any field set here.
     */
    public EAIronSourceInterstitialManager(Callable<Activity> activityProvider, Map<String, String> placementIdToAdUnitId, Map<String, Object> frequencyCaps, boolean sendCommonAdData, boolean isLoadedIgnoreFrequencyCapping, String adUnitId) {
        super(activityProvider, placementIdToAdUnitId, frequencyCaps, sendCommonAdData);
        interstitialAdAd = new LevelPlayInterstitialAd(adUnitId);
        interstitialAdAd.setListener(mListener.get());
        mIsLoadedIgnoreFrequencyCapping = isLoadedIgnoreFrequencyCapping;
    }
    @Override
    protected void setShowingPlacement(String placement){
        IntListener il = mListener.get();
        if(il!=null) {
            il.setShowingPlacement(placement);
        }
        super.setShowingPlacement(placement);
    }
    String loadingPlacement() {
        return mLoadingPlacement.get();
    }
    void setLoadingPlacement(String placement){
        mLoadingPlacement.set(placement);
    }
    private boolean isCapped(String placement){
        return (frequencyController().isLimitReached(placement) || interstitialAdAd.isPlacementCapped(placement));
    }
    @Override
    public void destroy(){
        interstitialAdAd.setListener(null);
        super.destroy();
    }
    @Override
    protected String adType() {
        return "interstitial";
    }

    @Override
    public boolean isLoaded(String type, String placement, Map<String, Object> extra) {
        // Example: with mIsLoadedIgnoreFrequencyCapping false, an ad that is ready but whose
        // placement LevelPlay reports capped gives false, so load starts another loadAd and show
        // reports Not ready.
        return interstitialAdAd.isAdReady() &&
        (mIsLoadedIgnoreFrequencyCapping || !isCapped(placement));
    }

    @Override
    public void load(String type, String placement, Map<String, Object> extra) {
        // The special debugger placement opens the LevelPlay test suite instead of loading an ad
        if(placement.equals("IS_debugger"))
        {
            LevelPlay.launchTestSuite(mActivity.getApplicationContext());
            return;
        }

        boolean limit_reached = frequencyController().isLimitReached(placement);
        if (limit_reached) {
            Exception error = new IllegalArgumentException("FrequencyCap limit.");
            sendPlacementEvent(placement, "loadFinished", error, extra);
        } else if (!this.isLoaded(type, placement, extra)){
            // The placement is stored before loadAd so the load callback can name it; an ad
            // already loaded is reported finished at once without a new request.
            setLoadingPlacement(placement);
            interstitialAdAd.loadAd();
        } else {
            sendPlacementEvent(placement, "loadFinished", null, extra);
        }
    }

    @Override
    public void show(String type, String placement, Map<String, Object> extra) {
        if(placement.equals("IS_debugger"))
        {
            LevelPlay.launchTestSuite(mActivity.getApplicationContext());
            return;
        }
        // Success is not reported here: the error-free showStarted event comes from the base
        // impression listener when LevelPlay reports the impression.
        if (this.isLoaded(adType(), placement, extra)){
            setShowingPlacement(placement);
            mLog.d("INTERSTITIAL.SHOW", "v", placement, "l", "ironSource");
            interstitialAdAd.showAd(mActivity, placement);
        } else {
            sendPlacementEvent(placement, "showStarted", new IllegalStateException("Not ready"), null);
        }
    }
}
