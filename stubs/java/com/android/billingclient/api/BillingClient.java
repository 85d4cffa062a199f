// Stand-in for Play Billing's BillingClient: a local store that answers from a product catalogue and never takes payment.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The store is shared by every client of the process: the catalogue (filled by putProduct, from a
 * setting or the example), and the purchases it has made. A purchase flow ends cancelled: the
 * store takes no payment. Only code among the tests sets {@link #paid}, and only then does a flow
 * end in a purchase. Answers come on the store's own threads, as the real service answers
 * asynchronously.
 */
public class BillingClient {

    public interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
        int NETWORK_ERROR = 12;
    }

    public interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
        String SUBSCRIPTIONS_UPDATE = "subscriptionsUpdate";
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /** How long the purchase screen stays up before its answer comes. */
    static final long FLOW_MILLIS = 200;

    /** Products by id, each as SkuDetails JSON. */
    static final Map<String, JSONObject> catalogue = new ConcurrentHashMap<>();
    /** Purchases the store has made and not consumed, by purchase token. */
    static final Map<String, Purchase> purchases = new ConcurrentHashMap<>();
    /** Set only by test code: a purchase flow then ends paid. */
    static volatile boolean paid = false;

    private static final ExecutorService service = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "billing-stand-in");
        t.setDaemon(true);
        return t;
    });

    private final Context mContext;
    private final PurchasesUpdatedListener mListener;
    private volatile boolean mReady;

    /**
     * Adds a product to the catalogue, given as SkuDetails JSON: productId, type ("inapp"/"subs"),
     * title, description, price_amount_micros, price_currency_code, subscriptionPeriod.
     */
    public static void putProduct(String skuDetailsJson) throws org.json.JSONException {
        JSONObject product = new JSONObject(skuDetailsJson);
        catalogue.put(product.getString("productId"), product);
    }

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        mContext = context;
        mListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context mContext;
        private PurchasesUpdatedListener mListener;

        private Builder(Context context) {
            mContext = context;
        }

        /**
         * Ignores its argument; nothing records whether pending purchases were enabled.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * Checks nothing: Play Billing's build() throws when no listener was set or pending
         * purchases were not enabled.
         */
        public BillingClient build() {
            return new BillingClient(mContext, mListener);
        }
    }

    public boolean isReady() {
        return mReady;
    }

    public void endConnection() {
        mReady = false;
    }

    /**
     * Always succeeds, on a store thread, and never calls onBillingServiceDisconnected; Play
     * Billing can report a failed setup or a lost connection.
     */
    public void startConnection(final BillingClientStateListener listener) {
        service.execute(() -> {
            mReady = true;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    /**
     * Ignores the feature: any name, known or not, gives OK while connected, where Play Billing
     * answers FEATURE_NOT_SUPPORTED for features the store lacks.
     */
    public BillingResult isFeatureSupported(String feature) {
        return result(mReady ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    /**
     * Ignores the activity and opens no purchase screen; the checks answer at once, and the
     * purchase result reaches the listener about FLOW_MILLIS later on a store thread.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!mReady) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        final JSONObject product = params.productJson();
        if (product == null || !catalogue.containsKey(product.optString("productId"))) {
            return result(BillingResponseCode.ITEM_UNAVAILABLE);
        }
        final String productId = product.optString("productId");
        for (Purchase owned : purchases.values()) {
            if (owned.getProducts().contains(productId)) {
                return result(BillingResponseCode.ITEM_ALREADY_OWNED);
            }
        }
        service.execute(() -> {
            try {
                Thread.sleep(FLOW_MILLIS);
                if (!paid) {
                    mListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
                    return;
                }
                String token = UUID.randomUUID().toString();
                JSONObject json = new JSONObject()
                        .put("orderId", "GPA." + token.substring(0, 8))
                        .put("packageName", mContext.getPackageName())
                        .put("productId", productId)
                        .put("type", product.optString("type"))
                        .put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseState", 0)
                        .put("purchaseToken", token)
                        .put("obfuscatedAccountId", params.obfuscatedAccountId())
                        .put("acknowledged", false);
                // Carries an empty signature, where purchases from Play come signed.
                Purchase purchase = new Purchase(json.toString(), "");
                if (params.oldPurchaseToken() != null) {
                    purchases.remove(params.oldPurchaseToken());
                }
                purchases.put(token, purchase);
                List<Purchase> list = new ArrayList<>();
                list.add(purchase);
                mListener.onPurchasesUpdated(result(BillingResponseCode.OK), list);
            } catch (Exception e) {
                mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ERROR, "" + e), null);
            }
        });
        return result(BillingResponseCode.OK);
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        service.execute(() -> {
            Purchase purchase = mReady ? purchases.remove(params.getPurchaseToken()) : null;
            listener.onConsumeResponse(result(purchase != null ? BillingResponseCode.OK
                    : mReady ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.SERVICE_DISCONNECTED),
                    params.getPurchaseToken());
        });
    }

    public void acknowledgePurchase(final AcknowledgePurchaseParams params,
            final AcknowledgePurchaseResponseListener listener) {
        service.execute(() -> {
            Purchase purchase = mReady ? purchases.get(params.getPurchaseToken()) : null;
            if (purchase != null) {
                purchase.acknowledge();
            }
            listener.onAcknowledgePurchaseResponse(result(purchase != null ? BillingResponseCode.OK
                    : mReady ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.SERVICE_DISCONNECTED));
        });
    }

    public void queryPurchasesAsync(final QueryPurchasesParams params, final PurchasesResponseListener listener) {
        service.execute(() -> {
            List<Purchase> list = new ArrayList<>();
            for (Purchase purchase : purchases.values()) {
                if (params.getProductType().equals(purchase.type())) {
                    list.add(purchase);
                }
            }
            listener.onQueryPurchasesResponse(result(mReady ? BillingResponseCode.OK
                    : BillingResponseCode.SERVICE_DISCONNECTED), list);
        });
    }

    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        service.execute(() -> {
            List<SkuDetails> list = new ArrayList<>();
            for (String sku : params.getSkusList()) {
                JSONObject product = catalogue.get(sku);
                if (product != null && params.getSkuType().equals(product.optString("type"))) {
                    list.add(new SkuDetails(product));
                }
            }
            listener.onSkuDetailsResponse(result(mReady ? BillingResponseCode.OK
                    : BillingResponseCode.SERVICE_DISCONNECTED), list);
        });
    }

    public void queryProductDetailsAsync(final QueryProductDetailsParams params,
            final ProductDetailsResponseListener listener) {
        service.execute(() -> {
            List<ProductDetails> list = new ArrayList<>();
            for (QueryProductDetailsParams.Product wanted : params.getProductList()) {
                JSONObject product = catalogue.get(wanted.getProductId());
                if (product != null && wanted.getProductType().equals(product.optString("type"))) {
                    list.add(new ProductDetails(product));
                }
            }
            listener.onProductDetailsResponse(result(mReady ? BillingResponseCode.OK
                    : BillingResponseCode.SERVICE_DISCONNECTED), new QueryProductDetailsResult(list));
        });
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, "");
    }
}
