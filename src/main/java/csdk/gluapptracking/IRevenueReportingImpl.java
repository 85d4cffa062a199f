package csdk.gluapptracking;

import csdk.gluapptracking.eventbus.GluEventBus;
import csdk.gluapptracking.eventbus.IAppTrackingInternalCallback;

import java.util.Map;

/**
 * Revenue-reporting provider. It is also an event-bus handler, so it can receive events from
 * central services.
 */
public interface IRevenueReportingImpl extends GluEventBus.IEventHandler {
    /**
     * Called when the implementation of the revenue-reporting needs to initialize
     *
     * @param appTrackingInternalCallback An instance for calling central services (via glu-app-tracking)
     */
    void init(IAppTrackingInternalCallback appTrackingInternalCallback);

    /**
     * Handles events which provided by central services to the provider
     *
     * @param gluEventBus The event-bus that used for the event
     * @param identifier  The current consumer identifier
     * @param token       A specific token
     * @param event       The event itself
     */
    void handleEvent(GluEventBus gluEventBus, Object identifier, String token, GluEventBus.Event event);

    /**
     * Called when gluAppTracking::"onResume" is a called
     */
    void onResume();

    /**
     * Called when gluAppTracking::"destroy" is a called
     */
    void destroy();

    /**
     * Called when the user-id is set
     *
     * @param value The actual value
     */
    void setUserID(String value);

    /**
     * Used for tracking revenue
     *
     * @param eventName The SKU of the purchase
     * @param value     The value (in original-currency)
     * @param fields    Additional-details that relevant to the purchase
     * @see #handleIAPEvents(GluEventBus)
     */
    void trackRevenue(String eventName, String value, Map<String, Object> fields);

    /**
     * Handles the IAP events of the given event-bus
     *
     * @param gluEventBus The event-bus of glu-app-tracking
     * @see #trackRevenue(String, String, Map)
     */
    void handleIAPEvents(GluEventBus gluEventBus);
}
