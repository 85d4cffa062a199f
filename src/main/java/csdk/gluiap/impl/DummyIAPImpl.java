/*
 * An IInAppPurchaseImpl with no behaviour. Every void method does nothing, getProduct returns
 * null, and isConsumable, hasBeenConsumed and verifyPurchase all return false. init never calls
 * the listener it is given, and no event handler is kept, so code that waits on callbacks from
 * this implementation gets none.
 */
package csdk.gluiap.impl;

import android.app.Activity;

import csdk.gluiap.IInAppPurchaseImpl;
import csdk.gluiap.InAppPurchaseProduct;
import csdk.gluiap.eventbus.GluIAPEventHandler;

import java.util.List;

public class DummyIAPImpl implements IInAppPurchaseImpl {
    public void init(Activity activity, final Listener listener) {

    }

    @Override
    public void setEventHandler(GluIAPEventHandler eventHandler) {

    }

    public void connect() {

    }

    public void queryProducts(List<String> productIds) {

    }

    public InAppPurchaseProduct getProduct(String productId) {
        // No product is ever known, so callers must handle null.
        return null;
    }

    public boolean isConsumable(String productId) {
        return false;
    }

    /**
     * Declares Exception but never throws and never starts a purchase.
     */
    public void requestPurchase(final InAppPurchaseProduct product, final boolean immediatelyConsume) throws Exception {

    }

    public void consumePurchase(final String originalTxID, final String transactionID, final Runnable onSuccess) {

    }

    public void restorePurchases() throws Exception {

    }

    /**
     * Always false, so every transaction looks unconsumed.
     */
    public boolean hasBeenConsumed(final String transactionID) {
        return false;
    }

    public void setUserID(final String userID) {

    }

    public void destroy() {

    }

    @Override
    public boolean verifyPurchase(String signedData, String signature, String publicKeyBase64) {
        // Always false, so any signature check made through this implementation rejects the
        // purchase.
        return false;
    }

    @Override
    public void onGameSetListener() {

    }
}
