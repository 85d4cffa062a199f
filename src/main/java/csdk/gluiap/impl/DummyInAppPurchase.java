/*
 * A public IInAppPurchase whose every method does nothing. internal_getConsumeRequestBody returns
 * null, and no listener is ever stored or called. It has the same behaviour as
 * DestroyedInAppPurchase but can be used from outside the package, for example as a stand-alone
 * placeholder where no purchase backend is wanted.
 */
package csdk.gluiap.impl;

import csdk.gluiap.IInAppPurchase;
import csdk.gluiap.IInAppPurchaseListener;

import java.util.List;
import java.util.Map;

public class DummyInAppPurchase implements IInAppPurchase {
    @Override
    public void queryProducts(List<String> productIDs) {

    }

    @Override
    public void requestPurchase(String productID) {

    }

    @Override
    public void consumePurchase(String tx, double priceInUSD, Map<String, Object> custom) {

    }

    @Override
    public void restorePurchases() {

    }

    @Override
    public void querySubscriptions() {

    }

    @Override
    public void querySubscriptionAwards() {

    }

    @Override
    public void queryNotifications() {

    }

    @Override
    public void consumeNotification(String nID) {

    }

    @Override
    public void setUserID(String userID) {

    }

    @Override
    public void destroy() {

    }

    @Override
    public void setInAppPurchaseListener(IInAppPurchaseListener listener) {

    }

    @Override
    public void internal_setAnalyticsData(String analyticsDeviceId, String analyticsApplicationName, String analyticsEnvironment) {

    }

    @Override
    public void internal_setRevID(String revID) {

    }

    @Override
    public void internal_setSessionID(String sessionID) {

    }

    @Override
    public String internal_getConsumeRequestBody(String tx, String productID) {
        // Returns null instead of a request body, so callers must handle null.
        return null;
    }
}
