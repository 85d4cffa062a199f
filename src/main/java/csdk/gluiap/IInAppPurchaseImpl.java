package csdk.gluiap;

import android.app.Activity;

import csdk.gluiap.eventbus.GluIAPEventHandler;

import java.util.List;

import org.json.JSONObject;

/**
 * A store back-end (Google Play, Amazon Appstore, UDP) behind InAppPurchaseImpl.
 */
public interface IInAppPurchaseImpl {

    /**
     * Store results for InAppPurchaseImpl.
     */
    interface Listener {
        void onConnected();

        void onQueryProducts(List<InAppPurchaseProduct> products, Exception error);

        void onRestorePurchases(PurchasedItems purchasedItems, Exception error);

        void onRequestPurchase(String productId, PurchasedItem item, Exception error);

        void run(String caller, String command, Object... params);
    }

    /**
     * A purchase as the store reports it. A null state means purchased; otherwise it is the final
     * transaction state the store already decided.
     */
    class PurchasedItem {
        public String data;
        public String signature;
        public JSONObject jsonData;
        public String productId;
        public String transactionId;
        public String state;
        public String userId;
    }

    class PurchasedItems {
        public List<PurchasedItem> items;
        public Exception error;
    }

    void init(Activity activity, Listener listener);

    void setEventHandler(GluIAPEventHandler eventHandler);

    void connect();

    void queryProducts(List<String> productIDs);

    InAppPurchaseProduct getProduct(String productId);

    boolean isConsumable(String productId);

    void requestPurchase(InAppPurchaseProduct product, boolean isSubscription) throws Exception;

    void consumePurchase(String productId, String transactionId, Runnable successfulAck);

    void restorePurchases() throws Exception;

    boolean hasBeenConsumed(String transactionId);

    void setUserID(String userID);

    void destroy();

    boolean verifyPurchase(String publicKey, String signedData, String signature);

    void onGameSetListener();
}
