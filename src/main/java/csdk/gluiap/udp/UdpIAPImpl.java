/*
 * Connects the in-app purchase contract to a store reached only through the listener's run
 * commands. Each request sends a named command with key/value parameters, and the store answers
 * later through the public on...Callback methods, reachable through getInstance. Queries,
 * purchases, restores and consumes of consumable products are refused until onGameSetListener has
 * sent "connect" and onConnectCallback has set the connected flag. Consuming and restoring hold
 * the object lock and block on the shared Signal until their callback releases it, and restore
 * results collect in a field that callback fills.
 */
package csdk.gluiap.udp;

import android.app.Activity;

import csdk.gluiap.IInAppPurchaseImpl;
import csdk.gluiap.InAppPurchaseProduct;
import csdk.gluiap.eventbus.GluIAPEventHandler;
import csdk.gluiap.util.Common;
import csdk.gluiap.util.ConfigUtil;
import csdk.gluiap.util.JsonUtil;
import csdk.gluiap.util.Signal;
import csdk.gluiap.util.log.YLogger;
import csdk.gluiap.util.log.YLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class UdpIAPImpl implements IInAppPurchaseImpl {
    private final YLogger mLog = YLoggerFactory.getLogger(getClass());
    /**
     * Set by init and cleared by destroy, so getInstance reaches only the most recently
     * initialized object.
     */
    private static UdpIAPImpl mInstance = null;
    private Listener mListener;
    /**
     * Shared by consumePurchase and getPurchasedItems: created before a command is sent, awaited,
     * then released by the matching callback, possibly with an error.
     */
    private Signal mSignal;

    /**
     * Raw store item maps keyed by product ID, filled by onQueryProductsCallback and read by
     * isConsumable; mAvailableProducts holds the products built from the same items.
     */
    private Map<String, Map<String, Object>> mUdpProducts;
    private Map<String, InAppPurchaseProduct> mAvailableProducts;

    private boolean mConnected;
    private String mName;
    /**
     * The "Store" value from the connect reply, added to the JSON data of each bought and restored
     * item.
     */
    private String mChannel;

    /**
     * Product ID of the purchase in flight, reported by onRequestPurchaseCallback when the reply
     * cannot supply one; a second request before the reply overwrites it.
     */
    private String mPendingPurchaseProductId;
    private IInAppPurchaseImpl.PurchasedItems mRestoredItems;

    private GluIAPEventHandler mEventHandler;

    public void init(Activity activity, Listener listener)  {
        mInstance = this;
        mSignal = new Signal();
        mName = "udp";
        mListener = listener;

        mAvailableProducts = new ConcurrentHashMap<>();
        mUdpProducts = new HashMap<>();
        mConnected = false;
    }
    @Override
    public void connect() {
        // The connection is requested in onGameSetListener.
    }

    @Override
    public void destroy() {
        mSignal.destroy();
        mInstance = null;
    }

    @Override
    public void setEventHandler(GluIAPEventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    @Override
    public void setUserID(String userID) {
    }

    @Override
    public void onGameSetListener() {
        mLog.d("CONNECT", "name", mName);
        mListener.run(mName, "connect");
    }

    @Override
    public void queryProducts(List<String> productIDs) {
        // Before the connect reply, the listener gets an error at once and no command is sent.
        if (!mConnected) {
            mListener.onQueryProducts(null, Common.createError("UnknownError", "Service is not connected yet"));
            return;
        }
        mListener.run(mName, "queryProducts", "productIds", productIDs);
    }

    @Override
    public void requestPurchase(InAppPurchaseProduct product, boolean fromMainTread) {
        // Nothing is sent and no listener callback is made when not connected.
        if (!mConnected)
            return;

        mPendingPurchaseProductId = product.productId;
        mListener.run(mName, "requestPurchase", "productId", product.productId);
    }

    @Override
    public synchronized void consumePurchase(String productId, String token, Runnable onConsumed) {
        // Products not known as consumable count as consumed at once, with no store round trip.
        if (!isConsumable(productId)) {
            onConsumed.run();
            return;
        }

        // Here onConsumed is never run, so the caller is not told the consume finished.
        if (!mConnected) {
            mLog.d("CONSUME.PURCHASE", "Exception", "Service is not connected yet");
            return;
        }

        try{
            // Armed before the command is sent; onConsumePurchaseCallback releases it with an
            // error on failure, and onConsumed runs only when that error is null.
            mSignal.create(1);
            mListener.run(mName, "consumePurchase", "productId", productId, "transactionId", token);
            mSignal.await();
            if (mSignal.getError() == null) {
                onConsumed.run();
            }
        }catch (Exception e) {
            mLog.d("CONSUME.PURCHASE", "Exception", e.getMessage());
        }
    }

    @Override
    public void restorePurchases() {
        if (!mConnected) {
            Exception error = Common.createError("UnknownError", "Service is not connected yet");
            mListener.onRestorePurchases(null, error);
            return;
        }

        String [] products = new String[]{"inapp", "subs"};
        // Blocks this thread until the store reply arrives; a store error travels inside the
        // returned items, not the second argument.
        mListener.onRestorePurchases(getPurchasedItems(products), null);
    }

    @Override
    public InAppPurchaseProduct getProduct(String productID) {
        // Needed because a concurrent map throws on a null key.
        if (productID == null)
            return null;
        return mAvailableProducts.get(productID);
    }

    /**
     * Sends one "restorePurchases" command per "inapp" entry and waits for each reply, so
     * {"inapp","subs"} makes one call. Returns null when not connected.
     */
    private synchronized PurchasedItems getPurchasedItems(String[] productTypes) {
        if (!mConnected)
            return null;

        PurchasedItems result = null;

        try {
            result = new PurchasedItems();
            result.items = new ArrayList<>();
            // Published so the callback, running while this thread waits, adds items and errors to
            // the same object that is returned.
            mRestoredItems = result;

            for (int i = 0; i < productTypes.length; ++i) {
                String productType = productTypes[i];
                if (!"inapp".equals(productType))
                    continue;

                mSignal.create(1);
                mListener.run(mName, "restorePurchases");
                mSignal.await();
            }
        } catch (Throwable e) {
            mLog.d("GET.PURCHASED.ITEMS", "Exception", e.getMessage());
            if (mRestoredItems.error == null){
                mRestoredItems.error = Common.createError("UnknownError", "" + e);
            }
        } finally {
            // Cleared on every exit, so the field is non-null only during the wait.
            mRestoredItems = null;
        }

        mLog.d("GET.PURCHASED.ITEMS", "count", result.items.size());
        return result;
    }

    @Override
    public boolean verifyPurchase(String signedData, String signature, String errorInfo) {
        return true;
    }

    @Override
    public boolean hasBeenConsumed(String transactionID) {
        return false;
    }

    @Override
    public boolean isConsumable(String productId) {
        // True only when the cached item's "Consumable" value equals Boolean true; IDs never
        // returned by a query give false.
        if ( mUdpProducts.containsKey(productId) ) {
            Map<String, Object> product = mUdpProducts.get(productId);
            return product.get("Consumable").equals(true);
        }

        return false;
    }

    public static UdpIAPImpl getInstance() {
        return mInstance;
    }

    /**
     * Reply to "connect". A parse failure of the user JSON is logged and leaves the channel null,
     * yet the success flag still marks the service connected.
     */
    public void onConnectCallback(boolean success, String message, String data) {
        mLog.d("ON.CONNECT", "success", success, "message", message, "user", data);

        mChannel = null;

        if (success) {
            try {
                Map<String, Object> user = JsonUtil.parseJsonObject(data);
                mChannel = "" + user.get("Store");
            } catch (Exception e) {
                mLog.d("GET.CONNECT", "Exception", e.getMessage());
            }
        }
        mConnected = success;
    }

    /**
     * Reply to "queryProducts". The listener gets the list built so far plus any error, so a
     * failure part way still passes the earlier products.
     */
    public void onQueryProductsCallback(boolean success, String message, String products) {
        mLog.d("ON.QUERY.PRODUCTS",
                "success", success,
                "message", message,
                "products", products);

        Exception error;
        List<InAppPurchaseProduct> result = new ArrayList<>();

        try {
            if (success) {
                Map<String, Object> response = JsonUtil.parseJsonObject(products);

                @SuppressWarnings("unchecked")
                List<Map<String, Object>> productList = (List<Map<String, Object>>) (List) ConfigUtil.getList(response, "Products", Collections.emptyList());

                for (Map<String, Object> item : productList) {
                    String productId = (String) item.get("ProductId");
                    String title = (String) item.get("Title");
                    String description = (String) item.get("Description");
                    String type = convertProductType(item);
                    Double priceAmount = getProductPrice(item);
                    String priceText = (String) item.get("Price");
                    String priceCurrency = (String) item.get("Currency");

                    InAppPurchaseProduct product = new InAppPurchaseProduct(
                        productId,
                        title,
                        description,
                        type,
                        priceAmount,
                        priceText,
                        priceCurrency,
                        null);

                    result.add(product);
                    mUdpProducts.put(product.productId, item);
                    mAvailableProducts.put(product.productId, product);
                    if (mEventHandler != null) {
                        mEventHandler.publishProductPrice(product.productId, product.priceString);
                    }
                }
                error = null;
            } else
                error = Common.createError("StoreError", message);
        } catch (Exception e) {
            mLog.d("GET.QUERY.PRODUCTS", "Exception", e.getMessage());
            error = Common.createError("UnknownError", e.getMessage());
        }

        mListener.onQueryProducts(result, error);
    }

    /**
     * Reply to "requestPurchase". The pending ID is taken and cleared first; on success the
     * reply's "ProductId" replaces it.
     */
    public void onRequestPurchaseCallback(boolean success, String message, String purchase) {
        mLog.d("ON.REQUEST.PURCHASE",
                "success", success,
                "message", message,
                "purchase", purchase);

        String             productId = mPendingPurchaseProductId;
        Exception          error = null;
        PurchasedItem      purchasedItem = null;

        mPendingPurchaseProductId = null;

        try {
            if (success) {
                Map<String, Object> response = JsonUtil.parseJsonObject(purchase);
                // Added before the map becomes JSON, so data and jsonData both carry a "Store"
                // field; "GameOrderId" serves as the transaction ID.
                response.put("Store", mChannel);

                purchasedItem = new PurchasedItem();
                purchasedItem.productId = (String) response.get("ProductId");
                purchasedItem.transactionId = (String) response.get("GameOrderId");
                purchasedItem.jsonData = new JSONObject(response);
                purchasedItem.data = purchasedItem.jsonData.toString();

                productId = purchasedItem.productId;
            } else
                error = Common.createError("StoreError", message);
        } catch (Exception e) {
            mLog.d("GET.REQUEST.PURCHASE", "Exception", e.getMessage());
            error = Common.createError("UnknownError", e.getMessage());
        }

        mListener.onRequestPurchase(productId, purchasedItem, error);
    }

    /**
     * Reply to "restorePurchases", expected only while getPurchasedItems waits, since it writes
     * into mRestoredItems.
     */
    public void onRestorePurchasesCallback(boolean success, String message, String purchases) {
        mLog.d("ON.RESTORE.PURCHASES",
                "success", success,
                "message", message,
                "purchases", purchases);

        if (success) {
            try {
                Map<String, Object> response = JsonUtil.parseJsonObject(purchases);

                @SuppressWarnings("unchecked")
                List<Map<String, Object>> purchaseList = (List<Map<String, Object>>) (List) ConfigUtil.getList(response, "Purchases", Collections.emptyList());

                for ( Map<String, Object> j : purchaseList ){
                    j.put("Store", mChannel);
                    PurchasedItem item = new PurchasedItem();
                    item.productId = (String) j.get("ProductId");
                    item.transactionId = (String) j.get("GameOrderId");
                    item.jsonData = new JSONObject(j);
                    item.data = item.jsonData.toString();
                    mRestoredItems.items.add(item);
                }
            } catch (Exception e) {
                mLog.d("ON.RESTORE.PURCHASES", "Exception", e.getMessage());
                mRestoredItems.error = Common.createError("UnknownError", e.getMessage());
            }
        } else {
            mRestoredItems.error = Common.createError("StoreError", message);
        }

        // Released with null in every case; errors travel through mRestoredItems.error instead.
        mSignal.release(null);
    }

    public void onConsumePurchaseCallback(boolean success, String message, String transactionId){
        mLog.d("ON.CONSUME.PURCHASE", "success", success, "message", message, "transactionId", transactionId);

        Exception error = success ? null : Common.createError("StoreError", message);
        mSignal.release(error);
    }


    /**
     * Only "inapp" is recognized; any other ItemType gives a null type.
     */
    private String convertProductType(Map<String, Object> product) {
        if ( "inapp".equals(product.get("ItemType")) )
            return "inapp";
        else
            return null;
    }

    /**
     * Converts micros to currency units, e.g. 1990000 becomes 1.99. A missing value or one not
     * stored as a Long throws inside the try and yields null.
     */
    private Double getProductPrice(Map<String, Object> product) {
        try{
            return (Long)product.get("PriceAmountMicros") * 1.0e-6;
        }catch (Throwable e){
            mLog.d("GET.PRODUCT.PRICE", product, e.getMessage());
            return null;
        }
    }
}
