/*
 * Runs the Google channel the way the C# side does: the factory takes a game object name and a
 * JSON config, calls go through UnityMarshallingUtil with plain arrays and strings, and events
 * come back as UnitySendMessage calls recorded in UnityPlayer.messages. The store is not marked
 * paid, so the purchase ends as purchaseFailed.
 */
package csdk.gluiap.unity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PaidStore;
import com.unity3d.player.UnityPlayer;

import csdk.gluiap.IInAppPurchase;
import csdk.gluiap.IapRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Unity side: created and called as the C# side does, events go to UnitySendMessage. */
@RunWith(RobolectricTestRunner.class)
public class UnityInAppPurchaseFactoryTest {
    @Test
    public void eventsReachTheGameObject() throws Exception {
        // Only the store's state is reset, without setPaid, so the purchase below fails.
        PaidStore.clear();
        BillingClient.putProduct("{\"productId\":\"coins\",\"type\":\"inapp\",\"title\":\"Coins\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"}");
        // createInAppPurchase receives no activity, so the activity it uses is put on
        // UnityPlayer.currentActivity first.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.messages.clear();
        String config = "{\"csdk\":{\"gluIAP\":{\"disabled\":{\"configUpdate\":true}}}}";
        // The recorder is only used here to wait on conditions, and it is stopped at the end.
        IapRecorder rec = new IapRecorder(config);
        IInAppPurchase iap = new UnityInAppPurchaseFactory().createInAppPurchase("Shop", "", config);
        UnityMarshallingUtil.queryProducts(iap, new String[]{"coins"});
        UnityMarshallingUtil.requestPurchase(iap, "coins");
        // Messages read as Shop.<method>(json), with Shop being the game object name given to the
        // factory; the query event's JSON starts with the products list.
        rec.awaitCondition(() -> UnityPlayer.messages.toString().contains("Shop.AndroidInAppPurchaseOnQueryEvent({\"products\":[{\"productId\":\"coins\""));
        rec.awaitCondition(() -> UnityPlayer.messages.toString().contains("\"transactionState\":\"purchaseFailed\""));
        iap.destroy();
        rec.stop();
    }
}
