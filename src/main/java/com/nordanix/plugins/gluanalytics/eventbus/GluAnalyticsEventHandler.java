/*
 * Connects an Analytics instance to the shared event bus in both directions. subscribe builds the
 * handler and stores the token the bus returns, and every later publish and the final unsubscribe
 * use that token, so subscribe must run before any callback that publishes. Incoming events become
 * Analytics calls: logEvent and trackRevenue on the analytics channel, and setUserID on the global
 * channel. Analytics callbacks become outgoing events: init, destroy, session ids, the push token,
 * user id changes and targeted-ads changes go out on "#csdk.gluAnalytics.evt" or "#sdk.evt".
 * onDestroy announces the shutdown and then unsubscribes.
 */
package com.nordanix.plugins.gluanalytics.eventbus;

import com.nordanix.plugins.gluanalytics.Analytics;
import com.nordanix.plugins.gluanalytics.IAnalyticsCallback;
import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.ConfigUtil;
import com.nordanix.plugins.gluanalytics.util.YLogger;

import java.util.Arrays;
import java.util.Map;

/**
 * The analytics side of the central-services bus: publishes what the analytics reports (initialized,
 * analytics data, session and revenue ids, push token ...) and passes the actions sent to
 * analytics on to it.
 */
public class GluAnalyticsEventHandler implements GluEventBus.IEventHandler, IAnalyticsCallback {
    private static final String CHANNEL_SDK = "#csdk.gluAnalytics";
    /**
     * Outgoing analytics events use this derived channel, "#csdk.gluAnalytics.evt", not the
     * channel the handler subscribes to.
     */
    private static final String CHANNEL_SDK_EVT = CHANNEL_SDK + ".evt";
    private static final String CHANNEL_GLOBAL_SDK = "#sdk";
    private static final String ID_HANDLER = "@csdk.gluAnalytics";

    private final YLogger mLog = YLogger.create(getClass());
    private final GluEventBus mEventBus;
    private final Analytics mAnalytics;
    private final String mRevSDKVersion;
    /**
     * Null until subscribe stores the bus's token in it; publish and onDestroy both send it back
     * to the bus.
     */
    private Object mToken;

    private GluAnalyticsEventHandler(GluEventBus eventBus, Analytics analytics, String revSDKVersion) {
        mEventBus = eventBus;
        mAnalytics = analytics;
        mRevSDKVersion = revSDKVersion;
    }

    public static GluAnalyticsEventHandler subscribe(GluEventBus eventBus, Object token, Analytics analytics,
                                                     String revSDKVersion) {
        GluAnalyticsEventHandler handler = new GluAnalyticsEventHandler(eventBus, analytics, revSDKVersion);
        // The token is assigned after construction because the bus only hands it out from
        // subscribe; the handler listens on the analytics channel and the global "#sdk" channel.
        handler.mToken = eventBus.subscribe(token, ID_HANDLER, Arrays.asList(CHANNEL_SDK, CHANNEL_GLOBAL_SDK), handler);
        return handler;
    }

    /**
     * Unknown actions, and "reconfigure" (the config getter's), are ignored.
     */
    @Override
    public void handleEvent(GluEventBus eventBus, Object token, String handlerId, GluEventBus.Event event) {
        Map<String, Object> data = event.data;
        // The null check is needed because a switch on a null String throws NullPointerException.
        if (CHANNEL_SDK.equals(event.channel) && event.action != null) {
            switch (event.action) {
                case "logEvent":
                    // Only the event name and its "event" parameter map come from the bus; the
                    // four middle arguments are always null.
                    mAnalytics.logEvent(ConfigUtil.getString(data, "name"), null, null, null, null,
                            ConfigUtil.getMap(data, "event"));
                    break;
                case "trackRevenue":
                    // A missing "priceInUSD" becomes 0.0; the third argument is always null, and
                    // the currency code and "extra" map are passed as found.
                    mAnalytics.internal_trackRevenueInUsd(ConfigUtil.getDouble(data, "priceInUSD", 0.0),
                            ConfigUtil.getString(data, "productId"), null,
                            ConfigUtil.getString(data, "localizedCurrencyCode"), ConfigUtil.getMap(data, "extra"));
                    break;
            }
        } else if (CHANNEL_GLOBAL_SDK.equals(event.channel) && "setUserID".equals(event.action)) {
            mAnalytics.setUserIdentifier(ConfigUtil.getString(data, "id"));
        }
    }

    @Override
    public void recordAnalyticsRequest(String packageName, String method, String file, String params, String url,
                                       String timestamp, String junk) {
        // Only the package name, method and url are logged, at verbose level; the other parameters
        // are dropped.
        mLog.v("ANALYTICS.REQUEST", "p", packageName, "m", method, "u", url);
    }

    /**
     * The analytics is ready: "initialized", then its data and ids for the other plug-ins.
     */
    @Override
    public void onInit(String environment, String deviceId, String sessionId, String applicationName,
                       String applicationVersion, String revenueId) {
        Map<String, Object> sdk = CollectionUtil.createMap();
        sdk.put("name", "GluAnalytics");
        // The version is a fixed literal, while revSDKVersion is whatever the caller passed to
        // subscribe.
        sdk.put("version", "7.6.0-256b3b8");
        sdk.put("revSDKVersion", mRevSDKVersion);
        // "initialized" goes out on "#sdk.evt" before the analytics data and ids, which go out on
        // the analytics ".evt" channel.
        publish(CHANNEL_GLOBAL_SDK + ".evt", "initialized", sdk);

        Map<String, Object> data = CollectionUtil.createMap();
        data.put("analyticsDeviceId", deviceId);
        data.put("analyticsApplicationName", applicationName);
        data.put("analyticsEnvironment", environment);
        data.put("applicationVersion", applicationVersion);
        publish(CHANNEL_SDK_EVT, "setAnalyticsData", data);
        // A null session or revenue id is skipped, so each id event is sent only when there is a
        // value.
        if (sessionId != null) {
            publishId("sessionID", sessionId);
        }
        if (revenueId != null) {
            publishId("revenueID", revenueId);
        }
    }

    @Override
    public void onDestroy() {
        Map<String, Object> data = CollectionUtil.createMap();
        data.put("name", "GluAnalytics");
        publish(CHANNEL_GLOBAL_SDK + ".evt", "destroyed", data);
        // Unsubscribing comes after the "destroyed" publish, which still needs the subscribed
        // token.
        mEventBus.unsubscribe(mToken);
    }

    @Override
    public void setPushToken(String token) {
        Map<String, Object> data = CollectionUtil.createMap();
        data.put("val", token);
        publish(CHANNEL_SDK_EVT, "setPushToken", data);
    }

    @Override
    public void onUpdateSessionId() {
        // The session id is read from Analytics at call time; unlike onInit, a null id is not
        // filtered out here.
        publishId("sessionID", mAnalytics.getSessionIdentifier());
    }

    @Override
    public void onUserIdChanged(String oldUserId, String newUserId) {
        Map<String, Object> data = CollectionUtil.createMap();
        data.put("oldUserId", oldUserId);
        data.put("newUserId", newUserId);
        publish(CHANNEL_SDK_EVT, "userIdChanged", data);
    }

    @Override
    public void internalTargetedAdsChanged(boolean advertiserIdEnabled) {
        Map<String, Object> data = CollectionUtil.createMap();
        data.put("enabled", advertiserIdEnabled);
        publish(CHANNEL_SDK_EVT, "internalTargetedAdsChanged", data);
    }

    /**
     * Each id kind becomes its own action, such as "sessionID", with the value under "id".
     */
    private void publishId(String action, String id) {
        Map<String, Object> data = CollectionUtil.createMap();
        data.put("id", id);
        publish(CHANNEL_SDK_EVT, action, data);
    }

    private void publish(String channel, String action, Map<String, Object> data) {
        // Every published event carries null as its third Event argument.
        mEventBus.publish(mToken, new GluEventBus.Event(channel, action, null, data));
    }
}
