/*
 * Connects one IGluAppTracking to a GluEventBus in both directions. subscribe registers the
 * handler on the SDK channel and the global SDK channel and keeps the returned token, which every
 * publish and the final unsubscribe use. Incoming events are matched by channel and action, and
 * their data map is unpacked into typed arguments. Outgoing reports are wrapped into small maps
 * and published on the matching ".evt" channels.
 */
package csdk.gluapptracking.eventbus;

import csdk.gluapptracking.IGluAppTracking;
import csdk.gluapptracking.util.Common;
import csdk.gluapptracking.util.ConfigUtil;

import java.util.Arrays;
import java.util.Map;

/**
 * Core internal event handler of app tracking: routes events from central services to the
 * internal_* methods, and publishes what the handlers report back to central services.
 */
public class GluAppTrackingEventHandler implements GluEventBus.IEventHandler, IAppTrackingInternalCallback {
    /**
     * Events are received on CHANNEL_SDK and CHANNEL_GLOBAL_SDK, and reports go out on the same
     * names with ".evt" appended.
     */
    private static final String CHANNEL_SDK = "#csdk.gluAppTracking";
    private static final String CHANNEL_SDK_EVT = CHANNEL_SDK + ".evt";
    private static final String CHANNEL_GLOBAL_SDK = "#sdk";
    private static final String ID_HANDLER = "@csdk.gluAppTracking";

    private final GluEventBus mEventBus;
    private final IGluAppTracking mAppTracking;
    /**
     * Not final because the bus returns the token only after it has been given the handler
     * instance.
     */
    private Object mToken;

    /**
     * Only subscribe creates instances, so mToken is set before any publish can run.
     */
    private GluAppTrackingEventHandler(GluEventBus eventBus, IGluAppTracking appTracking) {
        mEventBus = eventBus;
        mAppTracking = appTracking;
    }

    public static GluAppTrackingEventHandler subscribe(GluEventBus eventBus, Object token, IGluAppTracking appTracking) {
        GluAppTrackingEventHandler handler = new GluAppTrackingEventHandler(eventBus, appTracking);
        handler.mToken = eventBus.subscribe(token, ID_HANDLER, Arrays.asList(CHANNEL_SDK, CHANNEL_GLOBAL_SDK), handler);
        return handler;
    }

    @Override
    public void handleEvent(GluEventBus eventBus, Object token, String identifier, GluEventBus.Event event) {
        Map<String, Object> data = event.data;

        // Unknown actions, such as a late "reconfigure", are ignored.
        if (CHANNEL_SDK.equals(event.channel)) {
            switch (event.action) {
                // revenueID and setUserID both read the key "id", but they arrive on different
                // channels.
                case "revenueID":
                    mAppTracking.internal_SetRevID(ConfigUtil.getString(data, "id"));
                    break;
                case "trackRevenue":
                    // Each field is read by name from the event data, and extra is passed on as a
                    // nested map.
                    mAppTracking.internal_trackRevenue(ConfigUtil.getString(data, "productId"),
                            ConfigUtil.getString(data, "localizedCurrencyCode"),
                            ConfigUtil.getDouble(data, "localizedPrice"),
                            ConfigUtil.getDouble(data, "priceInUSD"),
                            ConfigUtil.getMap(data, "extra"));
                    break;
                case "logAdRevenueInUSD":
                    mAppTracking.internal_logAdRevenueInUSD(ConfigUtil.getDouble(data, "revenue"));
                    break;
            }
        } else if (CHANNEL_GLOBAL_SDK.equals(event.channel) && "setUserID".equals(event.action)) {
            mAppTracking.internal_SetUserID(ConfigUtil.getString(data, "id"));
        }
    }

    @Override
    public void publishValidateInAppPurchase(Map<String, Object> data) {
        publish(CHANNEL_SDK_EVT, "validateInAppPurchase", data);
    }

    @Override
    public void publishRevenueReportingStatusUpdated(Map<String, Object> data) {
        publish(CHANNEL_SDK_EVT, "revenueReportingStatusUpdated", data);
    }

    @Override
    public void publishDeepLinkToMarketing(String value) {
        Map<String, Object> data = Common.createMap();
        // The value is published under the key "deeplink" with the action "deepLink".
        data.put("deeplink", value);
        publish(CHANNEL_SDK_EVT, "deepLink", data);
    }

    @Override
    public void publishPushToken(String pushToken) {
        Map<String, Object> data = Common.createMap();
        data.put("val", pushToken);
        publish(CHANNEL_SDK_EVT, "setPushToken", data);
    }

    @Override
    public void publishFirebaseEvent(String eventName, Map<String, Object> data) {
        Map<String, Object> event = Common.createMap();
        // The caller's data is nested under "data", with the event name beside it.
        event.put("name", eventName);
        event.put("data", data);
        publish(CHANNEL_SDK_EVT, "firebaseEvent", event);
    }

    @Override
    public void onInit(String version) {
        Map<String, Object> data = Common.createMap();
        // The fixed SDK name lets listeners on the global channel tell which SDK started and which
        // version it reports.
        data.put("name", "GluAppTracking");
        data.put("version", version);
        publish(CHANNEL_GLOBAL_SDK + ".evt", "initialized", data);
    }

    @Override
    public void onDestroy() {
        Map<String, Object> data = Common.createMap();
        data.put("name", "GluAppTracking");
        // Published before unsubscribing, while the token is still registered.
        publish(CHANNEL_GLOBAL_SDK + ".evt", "destroyed", data);
        // Unsubscribing with the stored token ends delivery of both inbound channels.
        mEventBus.unsubscribe(mToken);
    }

    private void publish(String channel, String action, Map<String, Object> data) {
        // Every event carries this handler's token as sender, and the third Event argument is
        // always null here.
        mEventBus.publish(mToken, new GluEventBus.Event(channel, action, null, data));
    }
}
