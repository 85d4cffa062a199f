/*
 * A listener that ignores every callback, for use where a non-null IInAppPurchaseListener is
 * needed but no events should be handled.
 */
package csdk.gluiap.impl;

import csdk.gluiap.IInAppPurchaseListener;
import csdk.gluiap.PurchaseEvent;
import csdk.gluiap.QueryEvent;
import csdk.gluiap.QueryNotificationsEvent;
import csdk.gluiap.QuerySubscriptionAwardsEvent;
import csdk.gluiap.QuerySubscriptionsEvent;

public class NullInAppPurchaseListener implements IInAppPurchaseListener {

    /**
     * The class holds no state, so this one shared instance can serve every caller and thread.
     */
    public static final IInAppPurchaseListener INSTANCE = new NullInAppPurchaseListener();

    @Override
    public void run(String eventName, String resultMsg, Object... params) {
        // NOP
    }

    @Override
    public void onPurchaseEvent(PurchaseEvent evt) {
        // NOP
    }

    @Override
    public void onQueryNotificationsEvent(QueryNotificationsEvent evt) {
        // NOP
    }

    @Override
    public void onQuerySubscriptionsEvent(QuerySubscriptionsEvent evt) {
        // NOP
    }

    @Override
    public void onQuerySubscriptionAwardsEvent(QuerySubscriptionAwardsEvent evt) {
        // NOP
    }

    @Override
    public void onQueryEvent(QueryEvent evt) {
        // NOP
    }
}
