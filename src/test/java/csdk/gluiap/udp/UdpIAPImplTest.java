/*
 * Plays both sides of the UDP channel. The test issues each call through the IInAppPurchase
 * interface and waits until the recorder sees the matching command string sent toward the C# side.
 * It then answers by calling the singleton's callback with a success flag, an empty error string
 * and a JSON payload. The order is fixed: connect, product query, the restore the query triggers,
 * purchase and consume, and each callback answers the command awaited just before it.
 */
package csdk.gluiap.udp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import csdk.gluiap.GluIAPFactory;
import csdk.gluiap.IInAppPurchase;
import csdk.gluiap.IapRecorder;
import csdk.gluiap.PurchaseEvent;
import csdk.gluiap.QueryEvent;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.gvs.GvsServer;

/** The UDP channel: commands go to the game's C# side, which answers through UdpIAPImpl's callbacks. */
@RunWith(RobolectricTestRunner.class)
public class UdpIAPImplTest {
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
    public void commandsAndAnswersRunTheStoreFlow() throws Exception {
        gvs = GvsServer.start(60000);
        String config = "{\"csdk\":{\"gluIAP\":{\"iapValidation\":{\"endpoint\":\"" + gvs.url() + "\"}}}}";
        rec = new IapRecorder(config);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        iap = new GluIAPFactory().createInAppPurchase(() -> activity, "udp", IapRecorder.config(config));
        iap.setInAppPurchaseListener(rec);

        // Creating the channel sends the connect command, which is answered with a store name
        // before any query is made.
        rec.await(String.class, "udp connect"::equals);
        UdpIAPImpl.getInstance().onConnectCallback(true, "", "{\"Store\":\"TestStore\"}");

        iap.queryProducts(Collections.singletonList("gold"));
        rec.await(String.class, "udp queryProducts"::equals);
        // PriceAmountMicros 990000 divided by 1,000,000 gives 0.99, matching Price "$0.99" and the
        // amount consumed below.
        UdpIAPImpl.getInstance().onQueryProductsCallback(true, "", "{\"Products\":[{\"ProductId\":\"gold\",\"Title\":\"Gold\","
                + "\"ItemType\":\"inapp\",\"Price\":\"$0.99\",\"PriceAmountMicros\":990000,\"Currency\":\"USD\",\"Consumable\":true}]}");
        QueryEvent query = rec.await(QueryEvent.class);
        assertEquals("gold", query.products.get(0).productId);
        // the query's restore
        rec.await(String.class, "udp restorePurchases"::equals);
        // Even an empty Purchases list produces a purchaseRestored event, with a null product id.
        UdpIAPImpl.getInstance().onRestorePurchasesCallback(true, "", "{\"Purchases\":[]}");
        assertNull(rec.awaitPurchase("purchaseRestored").productId);

        iap.requestPurchase("gold");
        rec.await(String.class, "udp requestPurchase"::equals);
        UdpIAPImpl.getInstance().onRequestPurchaseCallback(true, "",
                "{\"ProductId\":\"gold\",\"GameOrderId\":\"order-1\",\"OrderQueryToken\":\"q-1\"}");
        PurchaseEvent bought = rec.awaitPurchase("purchaseSuccessful");
        assertEquals("order-1", bought.transactionId);

        // The consume callback echoes the same order id, and only after that is revenue tracked on
        // the bus.
        iap.consumePurchase("order-1", 0.99, null);
        rec.await(String.class, "udp consumePurchase"::equals);
        UdpIAPImpl.getInstance().onConsumePurchaseCallback(true, "", "order-1");
        rec.awaitBus("trackRevenue");
    }
}
