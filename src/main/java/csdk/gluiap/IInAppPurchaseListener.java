package csdk.gluiap;

/**
 * GluIAP listener: events from {@link IInAppPurchase}.
 */
public interface IInAppPurchaseListener {
    void onPurchaseEvent(PurchaseEvent event);

    void onQueryEvent(QueryEvent event);

    void onQuerySubscriptionsEvent(QuerySubscriptionsEvent event);

    void onQuerySubscriptionAwardsEvent(QuerySubscriptionAwardsEvent event);

    void onQueryNotificationsEvent(QueryNotificationsEvent event);

    /**
     * A command for the game side (e.g. the UDP store bridge), with key/value pairs as params.
     */
    void run(String caller, String command, Object... params);
}
