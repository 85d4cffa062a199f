/*
 * Links an ads manager instance, named by an id, to the event bus for cross-promo checks.
 * subscribe registers a handler and channel built from the id. loadAdOnCrossPromoTargetAppCheck
 * publishes a request to the central services channel with this channel as sender. The reply
 * arrives in handleEvent, which updates the blocked cache and then calls directLoad. subscribe
 * must run before publishing or onDestroy, because mEventBus stays null until then.
 */
package csdk.gluads.eventbus;

import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class GluAdsManagerEventHandler implements GluEventBus.IEventHandler{
    private static final String PREFIX_HANDLER = "@csdk.gluAdsManager";
    private static final String PREFIX_CHANNEL = "#csdk.gluAdsManager";
    private static final String CHANNEL_GLUCENTRALSERVICES = "#csdk.gluCentralServices";
    private final YLogger mLog = YLoggerFactory.getLogger(getClass());
    private GluEventBus mEventBus;
    private String mChannel;
    private String mHandler;
    private Object mToken;
    /**
     * Blocked cache keyed by placement name; only key presence is read, and the stored value is
     * always true.
     */
    private ConcurrentHashMap mCrossPromotionsBlocked;

    protected GluAdsManagerEventHandler(String id) {
        mChannel = PREFIX_CHANNEL + id;
        mHandler = PREFIX_HANDLER + id;
        // Placeholder until subscribe replaces it with the token the bus returns.
        mToken = GluEventBus.GLOBAL_TOKEN;
        mCrossPromotionsBlocked = new ConcurrentHashMap<String, Boolean>();
    }

    public void subscribe(GluEventBus eventBus) {
        mEventBus = eventBus;
        // On the disconnected bus this returns null, and that bus also calls handleEvent at once
        // with an "unsubscribed" event.
        mToken = mEventBus.subscribe(
                GluEventBus.GLOBAL_TOKEN, mHandler, Arrays.asList(mChannel), this);
    }

    public void onDestroy() {
        mEventBus.unsubscribe(mToken);
    }

    /*
     * Cross-Promo: Request the target app check for a campaign; the response updates the blocked cache.
     */
    protected void loadAdOnCrossPromoTargetAppCheck(String placementName,
                                                    String campaignName,
                                                    Map<String, Object> extra) {
        Map<String, Object> eventData = Common.createMap();
        eventData.put("placementName", placementName);
        eventData.put("campaignName", campaignName);
        if (extra != null) {
            eventData.put("extra", extra);
        }
        // The sender is this handler's channel, so the response is addressed back to mChannel,
        // where handleEvent accepts it.
        mEventBus.publish(mToken, new csdk.gluads.eventbus.GluEventBus.Event(CHANNEL_GLUCENTRALSERVICES, "requestCrossPromoTargetAppCheck", mChannel, eventData));
    }

    protected boolean isCrossPromoBlocked(String placementName) {
        // A placement counts as blocked only while its key is in the map. A key is added by a
        // "blocked" response and removed by any other response.
        Set<String> blockedPlacements = (Set<String>) mCrossPromotionsBlocked.keySet();
        return blockedPlacements.contains(placementName);
    }


    @Override
    public void handleEvent(GluEventBus eventBus, Object token, String handler, GluEventBus.Event event) throws Exception {
        // Events for other channels are dropped; for example the "#me" event from the disconnected
        // bus never reaches the switch.
        if (!mChannel.equals(event.channel)) {
            return;
        }

        switch (event.action) {
            case "responseCrossPromoTargetAppCheck": {
                final String placementName = ConfigUtil.getString(event.data, "placementName", null);
                final Map<String, Object> extra = ConfigUtil.getMap(event.data, "extra", null);
                // Case-insensitive match, so "Blocked" counts. A missing status defaults to "",
                // which means not blocked.
                final Boolean status = ConfigUtil.getString(event.data, "status", "")
                        .equalsIgnoreCase("blocked");
                mLog.d("GluAds: responseCrossPromoTargetAppCheck", event.data.toString());

                // Without a placement name, neither the cache nor directLoad is touched.
                if (placementName != null) {
                    if (status) {
                        mCrossPromotionsBlocked.put(placementName, true);
                    } else {
                        mCrossPromotionsBlocked.remove(placementName);
                    }
                    // Called for both outcomes, so an override must consult isCrossPromoBlocked
                    // itself.
                    directLoad(placementName, extra);
                }
                break;
            }
            default:
                break;
        }
    }

    protected void directLoad(String placementName, Map<String, Object> extra) {
        // Does nothing by default; subclasses load the placement here.
    }
}
