package csdk.gluiap;

import java.util.List;
import java.util.Map;

/**
 * GluIAP in-app purchase service. Results reach the {@link IInAppPurchaseListener}.
 */
public interface IInAppPurchase {
    void queryProducts(List<String> productIDs);

    void requestPurchase(String productID);

    /**
     * Consumes or acknowledges a purchase (or redeems a subscription award) and reports its
     * revenue.
     */
    void consumePurchase(String transactionID, double priceInUSD, Map<String, Object> customProperties);

    void restorePurchases();

    void querySubscriptions();

    void querySubscriptionAwards();

    void queryNotifications();

    void consumeNotification(String notificationID);

    void setUserID(String userID);

    void destroy();

    void setInAppPurchaseListener(IInAppPurchaseListener listener);

    void internal_setAnalyticsData(String analyticsDeviceId, String analyticsApplicationName, String analyticsEnvironment);

    void internal_setRevID(String revID);

    void internal_setSessionID(String sessionID);

    String internal_getConsumeRequestBody(String transactionID, String productID);
}
