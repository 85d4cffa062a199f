/*
 * Routes every advertising call to a per-type IAdvertising component looked up by
 * advertisementType, and acts as the listener those components report back to. Component events go
 * first to the GluAdsEventHandler and then, filtered and sometimes stripped of extras, to the
 * app's listener. A privacy stage per ad network is kept in mPrivacyStages; the AdsSubscriber made
 * in the constructor calls handleOnInit once all stages report, and internal_updatePrivacyStatus
 * passes consent data to registered handlers only when every remaining stage is added.
 * setComponentHandlers must run before initialize and the fan-out methods, and initialize before
 * events arrive or destroy is called.
 */
package csdk.gluads.impl;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import csdk.gluads.Consts;
import csdk.gluads.CustomAction;
import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.PlacementEvent;
import csdk.gluads.PrivacyStatus;
import csdk.gluads.Reward;
import csdk.gluads.eventbus.GluAdsEventHandler;
import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;
import csdk.gluads.util.GluActivityLifecycleCallbacks;
import csdk.gluads.util.IAction1;
import csdk.gluads.util.IAction2;
import csdk.gluads.util.broadcastmanager.IBroadcastManger;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class AdvertisingImpl implements IAdvertising, IAdvertisingListener {

    private final IBroadcastManger mBroadcastManager;
    /**
     * Never holds null: a null given to setAdvertisingListener becomes
     * NullAdvertisingListener.INSTANCE, so callers use get() without checks.
     */
    private final AtomicReference<IAdvertisingListener> listener;
    private final Map<String, IAction1<PrivacyStatus>> mPrivacyStatusUpdateHandlers;

    /**
     * Not final because internal_updatePrivacyStatus sets it to null after running its handlers
     * once.
     */
    private Map<String, IAction1<PrivacyStatus>> mInitHandlers;
    private Map<String, IAdvertising> handlers;
    private Runnable mOnInit;
    private Runnable mOnDestroy;
    private GluAdsEventHandler mEventHandler;
    /**
     * Maps network name to stage string; internal_updatePrivacyStatus reads uninitialzed, started,
     * added, disabled and unsupported.
     */
    private final Map<String, String> mPrivacyStages;
    private Context mContext;
    private GluActivityLifecycleCallbacks mGluActivityLifecycleCallbacks;
    private AdsSubscriber mSubscriber;
    /**
     * Guards mOnInit so it runs at most once between destroy calls, whether triggered by
     * initialize or by the subscriber.
     */
    private boolean hasInitRun;
    private Integer userAge;

    public AdvertisingImpl(final IBroadcastManger broadcastManager, final Context context) {
        mContext = context;
        listener = new AtomicReference<IAdvertisingListener>(NullAdvertisingListener.INSTANCE);
        mInitHandlers = Collections.synchronizedMap(Common.<String, IAction1<PrivacyStatus>>createMap());
        mPrivacyStatusUpdateHandlers = Collections.synchronizedMap(Common.<String, IAction1<PrivacyStatus>>createMap());
        mPrivacyStages = Collections.synchronizedMap(Common.<String,String>createMap());
        for (int i = 0; i < Consts.SDK_ARRAY_AD_NETWORKS.length; i++) {
            // Every network starts uninitialzed, so internal_updatePrivacyStatus throws until each
            // one has been updated.
            mPrivacyStages.put(Consts.SDK_ARRAY_AD_NETWORKS[i],"uninitialzed");
        }
        mBroadcastManager = broadcastManager;
        // The subscriber expects one privacy stage per key of mPrivacyStages.
        mSubscriber  = AdsSubscriber.subscribe(this.mBroadcastManager, this,mPrivacyStages.size());
        hasInitRun = false;
    }

    public void initialize(Runnable onInit,
                           Runnable onDestroy,
                           GluAdsEventHandler eventHandler) {
        mOnDestroy = onDestroy;
        mEventHandler = eventHandler;
        // Throws NullPointerException if setComponentHandlers has not been called yet.
        for (IAdvertising handler : handlers.values()) {
            handler.setAdvertisingListener(this);
        }
        mOnInit=onInit;

        // Run onInit right away if privacy was already reported ready
        if( mSubscriber!=null && mSubscriber.isPrivacyReady() && !hasInitRun){
            // If the subscriber reported ready before this call, handleOnInit found mOnInit null
            // and did nothing, so onInit runs here instead.
            mOnInit.run();
            hasInitRun=true;
        }



        // Application resume and pause are forwarded to every component; other lifecycle event
        // names are ignored.
        mGluActivityLifecycleCallbacks = new GluActivityLifecycleCallbacks(mContext, new IAction2<String, Activity>() {
            @Override
            public void apply(String eventName, Activity param) {
                if ("onApplicationResumed".equals(eventName)) {
                    onResume();
                } else if ("onApplicationPaused".equals(eventName)) {
                    onPause();
                }
            }
        });
    }

    /**
     * Points every current component at this object again, covering components added by
     * setComponentHandlers after initialize.
     */
    public void rewireListeners() {
        for (IAdvertising handler : handlers.values()) {
            handler.setAdvertisingListener(this);
        }
    }

    public void handleOnInit() {
        if(mOnInit!=null && !hasInitRun){
            mOnInit.run();
            hasInitRun=true;
        }
    }

    public void setComponentHandlers(Map<String, IAdvertising> componentHandlers) {
        Common.require(componentHandlers != null,
                "handlers can't be null.");
        // Merges into a shallow copy rather than the current map, so a map returned earlier by
        // getComponentHandlers does not change; entries in componentHandlers replace same-named
        // ones.
        if (handlers != null) {
            Map<String, IAdvertising> result = Common.shallowClone(handlers);
            result.putAll(componentHandlers);
            handlers = result;
        } else {
            // The first call keeps the given map itself, not a copy.
            handlers = componentHandlers;
        }
    }

    public Map<String, IAdvertising> getComponentHandlers() {
        return handlers;
    }

    /**
     * value is the network name key and stageName its new stage; unlike
     * setAdvertisingPrivacyStage, no update handler is registered.
     */
    public void updatePrivacyStage(String value, String stageName) {
        mPrivacyStages.put(value, stageName);

    }

    public void setAdvertisingPrivacyStage(String value, String stageName, IAction1<PrivacyStatus> handler){
        mPrivacyStatusUpdateHandlers.put(value, handler);
        mPrivacyStages.put(value, stageName);
    }

    public void setInitHandler(String value, IAction1<PrivacyStatus> handler){
        mInitHandlers.put(value, handler);
    }

    public void updateUserAge(Integer age) {
        userAge = age;
    }

    @Override
    public void setAdvertisingListener(IAdvertisingListener listener) {
        this.listener.set(listener == null
                ? NullAdvertisingListener.INSTANCE
                : listener);
    }

    @Override
    public boolean isLoaded(String advertisementType, String placement, Map<String, Object> properties) {
        Common.require(advertisementType != null,
                "advertisementType can't be null.");
        Common.require(placement != null,
                "placement can't be null.");
        final IAdvertising handler = handlers.get(advertisementType);
        // An unknown type reports false rather than failing.
        return handler != null && handler.isLoaded(advertisementType, placement, properties);
    }

    @Override
    public void load(final String advertisementType, String placement, Map<String, Object> properties) {
        Common.require(advertisementType != null,
                "advertisementType can't be null.");
        Common.require(placement != null,
                "placement can't be null.");
        IAdvertising handler = handlers.get(advertisementType);
        if (handler != null) {
            handler.load(advertisementType, placement, putIfUserAgeIsPresent(properties));
        } else {
            // An unknown type fails softly: the listener receives loadFinished with an
            // UnsupportedOperationException as the error, and nothing is thrown to the caller.
            listener.get().onPlacementEvent(new PlacementEvent(
                    advertisementType,
                    placement,
                    "loadFinished",
                    new UnsupportedOperationException("Unknown advertisementType: " + advertisementType + "."),
                    properties));
        }
    }

    /**
     * Returns properties unchanged when no non-negative age is set; otherwise a new map with the
     * caller's entries plus keyword_age, leaving the caller's map untouched. Example: age 25 gives
     * keyword_age = m_age:25, and a null properties map yields a map holding just that key.
     */
    private Map<String, Object> putIfUserAgeIsPresent(Map<String, Object> properties) {
        Map<String, Object> copy = properties;
        if (userAge != null && userAge >= 0) {
            copy = Common.createMap();
            if (properties != null) {
                copy.putAll(properties);
            }
            copy.put("keyword_age", String.format(Locale.ENGLISH, "m_age:%d", userAge));
        }
        return copy;
    }

    @Override
    public void show(String advertisementType, String placement, Map<String, Object> properties) {
        Common.require(advertisementType != null,
                "advertisementType can't be null.");
        Common.require(placement != null,
                "placement can't be null.");
        IAdvertising handler = handlers.get(advertisementType);
        if (handler != null) {
            handler.show(advertisementType, placement, putIfUserAgeIsPresent(properties));
        } else {
            // As in load, an unknown type is reported as showFinished with an error instead of
            // throwing.
            listener.get().onPlacementEvent(new PlacementEvent(
                    advertisementType,
                    placement,
                    "showFinished",
                    new UnsupportedOperationException("Unknown advertisementType: " + advertisementType + "."),
                    properties));
        }
    }

    @Override
    public void onAdvertisementImpression(String advertisementType, String adCategory, Map<String, Object> properties) {
        Common.require(advertisementType != null,
                "advertisementType can't be null.");
        Common.require(adCategory != null,
                "identifier can't be null.");
        IAdvertising handler = handlers.get(advertisementType);
        if (handler != null) {
            handler.onAdvertisementImpression(advertisementType, adCategory, properties);
        } else {
            // Unlike load and show, impressions and clicks for an unknown type throw.
            throw new UnsupportedOperationException("Unknown advertisementType: " + advertisementType + ".");
        }
    }

    @Override
    public void onAdvertisementClick(String advertisementType, String adCategory, Map<String, Object> properties) {
        Common.require(advertisementType != null,
                "advertisementType can't be null.");
        Common.require(adCategory != null,
                "identifier can't be null.");
        IAdvertising handler = handlers.get(advertisementType);
        if (handler != null) {
            handler.onAdvertisementClick(advertisementType, adCategory, properties);
        } else {
            throw new UnsupportedOperationException("Unknown advertisementType: " + advertisementType + ".");
        }
    }

    @Override
    public void destroy() {
        // Resetting lets onInit run again if initialize is called later.
        hasInitRun=false;
        mBroadcastManager.unsubscribe();
        // The listener is detached before components are destroyed, so events they emit while
        // shutting down reach only the null listener.
        listener.set(NullAdvertisingListener.INSTANCE);
        for (IAdvertising component : handlers.values()) {
            component.destroy();
        }
        handlers.clear();
        if (mOnDestroy != null) {
            mOnDestroy.run();
        }
        // Requires initialize to have run, since the lifecycle callbacks are created there.
        mGluActivityLifecycleCallbacks.destroy();
        mGluActivityLifecycleCallbacks = null;
        mContext = null;
    }

    @Override
    public void onPause() {
        for (IAdvertising component : handlers.values()) {
            component.onPause();
        }
    }

    @Override
    public void onResume() {
        for (IAdvertising component : handlers.values()) {
            component.onResume();
        }
    }

    @Override
    public void setUserIdentifier(String id, Map<String, Object> properties) {
        for (IAdvertising component : handlers.values()) {
            component.setUserIdentifier(id, properties);
        }
    }

    @Override
    public void internal_setGemsData(String data, Map<String, Object> properties) {
        for (IAdvertising component : handlers.values()) {
            component.internal_setGemsData(data, properties);
        }
    }

    @Override
    public void discard(String advertisement, String adCategory, Map<String, Object> properties) {
        Common.require(advertisement != null,
                "advertisementType can't be null.");
        IAdvertising component = handlers.get(advertisement);
        // An unknown type is ignored silently.
        if (component != null) {
            component.discard(advertisement, adCategory, properties);
        }
    }

    @Override
    public void setCustomProperties(Map<String, Object> properties) {
        // If privacy stages are incomplete, updatePrivacyStatus throws and no component receives
        // the properties.
        if(isPrivacyPolicyUpdate(properties)){
            updatePrivacyStatus(properties);
        }
        for (IAdvertising component : handlers.values()) {
            component.setCustomProperties(properties);
        }
    }

    private boolean isPrivacyPolicyUpdate(Map<String,Object> properties){
       // Only these four keys are required; the other consent fields are read later but not
       // checked here.
       return containsKey(properties, "gdprApplies")
               && containsKey(properties, "ccpaApplies")
               && containsKey(properties, "underAgeUser")
               && containsKey(properties, "teen");
    }

    private void updatePrivacyStatus(Map<String,Object> properties){
        Boolean ConsentGdpr_ = ConfigUtil.getBoolean(properties, "gdprApplies");
        Boolean ConsentGdprUserHasConsentPII_ = ConfigUtil.getBoolean(properties, "hasConsent");
        Boolean ConsentCcpa_ = ConfigUtil.getBoolean(properties, "ccpaApplies");
        Boolean ConsentCcpaOptout_ = ConfigUtil.getBoolean(properties, "ccpaOptOut");
        Boolean ConsentUnderAge_ = ConfigUtil.getBoolean(properties, "underAgeUser");
        Boolean ConsentTeen_ = ConfigUtil.getBoolean(properties, "teen");
        String UserId_ = ConfigUtil.getString(properties, "userID");
        PrivacyStatus statusPolicy = new PrivacyStatus(ConsentGdpr_,ConsentGdprUserHasConsentPII_,ConsentCcpa_,ConsentCcpaOptout_,ConsentUnderAge_,ConsentTeen_,UserId_);
        internal_updatePrivacyStatus(statusPolicy);
    }

    private boolean containsKey(Map<String,Object> properties, String key ){
        return properties!=null && properties.containsKey(key);
    }

    @Override
    public Reward getReward(String advertisementType, String placement) {
        Common.require(advertisementType != null,
                "advertisementType can't be null.");
        Common.require(placement != null,
                "placement can't be null.");

        IAdvertising handler = handlers.get(advertisementType);
        // Null for an unknown type.
        return handler != null
                ? handler.getReward(advertisementType, placement)
                : null;
    }

    @Override
    public void onCustomActionReceived(CustomAction action) {
        listener.get().onCustomActionReceived(action);
    }

    @Override
    public void onPlacementEvent(PlacementEvent event) {
        if(TextUtils.equals(event.status, "showStarted")){
            // Takes the last broadcast network and clears it, so it is attached to one showStarted
            // event only; it goes into extra only when extra exists and the name is non-empty.
            String servedByAdNetwork = mSubscriber.GetServedByAdNetworkAndClear();
            if (!TextUtils.isEmpty(servedByAdNetwork) && event.extra != null) {
                event.extra.put("servedByAdNetwork", servedByAdNetwork);
            }
        }
        // The event handler sees every event, including those filtered out below, with extra
        // intact.
        mEventHandler.onPlacementEvent(event);

        // These statuses, and banner showStarted events carrying publisher_revenue, stop here and
        // never reach the app listener.
        if(TextUtils.equals(event.status, "showAttempt")
                || TextUtils.equals(event.status, "singularAdRevenueReport")
                || (TextUtils.equals(event.status, "showStarted") && TextUtils.equals(event.advertisementType,"banner") && Common.get(event.extra, "publisher_revenue") !=null)
        ){
            return;
        }
        // Events without a placement are not forwarded to the app listener.
        if (event.placement != null ) {
            // Native ad events keep their extra; other events are copied without it.
            if (TextUtils.equals(event.advertisementType, "nativeAd")) {
                listener.get().onPlacementEvent(event);
            } else {
                listener.get().onPlacementEvent(dropPlacementEventExtraIfNotRequired(event));
            }
        }
    }

    @Override
    public void onRewardReceived(Reward reward) {
        mEventHandler.onRewardReceived(reward);
        listener.get().onRewardReceived(reward);
    }

    @Override
    public void internal_updatePrivacyStatus(PrivacyStatus privacyPolicies){
        // Each stage weighs 3: disabled or unsupported stages drop out of the total, started
        // counts 2 and added counts 3, so the sums match only when every remaining stage is added.
        // Example: three networks, one added, one disabled, one started give total 6 and count 5,
        // so it throws. Any other stage string adds 0 and also blocks.
        int totalPrivacyStatus = mPrivacyStages.size() * 3;
        int countPrivacyStatus = 0;
        String stages = "";
        for (Map.Entry<String, String> entry : mPrivacyStages.entrySet()) {
            String stage = entry.getValue();
            if (stage.equals("uninitialzed")) {
                stages = stages+entry.getKey() + " " + "uninitialzed" + " ";
            }
            else if(stage.equals("disabled") ||stage.equals("unsupported") ) {
                totalPrivacyStatus -=3;
            }
            else if ( stage.equals("started")) {
                countPrivacyStatus+=2;
                stages = stages+entry.getKey() + " " + "started" + " ";
            }
            else if(stage.equals("added")){
                countPrivacyStatus=countPrivacyStatus+3;
            }
        }

        if (countPrivacyStatus != totalPrivacyStatus) {
            throw new UnsupportedOperationException("Not all privacy status have been collected: " + stages);
        }

        // Init handlers run once: the field is nulled before iterating, so later updates skip this
        // block.
        if (mInitHandlers != null) {
            Map<String, IAction1<PrivacyStatus>> temp = mInitHandlers;
            mInitHandlers = null;
            for (IAction1<PrivacyStatus> handler : temp.values()) {
                handler.apply(privacyPolicies);
            }
        }

        // Update handlers run on every successful update; null entries registered through
        // setAdvertisingPrivacyStage are skipped.
        for (IAction1<PrivacyStatus> handler : mPrivacyStatusUpdateHandlers.values()) {
            if (handler != null)
                handler.apply(privacyPolicies);
        }
    }

    @Override
    public void internal_updateRewardList(Map<String, Object> properties) {
        for (IAdvertising component : handlers.values()) {
            component.internal_updateRewardList(properties);
        }
    }

    @Override
    public void internal_updateAdsFrequency(Map<String, Object> properties) {
        for (IAdvertising component : handlers.values()) {
            component.internal_updateAdsFrequency(properties);
        }
    }

    @Override
    public void internal_updateCrossPromotion(String eventName, Map<String, Object> properties, Map<String, Object> extra) {
        // Only the interstitial and rewardedInterstitial components receive cross-promotion
        // updates; other names are ignored.
        if (TextUtils.equals(eventName, "rewardedInterstitial") ||TextUtils.equals(eventName, "interstitial")) {
            IAdvertising component = handlers.get(eventName);
            if (component != null) {
                component.internal_updateCrossPromotion(eventName, properties, extra);
            }
        }
    }

    @Override
    public void internal_onNewSession() {
        for (IAdvertising component : handlers.values()) {
            component.internal_onNewSession();
        }
    }

    /**
     * Returns the same event when it has no extra; otherwise a copy with extra null and every
     * other field kept.
     */
    private PlacementEvent dropPlacementEventExtraIfNotRequired(PlacementEvent event) {
        if (event.extra == null) {
            return event;
        } else {
            return new PlacementEvent(
                    event.advertisementType,
                    event.placement,
                    event.status,
                    event.error,
                    null,
                    event.textureInfo);
        }
    }

}
