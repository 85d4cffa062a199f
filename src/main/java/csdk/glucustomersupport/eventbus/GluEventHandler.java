package csdk.glucustomersupport.eventbus;

import csdk.glucustomersupport.IGluCustomerSupport;
import csdk.glucustomersupport.util.ConfigUtil;
import csdk.glucustomersupport.util.GluUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Handles the consent, push token and <code>destroy</code> events
 * in <code>#csdk.gluCustomerSupport</code> channel.
 * Also publishes analytics and lifecycle events to the event bus.
 */
public class GluEventHandler implements GluEventBus.IEventHandler {

    // event bus details
    private static final String CHANNEL_SDK = "#csdk.gluCustomerSupport";
    private static final String CHANNEL_SDK_EVT = CHANNEL_SDK + ".evt";
    private static final String CHANNEL_LIFECYCLE_EVT = "#lifecycle.evt";
    private static final String ID_HANDLER = "@csdk.gluCustomerSupport";

    private final GluEventBus mEventBus;
    private final IGluCustomerSupport mInstance;
    private Object mToken;

    /**
     * Registers a receiver for the SDK and lifecycle channels.
     *
     * @param eventBus send and receive from same channel
     * @param token token to be used for communication with the event bus.
     * @param instance CSDK instance receiving the handled events
     */
    public static GluEventHandler subscribe(GluEventBus eventBus, Object token, IGluCustomerSupport instance) {
        GluEventHandler ret = new GluEventHandler(eventBus, instance);
        List<String> channels = Arrays.asList(CHANNEL_SDK, CHANNEL_LIFECYCLE_EVT);
        ret.mToken = eventBus.subscribe(token, ID_HANDLER, channels, ret);
        return ret;
    }

    private GluEventHandler(GluEventBus eventBus, IGluCustomerSupport instance) {
        mEventBus = eventBus;
        mInstance = instance;
    }

    /**
     * Forwards consent and push token updates from the SDK channel to the instance.
     * Unknown actions on the SDK channel are rejected.
     */
    @Override
    public void handleEvent(GluEventBus eventBus, Object token, String listenerId, GluEventBus.Event msgPayload) {
        Map<String,Object> data = msgPayload.data;

        // Lifecycle channel events are received but currently ignored.
        if(CHANNEL_SDK.equals(msgPayload.channel)) {
            // event is directly from the top level SDK.

            switch (msgPayload.action) {
                case "updateGDPRConsentStatus": {
                    mInstance.setConsentFlags(data);
                    break;
                }
                case "setPushToken": {
                    String deviceToken = ConfigUtil.getString(data, "val");
                    mInstance.setPushToken(deviceToken);
                    break;
                }
                // "destroy" is accepted but does nothing, so it is not rejected by the default
                // branch.
                case "destroy": {
                    break;
                }
                default: {
                    // unknown action
                    throw new UnsupportedOperationException();
                }
            }
            return;
        }
    }

    /**
     * Send analytics event to SDK host.
     *
     * @param event event information
     * @param metaData meta data information
     */
    public void sendAnalyticsEvent(String event, Map<String, Object> metaData) {
        Map<String, Object> map = GluUtil.createMap();
        map.put("st2", event);
        map.put("data", metaData);
        mEventBus.publish(mToken, new GluEventBus.Event("#csdk.gluCentralServices.evt", "logCareEvent", null, map));
    }

    /** Publish initialized event to the host sdk. */
    public void onInit(String version) {
        Map<String, Object> map = GluUtil.createMap();
        map.put("name", "GluCustomerSupport");
        map.put("version", version);
        mEventBus.publish(mToken, new GluEventBus.Event("#sdk.evt", "initialized", null, map));
    }

    /** Unregister from all messages and send destroyed event. */
    public void onDestroy() {
        Map<String, Object> map = GluUtil.createMap();
        map.put("name", "GluCustomerSupport");

        // The destroyed event is published before unsubscribing, while the token is still
        // registered.
        mEventBus.publish(mToken, new GluEventBus.Event("#sdk.evt", "destroyed", null, map));

        mEventBus.unsubscribe(mToken);
    }

}
