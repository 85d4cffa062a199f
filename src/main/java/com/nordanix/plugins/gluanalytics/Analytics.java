/*
 * Fans every IAnalytics call out to each package in the fixed list, in list order, and adds
 * Firebase on top for game events, revenue, the revenue id and the targeted-ads setting. init must
 * come first: it stores the game's callback, initializes each package with an inner callback that
 * forwards to the game, subscribes to the local bus and starts watching app resume and pause.
 * Firebase is started separately by internal_firebaseInitialize. The revenue id is set on Firebase
 * when Firebase starts and again on any later package onInit. Parameter getters ask the injected
 * getter, except geolocation and perf values, which come from the first package.
 */
package com.nordanix.plugins.gluanalytics;

import android.app.Activity;
import android.content.Context;

import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.Common;
import com.nordanix.plugins.gluanalytics.util.EventBus;
import com.nordanix.plugins.gluanalytics.util.GluActivityLifecycleCallbacks;
import com.nordanix.plugins.gluanalytics.util.IAction2;
import com.nordanix.plugins.gluanalytics.util.JsonUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The analytics object handed to the game: passes every call on to each analytics package, logs
 * the standard events through {@link AnalyticsHelper}, takes events from local broadcasts and
 * forwards events, the revenue id and the targeted-ads choice to Firebase.
 */
public class Analytics implements IAnalytics, IAnalyticsParametersGetter {
    /**
     * Copied in the constructor, so later changes to the caller's list have no effect. Its order
     * sets the call order, and index 0 is the package that perfGetValues and getGeoLocation read.
     */
    private final List<IAnalytics> mAnalytics;
    private final IAnalyticsParametersGetter mParametersGetter;
    /**
     * May be null, in which case init makes no subscription and destroy has nothing to
     * unsubscribe.
     */
    private final EventBus mLocalBus;
    /**
     * Random key for this instance's bus subscription, so destroy removes only this subscription.
     */
    private final UUID mLocalBusToken = UUID.randomUUID();
    private final Context mContext;
    private final GluFirebase mFirebase;
    /**
     * Created in init; it stays null before that, which destroy allows for.
     */
    private GluActivityLifecycleCallbacks mLifecycleCallbacks;
    /**
     * Volatile, so the value set in init is seen by package callbacks on any thread. It is set
     * before any package is initialized, so those callbacks find it in place.
     */
    private volatile IAnalyticsCallback mCallback;
    /**
     * Becomes true only after mFirebase.initialize returns. Until then, onInit leaves the revenue
     * id to internal_firebaseInitialize, which reads it from the getter.
     */
    private volatile boolean mFirebaseInitialized;

    /**
     * Passes everything on to the game's callback; the revenue id also goes to Firebase.
     */
    private final IAnalyticsCallback mInnerCallback = new IAnalyticsCallback() {
        @Override
        public void recordAnalyticsRequest(String packageName, String method, String file, String params, String url,
                                           String timestamp, String junk) {
            // The game's callback is read on each call without a null check; init sets it before
            // any package receives this inner callback.
            mCallback.recordAnalyticsRequest(packageName, method, file, params, url, timestamp, junk);
        }

        @Override
        public void onInit(String environment, String deviceId, String sessionId, String applicationName,
                           String applicationVersion, String revenueId) {
            // An id that arrives before Firebase starts is not lost, because
            // internal_firebaseInitialize sets it from the parameters getter.
            if (mFirebaseInitialized && revenueId != null) {
                mFirebase.internal_SetRevID(revenueId);
            }
            mCallback.onInit(environment, deviceId, sessionId, applicationName, applicationVersion, revenueId);
        }

        // Not forwarded per package. Analytics.destroy itself calls the game's onDestroy once,
        // after all packages are destroyed.
        @Override
        public void onDestroy() {
        }

        @Override
        public void setPushToken(String token) {
            mCallback.setPushToken(token);
        }

        @Override
        public void onUpdateSessionId() {
            mCallback.onUpdateSessionId();
        }

        @Override
        public void onUserIdChanged(String oldUserId, String newUserId) {
            mCallback.onUserIdChanged(oldUserId, newUserId);
        }

        @Override
        public void internalTargetedAdsChanged(boolean advertiserIdEnabled) {
            mCallback.internalTargetedAdsChanged(advertiserIdEnabled);
        }
    };

    public Analytics(List<IAnalytics> analytics, IAnalyticsParametersGetter parametersGetter, EventBus localBus,
                     Context context) {
        Common.require(analytics != null, "analytics == null");
        Common.require(parametersGetter != null, "parametersGetter == null");
        mAnalytics = new ArrayList<IAnalytics>(analytics);
        mParametersGetter = parametersGetter;
        mLocalBus = localBus;
        mContext = context;
        // Firebase is only constructed here; it stays uninitialized until
        // internal_firebaseInitialize.
        mFirebase = new GluFirebase(context);
    }

    @Override
    public void init(IAnalyticsCallback callback) {
        Common.require(callback != null, "callback == null");
        // Stored before the loop, so a package that calls back during its own init already reaches
        // the game.
        mCallback = callback;
        for (IAnalytics analytics : mAnalytics) {
            analytics.init(mInnerCallback);
        }
        if (mLocalBus != null) {
            // Bus events are delivered to this object under mLocalBusToken.
            AnalyticsSubscriber.subscribe(mLocalBus, mLocalBusToken, this);
        }
        // Only application-level resume and pause events reach the packages, as onResume and
        // onPause; other event names are ignored.
        mLifecycleCallbacks = new GluActivityLifecycleCallbacks(mContext, new IAction2<String, Activity>() {
            @Override
            public void apply(String event, Activity activity) {
                if (GluActivityLifecycleCallbacks.APPLICATION_RESUME.equals(event)) {
                    onResume();
                } else if (GluActivityLifecycleCallbacks.APPLICATION_PAUSE.equals(event)) {
                    onPause();
                }
            }
        });
    }

    /**
     * Starts Firebase with the (remote) config; the config is kept for the next launch, whose
     * PPS record frequencies come from it.
     */
    public void internal_firebaseInitialize(Map<String, Object> config, IAnalyticsCallback handler) {
        if (config != null) {
            // Written before initialize, so the file holds this config even if initialization
            // throws. A null config leaves the earlier file in place.
            Common.saveStringToCacheFile("gasdkrmtcfg", JsonUtil.toJson(config));
        }
        // A handler from the caller replaces the inner callback for Firebase's notifications only.
        mFirebase.initialize(config, handler != null ? handler : mInnerCallback);
        mFirebaseInitialized = true;
        // Covers a package onInit that arrived while Firebase was not ready yet.
        String revenueId = mParametersGetter.getRevenueIdentifier();
        if (revenueId != null) {
            mFirebase.internal_SetRevID(revenueId);
        }
    }

    @Override
    public void destroy() {
        // Bus and lifecycle input stop first, so no new events reach packages being destroyed;
        // then each package is destroyed, and finally the game is told.
        if (mLocalBus != null) {
            mLocalBus.unsubscribe(mLocalBusToken);
        }
        if (mLifecycleCallbacks != null) {
            mLifecycleCallbacks.destroy();
        }
        for (IAnalytics analytics : mAnalytics) {
            analytics.destroy();
        }
        // Read once into a local because the field is volatile. It is skipped when init never ran.
        IAnalyticsCallback callback = mCallback;
        if (callback != null) {
            callback.onDestroy();
        }
    }

    // =========================================================================
    // Game API
    // =========================================================================

    /**
     * Also sent to Firebase as the event named by the category.
     */
    public void logEvent(String category, String action, String label, Long value, Long time, Map<String, ?> extra) {
        // Passes a null sublabel to the full overload, which does the fan-out and the Firebase
        // event.
        logEvent(category, action, label, null, value, time, extra);
    }

    public void logInAppPurchaseInUsd(double amountInUsd, String iapItemName, String missionId, String missionType,
                                      String missionTier, long hardCurrency, long softCurrency, long secondsInGame,
                                      Map<String, ?> extraProperties) {
        // These standard events hand this object and their fields to AnalyticsHelper; none of them
        // calls the packages or Firebase directly.
        AnalyticsHelper.logInAppPurchaseInUsd(this, amountInUsd, iapItemName, missionId, missionType, missionTier,
                hardCurrency, softCurrency, secondsInGame, extraProperties);
    }

    public void logTutorialStepCompleted(String tutorialName, long stepIndex, String stepName, long secondsInGame,
                                         Map<String, ?> extraProperties) {
        AnalyticsHelper.logTutorialStepCompleted(this, tutorialName, stepIndex, stepName, secondsInGame, extraProperties);
    }

    public void logMissionStarted(String missionId, String missionType, String missionTier, long hardCurrency,
                                  long softCurrency, long secondsInGame, Map<String, ?> extraProperties) {
        AnalyticsHelper.logMissionStarted(this, missionId, missionType, missionTier, hardCurrency, softCurrency,
                secondsInGame, extraProperties);
    }

    public void logMissionFailed(String failureReason, String missionId, String missionType, String missionTier,
                                 long hardCurrency, long softCurrency, long secondsInGame, Map<String, ?> extraProperties) {
        AnalyticsHelper.logMissionFailed(this, failureReason, missionId, missionType, missionTier, hardCurrency,
                softCurrency, secondsInGame, extraProperties);
    }

    public void logMissionCompleted(String missionId, String missionType, String missionTier, long hardCurrency,
                                    long softCurrency, long secondsInGame, Map<String, ?> extraProperties) {
        AnalyticsHelper.logMissionCompleted(this, missionId, missionType, missionTier, hardCurrency, softCurrency,
                secondsInGame, extraProperties);
    }

    public void logCurrencySink(long amount, String currency, String sinkItemName, String sinkItemCategory,
                                String missionId, String missionType, String missionTier, long hardCurrency,
                                long softCurrency, long secondsInGame, Map<String, ?> extraProperties) {
        AnalyticsHelper.logCurrencySink(this, amount, currency, sinkItemName, sinkItemCategory, missionId, missionType,
                missionTier, hardCurrency, softCurrency, secondsInGame, extraProperties);
    }

    public void logCurrencySource(long amount, String currency, String sourceItemName, String sourceItemCategory,
                                  String missionId, String missionType, String missionTier, long hardCurrency,
                                  long softCurrency, long secondsInGame, Map<String, ?> extraProperties) {
        AnalyticsHelper.logCurrencySource(this, amount, currency, sourceItemName, sourceItemCategory, missionId,
                missionType, missionTier, hardCurrency, softCurrency, secondsInGame, extraProperties);
    }

    public void logAdvertisementOpportunity(String sourceName, String sourceType, long sourceAmount, boolean missed,
                                            Map<String, ?> extraProperties) {
        AnalyticsHelper.logAdvertisementOpportunity(this, sourceName, sourceType, sourceAmount, missed, extraProperties);
    }

    // =========================================================================
    // IAnalytics: passed on to each package
    // =========================================================================

    @Override
    public void setEATargetedMarketing(boolean optedOut) {
        // Like every fan-out here, this calls the packages in list order without catching
        // anything, so an exception from one package skips the later ones and reaches the caller.
        for (IAnalytics analytics : mAnalytics) {
            analytics.setEATargetedMarketing(optedOut);
        }
    }

    @Override
    public void shortcircuitEATargetedMarketingOff() {
        for (IAnalytics analytics : mAnalytics) {
            analytics.shortcircuitEATargetedMarketingOff();
        }
    }

    @Override
    public void setUserIdentifier(String userId) {
        for (IAnalytics analytics : mAnalytics) {
            analytics.setUserIdentifier(userId);
        }
    }

    /**
     * A change of internalTargetedAds also goes to Firebase's personalized ads and the callback.
     */
    @Override
    public void setCustomProperties(Map<String, Object> propertyMap) {
        for (IAnalytics analytics : mAnalytics) {
            analytics.setCustomProperties(propertyMap);
        }
        // Only a Boolean value counts: a missing key, a null map or a string such as "true"
        // changes nothing for Firebase or the callback. Every package still gets the whole map,
        // even a null one.
        Object targetedAds = propertyMap != null ? propertyMap.get("internalTargetedAds") : null;
        if (targetedAds instanceof Boolean) {
            mFirebase.allowPersonalizedAds((Boolean) targetedAds);
            // Local copy of the volatile field; before init there is no game callback to tell.
            IAnalyticsCallback callback = mCallback;
            if (callback != null) {
                callback.internalTargetedAdsChanged((Boolean) targetedAds);
            }
        }
    }

    @Override
    public Map<String, Object> getCustomProperties() {
        Map<String, Object> properties = mParametersGetter.getCustomProperties();
        // A null from the getter is swapped for a map from CollectionUtil.createMap; the other
        // getters below pass null through unchanged.
        return properties != null ? properties : CollectionUtil.<String, Object>createMap();
    }

    @Override
    public void internal_updatePSValue(String value, boolean flush, String sessionId, String userId, String ver,
                                       String category, String catStart, String catEnd) {
        for (IAnalytics analytics : mAnalytics) {
            analytics.internal_updatePSValue(value, flush, sessionId, userId, ver, category, catStart, catEnd);
        }
    }

    @Override
    public void internal_setRevID(String externalId, String denomination, boolean flush) {
        for (IAnalytics analytics : mAnalytics) {
            analytics.internal_setRevID(externalId, denomination, flush);
        }
    }

    @Override
    public void internal_perfEvent(String type, String scene, String area, String ver, String extraInfo,
                                   Map<String, Object> extra) {
        for (IAnalytics analytics : mAnalytics) {
            analytics.internal_perfEvent(type, scene, area, ver, extraInfo, extra);
        }
    }

    @Override
    public void internal_logEvent_adImpression(String seat, String exchange, String placement, String adUnit,
                                               BigDecimal price, Long actFlags, Map<String, ?> extra) {
        for (IAnalytics analytics : mAnalytics) {
            analytics.internal_logEvent_adImpression(seat, exchange, placement, adUnit, price, actFlags, extra);
        }
    }

    /**
     * Also sent to Firebase as "trackRevenue" (which drops it unless its config turns it on).
     */
    @Override
    public void internal_trackRevenueInUsd(double amountUsd, String product_id, String store, String paymentName,
                                           Map<String, ?> extra) {
        for (IAnalytics analytics : mAnalytics) {
            analytics.internal_trackRevenueInUsd(amountUsd, product_id, store, paymentName, extra);
        }
        // value and currency are put after the caller's extras, so they override entries of the
        // same name. For example, extra {value: 1} with amountUsd 4.99 ends with value 4.99 and
        // currency "USD".
        Map<String, Object> firebaseExtras = CollectionUtil.createMap();
        CollectionUtil.putAll(firebaseExtras, extra);
        firebaseExtras.put("value", amountUsd);
        firebaseExtras.put("currency", "USD");
        CollectionUtil.putIfNotEmpty(firebaseExtras, "product_id", product_id);
        mFirebase.logEvent("trackRevenue", firebaseExtras);
    }

    @Override
    public void logEvent(String category, String action, String label, String sublabel, Long value, Long time,
                         Map<String, ?> extra) {
        for (IAnalytics analytics : mAnalytics) {
            analytics.logEvent(category, action, label, sublabel, value, time, extra);
        }
        // A null category skips Firebase, since the category names the Firebase event; the
        // packages still get the call.
        if (category != null) {
            Map<String, Object> firebaseExtras = CollectionUtil.createMap();
            CollectionUtil.putAll(firebaseExtras, extra);
            mFirebase.logEvent(category, firebaseExtras);
        }
    }

    @Override
    public void internal_logEvent(String category, String action, String label, String sublabel, Long value,
                                  Long time, Map<String, ?> extra) {
        // Unlike logEvent, internal events go only to the packages, never to Firebase.
        for (IAnalytics analytics : mAnalytics) {
            analytics.internal_logEvent(category, action, label, sublabel, value, time, extra);
        }
    }

    @Override
    public void internal_logCpuEvent(Map<String, ?> extra) {
        for (IAnalytics analytics : mAnalytics) {
            analytics.internal_logCpuEvent(extra);
        }
    }

    @Override
    public void internal_pinpointAttribute(String key, String value, String type, Map<String, Object> extra) {
        for (IAnalytics analytics : mAnalytics) {
            analytics.internal_pinpointAttribute(key, value, type, extra);
        }
    }

    @Override
    public void onResume() {
        for (IAnalytics analytics : mAnalytics) {
            analytics.onResume();
        }
    }

    @Override
    public void onPause() {
        for (IAnalytics analytics : mAnalytics) {
            analytics.onPause();
        }
    }

    /**
     * The values of the first package (the analytics core).
     */
    @Override
    public PerfMeasure perfGetValues() {
        // With no packages, this returns a fresh PerfMeasure instead of null.
        return mAnalytics.isEmpty() ? new PerfMeasure() : mAnalytics.get(0).perfGetValues();
    }

    @Override
    public void perfSampleStart(String name, int performanceFlags, Map<String, ?> options) {
        for (IAnalytics analytics : mAnalytics) {
            analytics.perfSampleStart(name, performanceFlags, options);
        }
    }

    @Override
    public void perfSampleEnd(String name, Map<String, ?> options) {
        for (IAnalytics analytics : mAnalytics) {
            analytics.perfSampleEnd(name, options);
        }
    }

    @Override
    public boolean perfSampleAction(String _type, int _mask) {
        // ORs every result, and each package is called whatever the earlier ones returned. For
        // example, false, true, false gives true.
        boolean done = false;
        for (IAnalytics analytics : mAnalytics) {
            done |= analytics.perfSampleAction(_type, _mask);
        }
        return done;
    }

    // =========================================================================
    // IAnalyticsParametersGetter
    // =========================================================================

    @Override
    public String getSessionIdentifier() {
        // These getters pass straight through to the injected getter; a null result comes back as
        // null.
        return mParametersGetter.getSessionIdentifier();
    }

    @Override
    public String getAnalyticsApplicationName() {
        return mParametersGetter.getAnalyticsApplicationName();
    }

    @Override
    public String getAnalyticsEnvironment() {
        return mParametersGetter.getAnalyticsEnvironment();
    }

    @Override
    public String getAnalyticsDeviceIdentifier() {
        return mParametersGetter.getAnalyticsDeviceIdentifier();
    }

    @Override
    public String getRevenueIdentifier() {
        return mParametersGetter.getRevenueIdentifier();
    }

    @Override
    public GeoLocation getGeoLocation() {
        // Null when there are no packages, otherwise whatever the first package reports.
        return mAnalytics.isEmpty() ? null : mAnalytics.get(0).getGeoLocation();
    }
}
