/*
 * Relays selected actions from one event-bus channel to a GluAnalytics instance as
 * internal_pinpointAttribute calls. The constructor subscribes this handler and holds the
 * analytics object only through a weak reference, and destroy drops that reference and
 * unsubscribes. handleEvent reads the user id from each event's data and turns the action into an
 * attribute name and value.
 */
package com.nordanix.plugins.gluanalytics;

import android.text.TextUtils;

import com.nordanix.plugins.gluanalytics.eventbus.GluEventBus;
import com.nordanix.plugins.gluanalytics.util.ConfigUtil;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Map;

/**
 * Forwards Pinpoint events received on the event bus to GluAnalytics.
 */

public class GluAnalyticsPinpoint implements GluEventBus.IEventHandler {
    private static final String ID_HANDLER  = "@csdk.gluAnalytics.pinpoint";

    private static final String CHANNEL_SDK = "#csdk.gluAnalytics.pinpoint";

    private GluEventBus mEventBus;
    /**
     * Weak, so this subscription does not keep the analytics object alive. Once it is collected,
     * events are ignored.
     */
    private WeakReference<GluAnalytics> mImpl;
    private Object mToken;

    public GluAnalyticsPinpoint(GluEventBus eventBus, GluAnalytics impl) {
        mEventBus = eventBus;
        // The returned token is kept because unsubscribe needs it in destroy.
        mToken = mEventBus.subscribe(GluEventBus.GLOBAL_TOKEN, ID_HANDLER, Arrays.asList(CHANNEL_SDK), this);
        mImpl = new WeakReference<GluAnalytics>(impl);
    }

    public void destroy() {
        mImpl = null;
        mEventBus.unsubscribe(mToken);
    }

    @Override
    public void handleEvent(GluEventBus eventBus, Object handlerRef, String senderRef, GluEventBus.Event event) {
        // Events from any other channel are ignored.
        if (!CHANNEL_SDK.equals(event.channel)) {
            return;
        }
        GluAnalytics impl = mImpl.get();
        if (impl == null) {
            return;
        }
        Map<String, Object> data = event.data;
        // A missing userID is passed on as null to each attribute call.
        String uid = ConfigUtil.getString(data, "userID", null);
        // Set push token
        if (TextUtils.equals(event.action, "setPushToken")) {
            String val = ConfigUtil.getString(data, "val", null);
            impl.internal_pinpointAttribute("devicetoken", val, uid, null);
        }
        // Encrypted email
        if (TextUtils.equals(event.action, "encryptedBase64Email")) {
            String val = ConfigUtil.getString(data, "email", null);
            impl.internal_pinpointAttribute("email", val, uid, null);
        }

        // Send Message
        if (TextUtils.equals(event.action, "sendMessage")) {
            String val = ConfigUtil.getString(data, "msg", null);
            String deviceId = impl.getAnalyticsDeviceIdentifier();
            // Unlike the other actions, the message text is the first argument and the device
            // identifier is the value.
            impl.internal_pinpointAttribute(val, deviceId, uid, null);
        }

        // Send Email subscription status
        if (TextUtils.equals(event.action, "emailSubscriptionStatus")) {
            String val = ConfigUtil.getString(data, "status", null);
            impl.internal_pinpointAttribute("emailSubscriptionStatus", val, uid, null);
        }

        // Log event
        if (TextUtils.equals(event.action, "logEvent")) {
            String val = ConfigUtil.getString(data, "event", null);
            Map<String, Object> extra = ConfigUtil.getMap(data, "extra", null);
            // Only this action passes an extra map. The others pass null.
            impl.internal_pinpointAttribute("event", val, uid, extra);
        }
    }
}
