/*
 * Exercises the Amazon channel through the factory and directly: the licence check at start, a
 * purchase the store leaves unpaid, a paid entitlement that is validated and then restored by a
 * fresh session, and which product types count as consumable. setUp resets the store, registers
 * one consumable and one entitled product, installs the Appstore package on the activity's package
 * manager and starts the validation server. create() builds the channel against that server, so a
 * test that changes store state with setPaid does it before calling create().
 */
package csdk.gluiap.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;

import com.amazon.device.iap.PaidAppstore;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductType;

import csdk.gluiap.GluIAPFactory;
import csdk.gluiap.IInAppPurchase;
import csdk.gluiap.IapRecorder;
import csdk.gluiap.PurchaseEvent;
import csdk.gluiap.QueryEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.gvs.GvsServer;

/** The Amazon channel on a device with the Amazon Appstore. */
@RunWith(RobolectricTestRunner.class)
public class AmazonIAPImplTest {
    private GvsServer gvs;
    private IapRecorder rec;
    private IInAppPurchase iap;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // The store keeps its products and paid flag in static state, so it is reset before each
        // test.
        PaidAppstore.clear();
        PurchasingService.putProduct("gems", ProductType.CONSUMABLE, "Gems", "A bag of gems", "$1.99");
        PurchasingService.putProduct("noads", ProductType.ENTITLED, "No ads", "Removes ads", "$2.99");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Installing this package makes the activity's package manager report the Appstore as
        // present, which is the premise of every test here.
        PackageInfo appstore = new PackageInfo();
        appstore.packageName = "com.amazon.venezia";
        shadowOf(activity.getPackageManager()).installPackage(appstore);
        gvs = GvsServer.start(60000);
    }

    @After
    public void tearDown() {
        // onlyConsumableProductsAreConsumable never calls create(), so iap and rec stay null in
        // that test and only the server is stopped.
        if (iap != null) {
            iap.destroy();
            rec.stop();
        }
        gvs.stop();
    }

    private void create() throws Exception {
        String config = "{\"csdk\":{\"gluIAP\":{\"iapValidation\":{\"endpoint\":\"" + gvs.url() + "\"}}}}";
        rec = new IapRecorder(config);
        iap = new GluIAPFactory().createInAppPurchase(() -> activity, "amazon", IapRecorder.config(config));
        iap.setInAppPurchaseListener(rec);
    }

    @Test
    public void licenceCheckRunsAtStart() throws Exception {
        // Records can be published from whatever thread the callback logs on, so the list is
        // synchronized.
        List<String> log = Collections.synchronizedList(new ArrayList<>());
        Logger logger = Logger.getLogger(LicenseVerificationCallback.class.getName());
        // FINE lets the callback's lower-level records through to the handler instead of being
        // dropped by the logger.
        logger.setLevel(Level.FINE);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                log.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        create();
        // the callback logs only its tag (the stand-in answers NOT_LICENSED)
        rec.awaitCondition(() -> log.toString().contains("LICENSE.COMMAND.RESPONSE"));
    }

    @Test
    public void purchaseIsUnpaidInTheStore() throws Exception {
        create();
        iap.queryProducts(Arrays.asList("gems", "noads"));
        QueryEvent query = rec.await(QueryEvent.class);
        // Both registered products come back from the query, one consumable and one entitled.
        assertEquals(2, query.products.size());
        iap.requestPurchase("gems");
        // Without setPaid the store first reports the purchase as pending and then fails it; the
        // error message carries the store's status FAILED.
        rec.awaitPurchase("purchasePending");
        PurchaseEvent failed = rec.awaitPurchase("purchaseFailed");
        assertEquals("gems", failed.productId);
        assertEquals("StoreError: FAILED", failed.error.getMessage());
    }

    @Test
    public void paidEntitlementIsValidatedAndRestored() throws Exception {
        // With the store set to paid, the purchase completes and is sent to the validation server.
        PaidAppstore.setPaid(true);
        create();
        iap.requestPurchase("noads");
        PurchaseEvent bought = rec.awaitPurchase("purchaseSuccessful");
        // The SKU in the validation request body shows the purchase really went to the server.
        assertTrue(bought.validationRequestBody, bought.validationRequestBody.contains("\"sku\":\"noads\""));
        // a new session restores it from the store (after its query), validated again
        iap.destroy();
        // Stopping the old recorder and creating a new channel gives the second session its own
        // listener, so the restored event cannot be confused with events from the first session.
        rec.stop();
        create();
        iap.queryProducts(Collections.singletonList("noads"));
        // The same transaction id shows that the entitlement was restored, not bought a second
        // time.
        assertEquals(bought.transactionId, rec.awaitPurchase("purchaseRestored").transactionId);
    }

    @Test
    public void onlyConsumableProductsAreConsumable() throws Exception {
        // The implementation is built directly, with a listener that ignores every callback, so
        // isConsumable can be read without the factory.
        AmazonIAPImpl impl = new AmazonIAPImpl();
        impl.init(activity, new csdk.gluiap.IInAppPurchaseImpl.Listener() {
            public void onConnected() {
            }

            public void onQueryProducts(List<csdk.gluiap.InAppPurchaseProduct> products, Exception error) {
            }

            public void onRestorePurchases(csdk.gluiap.IInAppPurchaseImpl.PurchasedItems items, Exception error) {
            }

            public void onRequestPurchase(String productId, csdk.gluiap.IInAppPurchaseImpl.PurchasedItem item, Exception error) {
            }

            public void run(String caller, String command, Object... params) {
            }
        });
        // queryProducts runs on its own thread, and join waits for it to finish, so the product
        // types are known before isConsumable is read.
        Thread query = new Thread(() -> impl.queryProducts(Arrays.asList("gems", "noads")));
        query.start();
        query.join();
        // gems was registered as CONSUMABLE and noads as ENTITLED, so only gems is consumable.
        assertTrue(impl.isConsumable("gems"));
        assertFalse(impl.isConsumable("noads"));
        impl.destroy();
    }
}
