/*
 * Tests the Google Play in-app purchase plug-in created through GluIAPFactory. BillingClient and
 * PaidStore serve a one-product catalogue, and a local GvsServer answers as the validation
 * endpoint. Each test starts from a cleared PaidStore and creates the plug-in with a local config
 * whose configUpdate timeout lets IapRecorder answer the config request. That remote config points
 * iapValidation at the server. Tests then wait on IapRecorder for listener events and bus lines,
 * covering query, purchase, validation, consume, restore, bus actions and destroy.
 */
package csdk.gluiap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PaidStore;

import csdk.glucentralservices.eventbus.IServerEventBus;
import csdk.glucentralservices.eventbus.ServerEventBus;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.gvs.GvsServer;

/** The Google Play channel, created through GluIAPFactory as the native host does. */
@RunWith(RobolectricTestRunner.class)
public class GluIAPFactoryTest {
    private GvsServer gvs;
    private IapRecorder rec;
    private IInAppPurchase iap;

    @Before
    public void setUp() throws Exception {
        // PaidStore is used through static calls, so it is cleared before every test.
        PaidStore.clear();
        // The only catalogue product: coins at 990000 micros, which is USD 0.99.
        BillingClient.putProduct("{\"productId\":\"coins\",\"type\":\"inapp\",\"title\":\"Coins\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"}");
        gvs = GvsServer.start(60000);
    }

    @After
    public void tearDown() {
        // iap is null when the test has already destroyed it itself.
        if (iap != null) {
            iap.destroy();
        }
        // rec is set in every test because each one calls create.
        rec.stop();
        gvs.stop();
    }

    /** Creates the plug-in with a local config that the remote config (with the GVS endpoint) replaces. */
    private IInAppPurchase create(String remoteExtra) throws Exception {
        // The remote config carries the GVS endpoint, known only once the server has started,
        // followed by any fields the test appends.
        rec = new IapRecorder("{\"csdk\":{\"gluIAP\":{\"iapValidation\":{\"endpoint\":\"" + gvs.url() + "\"}" + remoteExtra + "}}}");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        iap = new GluIAPFactory().createInAppPurchase(() -> activity, null,
                IapRecorder.config("{\"csdk\":{\"gluIAP\":{\"configUpdate\":{\"timeoutInSec\":30}}}}"));
        iap.setInAppPurchaseListener(rec);
        return iap;
    }

    @Test
    public void createTakesRemoteConfigAndPublishesInitialized() throws Exception {
        // debug.tracking lists QUERY_PRODUCTS, so a product query is also published as a logEvent
        // on the plug-in's event channel.
        create(",\"debug\":{\"tracking\":[\"QUERY_PRODUCTS\"]}");
        rec.awaitBus("#csdk.gluIAP.evt configRequested");
        rec.awaitBus("#sdk.evt initialized {name=GluIAP");
        iap.queryProducts(Collections.singletonList("coins"));
        rec.awaitBus("#csdk.gluIAP.evt logEvent {name=QUERY_PRODUCTS");
    }

    @Test
    public void queryProductsGivesCatalogueProductsAndPrices() throws Exception {
        create("");
        // The unknown id is dropped rather than failing the query, leaving one product.
        iap.queryProducts(Arrays.asList("coins", "unknown"));
        QueryEvent event = rec.await(QueryEvent.class);
        assertNull(event.error);
        assertEquals(1, event.products.size());
        assertEquals("coins", event.products.get(0).productId);
        // 990000 micros become a price of 0.99 and the formatted string $0.99.
        assertEquals("$0.99", event.products.get(0).priceString);
        assertEquals(0.99, event.products.get(0).price, 1e-9);
        // Prices are also published on the bus as productPrice.
        String price = rec.awaitBus("productPrice");
        assertTrue(price, price.contains("productId=coins") && price.contains("priceString=$0.99"));
        // a query ends with a restore; nothing is owned
        assertNull(rec.awaitPurchase("purchaseRestored").productId);
    }

    @Test
    public void purchaseFailsUnpaidAndUnknownProducts() throws Exception {
        create("");
        // PaidStore is not set to paid here; the test expects purchasePending and then a failure
        // carrying USER_CANCELED.
        iap.requestPurchase("coins");
        assertEquals("coins", rec.awaitPurchase("purchasePending").productId);
        PurchaseEvent failed = rec.awaitPurchase("purchaseFailed");
        assertEquals("coins", failed.productId);
        assertTrue(failed.error.getMessage().contains("USER_CANCELED"));

        iap.requestPurchase("unknown");
        // A product missing from the catalogue fails with a message that names it.
        assertTrue(rec.awaitPurchase("purchaseFailed").error.getMessage().contains("unknown is not available"));
    }

    @Test
    public void paidPurchaseIsValidatedThenConsumedWithRevenue() throws Exception {
        // With paid set, the store completes the purchase, which goes through GVS validation
        // before purchaseSuccessful is reported.
        PaidStore.setPaid(true);
        create("");
        iap.requestPurchase("coins");
        PurchaseEvent bought = rec.awaitPurchase("purchaseSuccessful");
        assertEquals("coins", bought.productId);
        // isGVSConsumed arrives as the string "false". The consumePurchase below is what removes
        // the purchase from the store.
        assertEquals("false", bought.extra.get("isGVSConsumed"));

        Map<String, Object> extra = new HashMap<>();
        extra.put("source", "shop");
        // Consuming with a price of 0.99 publishes trackRevenue with productId coins and
        // priceInUSD 0.99.
        iap.consumePurchase(bought.transactionId, 0.99, extra);
        String revenue = rec.awaitBus("trackRevenue");
        assertTrue(revenue, revenue.contains("productId=coins") && revenue.contains("priceInUSD=0.99"));

        // Waits until the store owns nothing, which shows the consume reached billing.
        rec.awaitCondition(() -> PaidStore.owned() == 0);
    }

    @Test
    public void restoreChecksTheStoreSignatureFirst() throws Exception {
        PaidStore.setPaid(true);
        create("");
        iap.requestPurchase("coins");
        rec.awaitPurchase("purchaseSuccessful");
        // The purchase above is owned and not consumed, so restore finds it. The test expects it
        // to fail the store signature check with "Invalid receipt".
        iap.restorePurchases();
        PurchaseEvent restore = rec.awaitPurchase("purchaseRestoreFailed");
        assertEquals("coins", restore.productId);
        assertTrue(restore.error.getMessage().contains("Invalid receipt"));
    }

    @Test
    public void busActionsReachThePlugin() throws Exception {
        PaidStore.setPaid(true);
        create("");
        rec.awaitBus("#sdk.evt initialized");
        // Actions are published with the global token, the same way IapRecorder sends its config
        // reply.
        IServerEventBus bus = ServerEventBus.getShared();
        bus.publish(bus.globalToken(), event("#csdk.gluIAP", "setAnalyticsData", "analyticsEnvironment", "QA"));
        bus.publish(bus.globalToken(), event("#csdk.gluIAP", "sessionID", "id", "session-7"));
        bus.publish(bus.globalToken(), event("#csdk.gluIAP", "revenueID", "id", "rev-7"));
        bus.publish(bus.globalToken(), event("#sdk", "setUserID", "id", "player-7"));
        // The four settings are sent before purchaseIAP, so the validation request built for this
        // purchase carries all of them.
        bus.publish(bus.globalToken(), event("#csdk.gluIAP", "purchaseIAP", "product", "coins"));
        PurchaseEvent bought = rec.awaitPurchase("purchaseSuccessful");
        for (String value : new String[]{"QA", "session-7", "rev-7", "player-7"}) {
            // Each value must appear as a quoted JSON string in the body sent to GVS.
            assertTrue(bought.validationRequestBody, bought.validationRequestBody.contains("\"" + value + "\""));
        }
        // the store got the player's md5 as obfuscated account id
        assertTrue(bought.receipt.contains(csdk.gluiap.util.Common.md5("player-7")));
    }

    @Test
    public void destroyEndsBillingAndPublishesDestroyed() throws Exception {
        create("");
        rec.awaitBus("#sdk.evt initialized");
        iap.destroy();
        // Cleared so tearDown does not destroy the plug-in a second time.
        iap = null;
        rec.awaitBus("#sdk.evt destroyed {name=GluIAP}");
    }

    /**
     * Builds the bus event shape the plug-in reads: channel, action, and a data map holding one
     * key.
     */
    private static Map<String, Object> event(String channel, String action, String key, String value) {
        Map<String, Object> data = new HashMap<>();
        data.put(key, value);
        Map<String, Object> event = new HashMap<>();
        event.put("channel", channel);
        event.put("action", action);
        event.put("data", data);
        return event;
    }
}
