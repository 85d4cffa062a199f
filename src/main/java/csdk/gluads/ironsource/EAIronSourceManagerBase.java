/*
 * Provides the shared base for the LevelPlay ad-format managers: it implements IAdvertising with
 * empty defaults that subclasses override for adType, load, isLoaded and show, and holds the state
 * they share. The constructor resolves the activity, creates a frequency controller for the ad
 * type, copies the placement map, registers an impression listener filtered to this format, and
 * registers a lifecycle listener. destroy undoes both registrations and resets the advertising
 * listener. Every outgoing event passes through sendPlacementEvent, which logs it and hands a
 * PlacementEvent to the current listener.
 */
package csdk.gluads.ironsource;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import com.ironsource.adqualitysdk.sdk.ISAdQualityAdType;
import com.ironsource.adqualitysdk.sdk.ISAdQualityCustomMediationRevenue;
import com.ironsource.adqualitysdk.sdk.ISAdQualityMediationNetwork;
import com.ironsource.adqualitysdk.sdk.IronSourceAdQuality;
import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.impression.LevelPlayImpressionData;
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener;

import csdk.gluads.FrequencyController;
import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.PlacementEvent;
import csdk.gluads.PrivacyStatus;
import csdk.gluads.Reward;
import csdk.gluads.impl.NullAdvertisingListener;
import csdk.gluads.max.EAPlacementListener;
import csdk.gluads.util.Common;
import csdk.gluads.util.JsonUtil;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public class EAIronSourceManagerBase implements IAdvertising {
    protected final YLogger mLog = YLoggerFactory.getLogger( getClass() );
    protected final Activity mActivity;
    /**
     * Never null: it starts as the null listener and setAdvertisingListener substitutes that for
     * null, so sendPlacementEvent calls it without a check.
     */
    private final AtomicReference<IAdvertisingListener> mListener;
    private final AtomicReference<FrequencyController> mFrequencyController;
    private final Map<String, String> mPlacementToAdUnitId;
    /**
     * Cleared by destroy after it is removed from LevelPlay.
     */
    private  EAIronSourceImpressionListener mImpressionDataListener;
    private final LifecycleListener mLCListener;

    private class LifecycleListener implements Application.ActivityLifecycleCallbacks{
        @Override
        public void onActivityCreated(Activity a, Bundle b) {
        }

        @Override
        public void onActivityStarted(Activity a) { 
        }

        @Override
        public void onActivityResumed(Activity a) {
        }

        @Override
        public void onActivityPaused(Activity a) {
        }

        @Override
        public void onActivityStopped(Activity a) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity a, Bundle b) {
        }

        @Override
        public void onActivityDestroyed(Activity a) {
        }
    }
    EAIronSourceManagerBase(Callable<Activity> activityProvider, Map<String, String> placementIdToAdUnitId, Map<String, Object> frequncyMap, boolean sendCommonAdData){
        mActivity = Common.call(activityProvider);
        mListener = new AtomicReference<IAdvertisingListener>(NullAdvertisingListener.INSTANCE);
        // adType() runs here before any subclass constructor body, so overrides must return a
        // non-null constant that needs no subclass fields; the equals calls below dereference it.
        mFrequencyController = new AtomicReference<FrequencyController>(new FrequencyController(adType(), mActivity.getApplicationContext(), frequncyMap));
        mPlacementToAdUnitId = new ConcurrentHashMap<String, String>();
        // A null map leaves the placement table empty.
        if(placementIdToAdUnitId != null) {
            synchronized(mPlacementToAdUnitId){
                mPlacementToAdUnitId.putAll(placementIdToAdUnitId);
            }
        }

        // Only impressions of this ad format are reported by this manager
		String adUnitAccept = "";
        // For any ad type other than these two, the accepted format stays empty.
        if(adType().equals("interstitial"))
            adUnitAccept = "interstitial";
        else if(adType().equals("rewardedInterstitial"))
            adUnitAccept = "rewarded_video";

        LevelPlay.addImpressionDataListener(mImpressionDataListener = new EAIronSourceImpressionListener(sendCommonAdData, adUnitAccept));
        mLCListener = new LifecycleListener();
        // The lifecycle callbacks do nothing now but stay registered until destroy.
        mActivity.getApplication().registerActivityLifecycleCallbacks(mLCListener);
    }

	/**
	 * Impressions reach this listener through the static LevelPlay registration, so it filters
	 * them by format and forwards matches to the advertising listener as showStarted, as a
	 * singularAdRevenueReport event, and to IronSource Ad Quality.
	 */
	private class EAIronSourceImpressionListener extends EAPlacementListener implements LevelPlayImpressionDataListener {
		final boolean mSendImpressionData;
        final String mAdUnitAccept;
        final ISAdQualityAdType mAdType;
        EAIronSourceImpressionListener(boolean sendImpressionData, String adUnitAccept){
            mSendImpressionData = sendImpressionData;
            mAdUnitAccept = adUnitAccept;
			// TextUtils.equals accepts a null ad type, which falls through to INTERSTITIAL.
			if(TextUtils.equals(adType(), "rewardedInterstitial"))
				mAdType = ISAdQualityAdType.REWARDED_VIDEO;
			else mAdType = ISAdQualityAdType.INTERSTITIAL;
        }

        @Override
        public void onImpressionSuccess(LevelPlayImpressionData iData){
            if(mAdUnitAccept != null){
                // The internal showStarted event goes to the listener before the revenue report
                // event; the Ad Quality report sends nothing to the listener.
                if(iData != null && iData.getAdFormat() != null && iData.getAdFormat().equals(mAdUnitAccept))
                {
                    sendImpressionInternal(iData);
                    sendImpressionSingular(iData);
                    sendImpressionToAdQuality(iData);
                }
            }
        }

		private void sendImpressionToAdQuality(LevelPlayImpressionData imp_data){
			// Skipped when impression data sharing is off; otherwise revenue is reported as
			// self-mediated, with the impression's placement.
			if(!mSendImpressionData) return;
            ISAdQualityCustomMediationRevenue revenue = new ISAdQualityCustomMediationRevenue.Builder()
                .setMediationNetwork(ISAdQualityMediationNetwork.SELF_MEDIATED)
                .setAdType(mAdType)
                .setPlacement(imp_data.getPlacement())
                .setRevenue(imp_data.getRevenue())
                .build();
            IronSourceAdQuality.getInstance().sendCustomMediationRevenue(revenue);
        }

        private void sendImpressionInternal(LevelPlayImpressionData imp_data){
            // This runs whatever the flag: with sharing off, showStarted is still sent, only with
            // an empty extra map.
            Map<String, Object> extra = Common.createMap();
            if(mSendImpressionData) {
                // The whole impression data becomes the extra map, and revenue moves to
                // publisher_revenue: revenue 0.002 yields publisher_revenue 0.002 and no revenue
                // key. A null revenue leaves the converted map as is, and a non-empty placement is
                // added as adUnit.
                extra = JsonUtil.toMap(imp_data.getAllData());
                Double iRevenue = imp_data.getRevenue();
                if(iRevenue!= null) {
                    extra.put("publisher_revenue", iRevenue);
                    extra.remove("revenue");
                }
                if(!TextUtils.isEmpty(imp_data.getPlacement()))
                    extra.put("adUnit", imp_data.getPlacement());
            }
            mLog.d(adType() + ".AD_IMPRESSION", "n", showingPlacement(), "l", "ironSource", "extra", extra);
            // The placement is whatever setShowingPlacement last stored, so a show must record it
            // before the impression arrives.
            sendPlacementEvent(showingPlacement(), "showStarted", null, extra);
        }

            private void sendImpressionSingular(LevelPlayImpressionData imp_data) {
                if(!mSendImpressionData) return;
                // Currency is fixed to USD, and withAdType carries the mediation ad unit id rather
                // than a format name.
                Map<String, Object> extraSingular = Common.createMap();
                extraSingular.put("ad_platform", "IronSource");
                extraSingular.put("ad_currency", "USD");
                extraSingular.put("ad_revenue", imp_data.getRevenue());
                extraSingular.put("withAdUnitId", imp_data.getInstanceId());
                extraSingular.put("withAdUnitName", imp_data.getInstanceName());
                extraSingular.put("withImpressionId", imp_data.getAuctionId());
                extraSingular.put("withNetworkName", imp_data.getAdNetwork());
                extraSingular.put("withAdPlacementName", imp_data.getPlacement());
                extraSingular.put("withAdType",imp_data.getMediationAdUnitId());
                sendPlacementEvent(showingPlacement(), "singularAdRevenueReport", null, extraSingular);
        }
    }
    protected IAdvertisingListener listener() {
        return mListener.get();
    }
    FrequencyController frequencyController() {
        return mFrequencyController.get();
    }

    /**
     * Every concrete manager must override this, because it names logs, events and the frequency
     * controller and is read during construction.
     */
    protected String adType(){
        return null;
    }

    protected void sendPlacementEvent(String placement, String eventName, Throwable error, Map<String, Object> extra){
        if(error != null) {
            mLog.e(adType() + "." + eventName, "n", placement, "l", "ironSource", "error", error);
        }
        else {
            mLog.d(adType() + "." + eventName, "n", placement, "l", "ironSource", "extra", extra);
        }
        // mediationNetwork is put first and the caller's extra is copied over it, so an extra with
        // its own mediationNetwork key replaces ironSource; a null extra yields a map holding just
        // that key.
        Map<String, Object> extra_map = Common.createMap();
        extra_map.put("mediationNetwork", "ironSource");
        if(extra != null){
            extra_map.putAll(extra);
        }
        PlacementEvent event = new PlacementEvent(adType(), placement, eventName, error, extra_map);
        listener().onPlacementEvent(event);
    }

    void setShowingPlacement(String placement){
        // Lets impression events carry the placement being shown; the interstitial manager also
        // mirrors it into its own listener.
        mImpressionDataListener.setShowingPlacement(placement);
    }

    @Override 
    public void onResume() { }

    @Override 
    public void onPause() { }

    @Override 
    public void destroy() { 
        // Resetting to the null listener stops further events from reaching the old listener.
        setAdvertisingListener(null);
        mActivity.getApplication().unregisterActivityLifecycleCallbacks(mLCListener);
        // The null check and the clearing make a second destroy skip the impression-listener
        // removal.
        if(mImpressionDataListener != null)
        {
            LevelPlay.removeImpressionDataListener(mImpressionDataListener);
            mImpressionDataListener = null;
        }
    }

    @Override 
    public void setAdvertisingListener(IAdvertisingListener listener) {
        mListener.set(listener == null ? NullAdvertisingListener.INSTANCE : listener);
    }

    @Override
    public void internal_updateAdsFrequency(Map<String, Object> ads) {
        // Frequency updates and session resets both go to the single controller created for this
        // ad type.
        frequencyController().update(ads);
    }

    @Override 
    public void setCustomProperties(Map<String, Object> customProperties) {
    }

    @Override 
    public void setUserIdentifier(String identifier, Map<String, Object> params){
    }

    @Override 
    public void load(String type, String placement, Map<String, Object> params) {
    }

    @Override 
    public boolean isLoaded(String type, String placement, Map<String, Object> params) {
        // By default nothing is ever loaded; subclasses override this together with load and show.
        return false;
    }

    @Override 
    public void show(String type, String placement, Map<String, Object> params) {
    }

    @Override 
    public void discard(String type, String placement, Map<String, Object> params) { 
    }

    @Override 
    public void internal_updateRewardList(Map<String, Object> data) { 
    }

    @Override 
    public Reward getReward(String type, String placement){ return null; }

    @Override 
    public void internal_updateCrossPromotion(String method, Map<String, Object> params, Map<String, Object> extra) { }

    @Override 
    public void onAdvertisementImpression(String type, String placement, Map<String, Object> params){ }

    @Override 
    public void onAdvertisementClick(String type, String placement, Map<String, Object> params){ }

    @Override 
    public void internal_onNewSession(){
        frequencyController().onNewSession();
    }

    @Override 
    public void internal_updatePrivacyStatus(PrivacyStatus status){ }

    @Override 
    public void internal_setGemsData(String type, Map<String, Object> data){ }
}
