package csdk.gluapptracking;

import java.util.Map;

/**
 * Interface for app tracking
 */
@SuppressWarnings("unused")
public interface IGluAppTracking {
    /**
     * Called when activity's resume
     */
    void onActivityResume();

    /**
     * Called when activity's pause
     */
    void onActivityPause();

    /**
     * Tracks an event
     *
     * @param eventName event name
     */
    void logEvent(String eventName);

    /**
     * Tracks an event
     *
     * @param eventName  event name
     * @param properties optional properties
     */
    void logEvent(String eventName, Map<String, Object> properties);

    /**
     * Store global properties for certain sets of custom events
     *
     * @param key       - Key of the global property
     * @param value     - Value of the global property
     * @param overwrite - Whether an existing value is overwritten
     */
    void setGlobalProperty(String key, String value, boolean overwrite);

    /**
     * Custom User ID (different from default Device ID) can be set, which is logged with every recorded event
     *
     * @param userID User identifier
     */
    void setUserID(String userID);

    /**
     * Custom Push Token
     *
     * @param pushToken Push Token's value
     */
    void setPushToken(String pushToken);

    /**
     * sets custom properties
     *
     * @param properties properties
     */
    void setCustomProperties(Map<String, Object> properties);

     /**
     * Tracks a revenue event
     *
     * @param eventName  event name
     * @param revenue revenue
     * @param properties optional properties
     */
    void trackRevenue(String eventName, double revenue, Map<String, Object> properties);

    /**
     * Tracks a revenue event, the revenue given as a string
     *
     * @param eventName  event name
     * @param revenue revenue
     * @param properties optional properties
     */
    void trackRevenue(String eventName, String revenue, Map<String, Object> properties);

    /**
     * Tracks a revenue event
     * the revenue will be given as USD currency
     *
     * @param eventName  event name
     * @param revenue revenue
     * @param properties optional properties
     */
    void trackRevenueInUsd(String eventName, double revenue, Map<String, Object> properties);

    /**
     * Destroys the GluAppTracking instance and unsubscribes from native events
     */
    void destroy();

    /**
     * Sets the app tracking listener
     * The listener will receive deep link data
     *
     * @param appTrackingListener App tracking listener
     */
    void setAppTrackingListener(IAppTrackingListener appTrackingListener);

    /**
     * Must be called when activity's onResume is called
     */
    void onResume();

    /**
     * Must be called when activity's onPause is called
     */
    void onPause();

// region Internal SDK methods

    /**
     * !!!  COMMUNICATION CHANNEL BETWEEN OPERATION AND SDK !!!
     * !!!  DO NOT USE !!!
     */
    void internal_trackRevenue(String productType, String productId, double price, double transactionQuantity, Map<String, Object> properties);

    /**
     * !!!  COMMUNICATION CHANNEL BETWEEN OPERATION AND SDK !!!
     * !!!  DO NOT USE !!!
     */
    void internal_logAdRevenueInUSD(double revenue);

    /**
     * !!!  COMMUNICATION CHANNEL BETWEEN OPERATION AND SDK !!!
     * !!!  DO NOT USE !!!
     */
    void internal_SetRevID(String revID);

    /**
     * !!!  COMMUNICATION CHANNEL BETWEEN OPERATION AND SDK !!!
     * !!!  DO NOT USE !!!
     */
    void internal_SetUserID(String userID);

    /**
     * !!!  COMMUNICATION CHANNEL BETWEEN OPERATION AND SDK !!!
     * !!!  DO NOT USE !!!
     */
    void internal_updatePrivacyStatus(PrivacyStatus privacyStatus);

//endregion
}
