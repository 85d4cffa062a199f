package csdk.gluapptracking.eventbus;

import java.util.Map;

/**
 * Callback through which a revenue-reporting implementation publishes to central services through
 * app tracking.
 */
public interface IAppTrackingInternalCallback {
    /**
     * Called when the RR-impl needs to report to central services validation data
     *
     * @param data The data (for the validation)
     */
    void publishValidateInAppPurchase(Map<String, Object> data);

    /**
     * Called when the RR-impl needs to report to central services an update data
     *
     * @param data The data (of the update)
     */
    void publishRevenueReportingStatusUpdated(Map<String, Object> data);

    /**
     * Called when the RR-impl needs to report to central services a deeplink event
     *
     * @param value The actual value (of the deeplink event)
     */
    void publishDeepLinkToMarketing(String value);

    /**
     * Called when the RR-impl needs to send push-token
     *
     * @param pushToken The push-token
     */
    void publishPushToken(String pushToken);

    /**
     * Called when the RR-impl needs to report a new Firebase event
     *
     * @param eventName Name of the event
     * @param data      Optional additional data
     */
    void publishFirebaseEvent(String eventName, Map<String, Object> data);

    /**
     * Called when the RR-impl is initializing
     *
     * @param jsonData The data used for the initialization
     */
    void onInit(String jsonData);

    /**
     * Called when the RR-impl is being destroyed
     */
    void onDestroy();
}
