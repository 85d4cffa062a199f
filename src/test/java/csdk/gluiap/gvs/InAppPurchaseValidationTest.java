/*
 * Calls the validation client directly against a local server: the validation, consumption and
 * repeated consumption of one Google receipt, and a subscription call on a client built without a
 * subscription endpoint. Each callback's values are checked right after the call returns, so these
 * calls deliver their result before returning.
 */
package csdk.gluiap.gvs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import csdk.gluiap.gvs.response.GVSResponse;
import csdk.gluiap.gvs.response.GVSValidateResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.gvs.GvsServer;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseValidationTest {
    private static final String RECEIPT = "{\"orderId\":\"GPA.1\",\"productId\":\"coins\",\"packageName\":\"app\",\"purchaseToken\":\"tok-1\"}";
    private GvsServer gvs;
    private InAppPurchaseValidation validation;

    @Before
    public void setUp() throws Exception {
        gvs = GvsServer.start(60000);
        // The null third argument leaves the client without the subscription endpoint, which is
        // what the second test relies on.
        validation = new InAppPurchaseValidation("app", gvs.url(), null, "google", 10);
    }

    @After
    public void tearDown() {
        gvs.stop();
    }

    @Test
    public void secondConsumeIsAnsweredAsAlreadyConsumed() {
        // The lambdas write into an array, because they can only capture effectively final
        // variables.
        Object[] first = new Object[2];
        validation.ValidatePurchase(RECEIPT, false, (e, r) -> { first[0] = e; first[1] = r; }, null);
        assertNull(first[0]);
        // A fresh receipt validates without error and is reported as not yet consumed.
        assertEquals(false, ((GVSValidateResponse) first[1]).isConsumed);

        validation.ConsumePurchase(RECEIPT, "tok-1", false, (e, r) -> first[0] = e, null);
        assertNull(first[0]);
        // a second consume is answered as already consumed, which counts as done
        GVSResponse[] second = new GVSResponse[1];
        validation.ConsumePurchase(RECEIPT, "tok-1", false, (e, r) -> { first[0] = e; second[0] = r; }, null);
        assertNull(first[0]);
        // The repeated consume comes back without an error, but the response carries the code
        // RECEIPT_ALREADY_CONSUMED.
        assertEquals("RECEIPT_ALREADY_CONSUMED", second[0].errorCode);
    }

    @Test
    public void subscriptionCallsNeedTheSubscriptionEndpoint() {
        Throwable[] error = new Throwable[1];
        validation.GetSubscriptions("player-1", (e, r) -> error[0] = e, null);
        // Without the subscription endpoint, the call fails in the error callback instead of
        // reaching the server.
        assertEquals("RequestError: GSS is not enabled", error[0].getMessage());
    }
}
