/*
 * Drives a Google-channel subscription through its whole server round trip: a paid purchase of a
 * monthly product, a subscription query, the award the purchase yields, its consumption and
 * redemption, and then the purchase notification and its consumption. Both the validation endpoint
 * and the subscription endpoint point at the same local server. IapRecorder is both the listener
 * and the place the test waits: each await blocks until the matching event arrives, so the calls
 * have to run in this order.
 */
package csdk.gluiap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PaidStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.gvs.GvsServer;

/** Subscriptions, their renewal awards and the server's notifications (GSS). */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionsTest {
    private GvsServer gvs;
    private IapRecorder rec;
    private IInAppPurchase iap;

    @After
    public void tearDown() {
        iap.destroy();
        rec.stop();
        gvs.stop();
    }

    @Test
    public void subscriptionAwardsAndNotifications() throws Exception {
        // The store's state is static, so it is cleared of earlier tests before purchases are
        // marked as paid; with paid set, the purchase succeeds instead of failing.
        PaidStore.clear();
        PaidStore.setPaid(true);
        BillingClient.putProduct("{\"productId\":\"vip\",\"type\":\"subs\",\"title\":\"VIP\",\"price_amount_micros\":4990000,"
                + "\"price_currency_code\":\"USD\",\"subscriptionPeriod\":\"P1M\"}");
        gvs = GvsServer.start(60000);
        // Both endpoints are given the local server, because the subscription, award and
        // notification calls go to subscriptionEndpoint and fail without it, as
        // InAppPurchaseValidationTest shows.
        String config = "{\"csdk\":{\"gluIAP\":{\"iapValidation\":{\"endpoint\":\"" + gvs.url()
                + "\",\"subscriptionEndpoint\":\"" + gvs.url() + "\"}}}}";
        rec = new IapRecorder(config);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        iap = new GluIAPFactory().createInAppPurchase(() -> activity, "google", IapRecorder.config(config));
        iap.setInAppPurchaseListener(rec);
        // The subscription calls are made for a user, so the user id is set before any of them
        // runs.
        iap.setUserID("player-1");

        iap.requestPurchase("vip");
        assertEquals("vip", rec.awaitPurchase("purchaseSuccessful").productId);

        iap.querySubscriptions();
        QuerySubscriptionsEvent subscriptions = rec.await(QuerySubscriptionsEvent.class);
        assertNull(subscriptions.error);
        assertEquals("vip", subscriptions.subscriptions.get(0).productId);
        // A one-month period (P1M) bought just now must expire in the future.
        assertTrue(subscriptions.subscriptions.get(0).expiresDate > System.currentTimeMillis());

        iap.querySubscriptionAwards();
        QuerySubscriptionAwardsEvent awards = rec.await(QuerySubscriptionAwardsEvent.class);
        assertEquals(1, awards.awards.size());
        // The amount 4.99 matches price_amount_micros 4990000 divided by 1,000,000; consuming the
        // award is what reports revenue on the bus.
        iap.consumePurchase(awards.awards.get(0).awardId, 4.99, null);
        String revenue = rec.awaitBus("trackRevenue");
        assertTrue(revenue, revenue.contains("productId=vip"));
        // redeemed on the server: no award is left
        rec.awaitCondition(() -> {
            iap.querySubscriptionAwards();
            return rec.await(QuerySubscriptionAwardsEvent.class).awards.isEmpty();
        });

        iap.queryNotifications();
        QueryNotificationsEvent notifications = rec.await(QueryNotificationsEvent.class);
        assertNull(notifications.error);
        assertEquals("SUBSCRIPTION_PURCHASED", notifications.notifs.get(0).notificationType);
        iap.consumeNotification(notifications.notifs.get(0).passthrough);
        // As with the awards, the consumed notification only disappears once the server has
        // processed it, so the query is retried until the list is empty.
        rec.awaitCondition(() -> {
            iap.queryNotifications();
            return rec.await(QueryNotificationsEvent.class).notifs.isEmpty();
        });
    }
}
