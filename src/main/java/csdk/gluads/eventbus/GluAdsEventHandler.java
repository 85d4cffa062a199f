/*
 * Connects an IAdvertising to the bus. subscribe stores the bus token, which every publish and the
 * final unsubscribe use. handleEvent turns four actions on "#csdk.gluAds" into internal_ calls on
 * the advertising. onInit and onDestroy announce on "#sdk.evt". Placement events and rewards are
 * turned into maps and published on "#csdk.gluAds.evt", while ad revenue reports are sent to the
 * app-tracking channel instead.
 */
package csdk.gluads.eventbus;

import csdk.gluads.IAdvertising;
import csdk.gluads.PlacementEvent;
import csdk.gluads.Reward;
import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;
import csdk.gluads.util.JsonUtil;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONException;

/**
 * Core event handler of the ads: takes the SDK core's state pushes from the bus to the
 * advertising, and publishes its placement events, rewards and ad revenue reports.
 */
public class GluAdsEventHandler implements GluEventBus.IEventHandler {
    private static final String CHANNEL_SDK = "#csdk.gluAds";
    private static final String CHANNEL_SDK_EVT = CHANNEL_SDK + ".evt";
    private static final String ID_HANDLER = "@csdk.gluAds";
    private static final String CHANNEL_GLOBAL_SDK = "#sdk";
    /**
     * Ad revenue reports are published to this app-tracking channel rather than to the ads
     * channel.
     */
    private static final String CHANNEL_SINGULAR_EVT = "#csdk.gluAppTracking.singular.evt";

    private final GluEventBus mEventBus;
    private final IAdvertising mAdvertising;
    private Object mToken;

    private GluAdsEventHandler(GluEventBus eventBus, IAdvertising advertising) {
        mEventBus = eventBus;
        mAdvertising = advertising;
    }

    public static GluAdsEventHandler subscribe(GluEventBus eventBus, Object token, IAdvertising advertising) {
        GluAdsEventHandler handler = new GluAdsEventHandler(eventBus, advertising);
        // Only the ads channel is subscribed; nothing on "#sdk" reaches this handler.
        handler.mToken = eventBus.subscribe(token, ID_HANDLER, Arrays.asList(CHANNEL_SDK), handler);
        return handler;
    }

    public void onInit() {
        Map<String, Object> data = Common.createMap();
        data.put("name", "GluAds");
        mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_GLOBAL_SDK + ".evt", "initialized", null, data));
    }

    public void onDestroy() {
        Map<String, Object> data = Common.createMap();
        data.put("name", "GluAds");
        // Published while the token is still subscribed.
        mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_GLOBAL_SDK + ".evt", "destroyed", null, data));
        mEventBus.unsubscribe(mToken);
    }

    /**
     * An ad revenue report goes to app tracking; every other event goes out on the ads channel.
     */
    public void onPlacementEvent(PlacementEvent event) {
        if ("singularAdRevenueReport".equals(event.status)) {
            Map<String, Object> data = Common.createMap();
            // Only the event's extra map is forwarded; the rest of the placement event is dropped.
            data.put("extra", event.extra);
            mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SINGULAR_EVT, "singularAdRevenueReport", null, data));
        } else {
            mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_EVT, "placementEvent", null, toMap(event)));
        }
    }

    public void onRewardReceived(Reward reward) {
        mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_EVT, "rewardReceived", null, toMap(reward)));
    }

    @Override
    public void handleEvent(GluEventBus eventBus, Object token, String handler, GluEventBus.Event event) {
        // The disconnected bus's "#me" notice and unknown actions are ignored.
        if (!CHANNEL_SDK.equals(event.channel) || event.action == null) {
            return;
        }
        Map<String, Object> data = event.data;
        // Any action other than these four falls through unhandled.
        switch (event.action) {
            case "setGemsData":
                // The "gemsData" string is passed alongside the whole data map, which still
                // contains that key.
                mAdvertising.internal_setGemsData(ConfigUtil.getString(data, "gemsData"), data);
                break;
            case "updateRewardList":
                mAdvertising.internal_updateRewardList(data);
                break;
            case "updateAdsFrequency":
                mAdvertising.internal_updateAdsFrequency(data);
                break;
            case "newSession":
                mAdvertising.internal_onNewSession();
                break;
        }
    }

    /**
     * Round-trips the value through JSON so the bus receives a plain map; a JSONException is
     * rethrown through Common.propagate.
     */
    private static Map<String, Object> toMap(Object value) {
        try {
            return JsonUtil.parseJsonObject(JsonUtil.toJson(value));
        } catch (JSONException e) {
            throw Common.propagate(e);
        }
    }
}
