/*
 * Adapts Google Play Billing to the IInAppPurchaseImpl contract: it owns one BillingClient,
 * rebuilds and reconnects it on demand, and turns Play's asynchronous callbacks into listener
 * calls. init must run first because it sets the activity, the listener, the product cache and the
 * Signal that connect, getPurchasedItems and the product controller use to make callers wait for
 * asynchronous replies. Store operations call connect first and report a StoreError when the
 * client is not ready. Catalog work goes through a BillingApiController that is built only after a
 * successful setup. Purchase outcomes arrive in onPurchasesUpdated, which relies on
 * mCurrPurchasedProductId from requestPurchase and may hold back PENDING purchases for a timeout;
 * consumePurchase later consumes or acknowledges them.
 */
package csdk.gluiap.googlev3;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

import csdk.gluiap.IInAppPurchaseImpl;
import csdk.gluiap.InAppPurchaseProduct;
import csdk.gluiap.eventbus.GluIAPEventHandler;
import csdk.gluiap.util.Common;
import csdk.gluiap.util.Signal;
import csdk.gluiap.util.log.YLogger;
import csdk.gluiap.util.log.YLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * The Google In-App Billing implementation compatible with the {@link IInAppPurchaseImpl} interface.
 */
public class GoogleIAPImpl2 implements IInAppPurchaseImpl, PurchasesUpdatedListener {

    /**
     * Rebuilt by connect whenever it is missing or not ready; this object is registered as its
     * PurchasesUpdatedListener.
     */
    private BillingClient mBillingClient;
    /**
     * Assigned only when billing setup reports OK; the methods that use it depend on connect
     * having succeeded at least once.
     */
    private BillingApiController mProductController;
    private Activity mActivity;
    private IInAppPurchaseImpl.Listener mListener;
    private final YLogger mLog = YLoggerFactory.getLogger(getClass());
    /**
     * Shared with the product controller. create is given the number of callbacks that will call
     * release, and the caller then awaits and reads any error that was recorded.
     */
    private Signal mSignal;
    /**
     * Concurrent map handed to the product controller; getProduct reads it as a cache before it
     * queries the store.
     */
    private Map<String, InAppPurchaseProduct> mAvailableProducts;
    /**
     * Product IDs that are acknowledged instead of consumed; any ID not in this set counts as
     * consumable.
     */
    private final Set<String> mNonConsumableProducts;
    /**
     * Delay before a PENDING purchase is reported; a value of zero or less reports it at once.
     */
    private final long mPendingPurchaseTimeout;
    /**
     * Maps a product ID to the IDs in its subscription group, and is used to find an owned
     * subscription to replace.
     */
    private final Map<String, Set<String>> mSubscriptionGroups;
    /**
     * Purchase tokens that Play reported as acknowledged; only getPurchasedItems adds to this set.
     */
    private Set<String> mAcknowledgedPurchases;
    private String mObfuscatedUserID;
    private GluIAPEventHandler mEventHandler;
    /**
     * Product of the last billing flow that launched successfully. It is used when a purchase
     * update cannot be parsed or fails, and it is cleared after every update.
     */
    private String mCurrPurchasedProductId;
    /**
     * PENDING purchase waiting for its delayed report. It is cleared when reported, or when a
     * non-pending update for the same product arrives first.
     */
    private IInAppPurchaseImpl.PurchasedItem mPendingPurchaseItem;

    public GoogleIAPImpl2(Set<String> nonConsumableProducts, long pendingPurchaseTimeout,
            Map<String, Set<String>> subscriptionGroups) {
        // The collections are kept by reference and are not copied.
        mNonConsumableProducts = nonConsumableProducts;
        mPendingPurchaseTimeout = pendingPurchaseTimeout;
        mSubscriptionGroups = subscriptionGroups;
    }

    @Override
    public void init(Activity activity, IInAppPurchaseImpl.Listener listener) {
        mActivity = activity;
        mListener = listener;
        // Each init creates a fresh cache, acknowledgment set and signal, so connect and every
        // store call must come after init.
        mAvailableProducts = new ConcurrentHashMap<>();
        mAcknowledgedPurchases = new HashSet<>();
        mSignal = new Signal();
    }

    @Override
    public void destroy() {
        if (mBillingClient != null) {
            mBillingClient.endConnection();
        }
        mSignal.destroy();
    }

    @Override
    public void onGameSetListener() {
        // Not used
    }

    @Override
    public void setEventHandler(GluIAPEventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    @Override
    public void connect() {
        // A rebuild happens only when there is no client or the client is not ready, so connect
        // does nothing on a ready client.
        if (mBillingClient == null || !mBillingClient.isReady()) {
            // Log the Google Play Billing API version
            try {
                // Reads the library version by reflection; if that fails, only Unknown is logged.
                Object info = Class.forName("com.android.billingclient.BuildConfig")
                        .getField("VERSION_NAME").get(null);
                mLog.d("CONNECT", "V", info);
            } catch (Exception e) {
                mLog.d("CONNECT", "V", "Unknown");
            }

            // Recreate a client connection instance
            try {
                // The old client is ended before a new one replaces it; an exception here is only
                // logged.
                if (mBillingClient != null) {
                    mBillingClient.endConnection();
                }
            } catch (Exception e) {
                mLog.e("CONNECT", "Exception", e.getMessage());
            }
            // Pending purchases are enabled for one-time products, so onPurchasesUpdated can see
            // PENDING states, and this object receives every purchase update.
            mBillingClient = BillingClient.newBuilder(mActivity)
                    .enablePendingPurchases(
                            PendingPurchasesParams.newBuilder()
                                    .enableOneTimeProducts() // Configure BillingClient to work with Pending Purchases
                                    .build()
                    )
                    .setListener(this)
                    .build();

            // Connect to the Google Play Billing service
            try {
                // One release is expected: whichever of setup-finished or disconnected arrives
                // first.
                mSignal.create(1);
                mBillingClient.startConnection(new BillingClientStateListener() {

                    // Guards against a second release when Play also calls the disconnect callback
                    // after setup has finished.
                    private boolean isFinished = false;

                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        mLog.d("ON.BILLING.SETUP.FINISHED", "Result", BillingUtils.getBillingResult(billingResult));
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // The controller is built before the listener learns of the
                            // connection, and only on OK.
                            mProductController = createBillingController();
                            mListener.onConnected();
                        }
                        onFinished();
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        mLog.d("ON.BILLING.SERVICE.DISCONNECTED");
                        onFinished();
                    }

                    private void onFinished() {
                        if (!isFinished) {
                            mSignal.release(null);
                            isFinished = true;
                        }
                    }
                });
                // Waits on the signal until setup reports back; callers then check isReady to
                // learn whether it succeeded.
                mSignal.await();
            } catch (Throwable e) {
                // Any throwable, including one from the wait, is logged and swallowed; callers
                // check isReady afterwards.
                mLog.e("CONNECT", "Exception", e.getMessage());
            }
        }
    }

    @Override
    public void queryProducts(List<String> productIDs) {
        // On failure, queryStoreItemsImpl has already reported the error and returns null, so the
        // listener hears once in either case.
        List<InAppPurchaseProduct> product = queryStoreItemsImpl(productIDs);
        if (product != null) {
            mListener.onQueryProducts(product, null);
        }
    }

    @Override
    public void requestPurchase(InAppPurchaseProduct product, boolean isSubscription) throws Exception {
        mLog.d("REQUEST.PURCHASE.BEGIN");
        connect();
        // Because connect can leave the client not ready, the failure is sent to the listener
        // instead of being thrown.
        if (!mBillingClient.isReady()) {
            Exception e = Common.createError("StoreError", "SERVICE is not connected");
            mListener.onRequestPurchase(product.productId, null, e);
            return;
        }

        // Find an owned subscription in the same group as the requested product
        IInAppPurchaseImpl.PurchasedItems items = getPurchasedItems(new String[]{"subs"});
        // Owned subscriptions are fetched even for one-time products; getPurchasedSubscriptionId
        // throws their query error only when the product belongs to a subscription group.
        IInAppPurchaseImpl.PurchasedItem subscriptionId = getPurchasedSubscriptionId(product.productId, items);
        if (isSubscription) {
            Exception e = null;
            // A subscription needs the SUBSCRIPTIONS feature; replacing an owned subscription from
            // the same group also needs SUBSCRIPTIONS_UPDATE.
            if (mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() != BillingClient.BillingResponseCode.OK) {
                e = Common.createError("StoreError", "SUBSCRIPTIONS is not supported");
            } else if (subscriptionId != null && mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS_UPDATE).getResponseCode() != BillingClient.BillingResponseCode.OK) {
                e = Common.createError("StoreError", "SUBSCRIPTIONS_UPDATE is not supported");
            }
            if (e != null) {
                mListener.onRequestPurchase(product.productId, null, e);
                return;
            }
        }

        // Create and launch billing flow params
        BillingFlowParams.Builder flowParamsBuilder = mProductController.createBillingFlowParams(product);
        // The value stored by setUserID is attached only when one has been set.
        if (!Common.isNullOrEmpty(mObfuscatedUserID)) {
            flowParamsBuilder.setObfuscatedAccountId(mObfuscatedUserID);
        }
        // An owned subscription from the same group turns this flow into a replacement of that
        // purchase.
        if (subscriptionId != null) {
            BillingFlowParams.SubscriptionUpdateParams updateParams = mProductController.createSubscriptionUpdateParams(subscriptionId).build();
            flowParamsBuilder.setSubscriptionUpdateParams(updateParams);
        }
        BillingFlowParams billingFlowParams = flowParamsBuilder.build();
        BillingResult result = mBillingClient.launchBillingFlow(mActivity, billingFlowParams);
        // OK only means the flow launched; the outcome arrives later in onPurchasesUpdated, which
        // needs mCurrPurchasedProductId.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Exception e = Common.createError("StoreError", BillingUtils.getBillingResult(result));
            mListener.onRequestPurchase(product.productId, null, e);
        } else {
            mCurrPurchasedProductId = product.productId;
        }
    }

    @Override
    public void consumePurchase(String productId, String transactionId, Runnable successfulAck) {
        connect();
        if (!mBillingClient.isReady()) {
            return;
        }
        // getProduct may query the store for an uncached ID; if the product is still absent,
        // nothing is consumed and successfulAck never runs.
        InAppPurchaseProduct product = getProduct(productId);
        if (product == null) {
            mLog.d("CONSUME.PURCHASE", productId, "is not available");
            return;
        }
        // Example: an ID absent from mNonConsumableProducts that is not a subscription is
        // consumed; a listed ID, or any subscription, is acknowledged.
        if (isConsumable(productId) && !product.isSubscription()) {
            // [Consumable product: Consumes the item and makes it available for purchase again]
            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(transactionId)
                    .build();
            mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    mLog.d("CONSUME.ASYNC",
                            "Result", BillingUtils.getBillingResult(billingResult),
                            "TransactionId", transactionId);
                    // successfulAck runs only on OK; failures are only logged.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // Handle the result of consumption
                        successfulAck.run();
                    }
                }
            });
        } else {
            // [Non-Consumable or Subscription product: Acknowledge the purchase]
            if (mAcknowledgedPurchases.contains(transactionId)) {
                // Already acknowledged
                mLog.d("CONSUME.PURCHASE", "Skip", transactionId);
                successfulAck.run();
            } else {
                // Acknowledge the purchase
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(transactionId)
                                .build();
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams,
                        new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                mLog.d("ACKNOWLEDGE.PURCHASE",
                                        "Result", BillingUtils.getBillingResult(billingResult),
                                        "TransactionId", transactionId);
                                // An acknowledgment that succeeds here is not added to
                                // mAcknowledgedPurchases; that set is filled only by
                                // getPurchasedItems.
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    successfulAck.run();
                                }
                            }
                        });
            }
        }
    }

    @Override
    public void restorePurchases() throws Exception {
        // Both one-time and subscription purchases are gathered; a query error travels inside the
        // result, and the second listener argument is passed as null.
        IInAppPurchaseImpl.PurchasedItems purchases = getPurchasedItems(new String[]{"inapp", "subs"});
        mLog.d("RESTORE.PURCHASES.COMPLETE", "Count", purchases.items.size());
        mListener.onRestorePurchases(purchases, null);
    }

    @Override
    public InAppPurchaseProduct getProduct(String productId) {
        if (productId == null) {
            return null;
        }
        // A cached product is returned first. Otherwise a single-ID store query runs, whose
        // failure also reaches the listener through queryStoreItemsImpl, and the first returned
        // product is used.
        InAppPurchaseProduct product = mAvailableProducts.get(productId);
        if (product != null) {
            return product;
        }
        List<InAppPurchaseProduct> products = queryStoreItemsImpl(Collections.singletonList(productId));
        if (products == null || products.isEmpty()) {
            return null;
        }
        return products.get(0);
    }

    private BillingApiController createBillingController() {
        // The controller shares this object's signal and product cache.
        return new LegacySkuBillingApiController(mSignal, mAvailableProducts);
    }

    private IInAppPurchaseImpl.PurchasedItems getPurchasedItems(String[] skuTypes) throws Exception {
        IInAppPurchaseImpl.PurchasedItems result = new IInAppPurchaseImpl.PurchasedItems();
        connect();
        // When the service is unavailable, an error is returned inside the result instead of being
        // thrown.
        if (!mBillingClient.isReady()) {
            result.error = Common.createError("StoreError", "SERVICE is not connected");
            return result;
        }
        // One release is expected per product type, for example two for inapp and subs.
        mSignal.create(skuTypes.length);
        result.items = new ArrayList<>();
        for (final String type : skuTypes) {
            QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                    .setProductType(type)
                    .build();
            mBillingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                    mLog.d("GET.PURCHASED.ITEMS", type, BillingUtils.getBillingResult(billingResult));
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // A purchase that cannot be parsed is logged and skipped, and the rest of
                        // the query still counts.
                        for (Purchase purchase : purchases) {
                            IInAppPurchaseImpl.PurchasedItem item = new IInAppPurchaseImpl.PurchasedItem();
                            Exception e = getPurchasedItem(purchase, item);
                            if (e != null) {
                                mLog.d("GET.PURCHASED.ITEM", "Exception", e.getMessage(), "Purchase", purchase);
                                continue;
                            }
                            mLog.d("GET.PURCHASED.ITEMS",
                                    "ProductId", item.productId,
                                    "State", getPurchaseState(purchase),
                                    "IsAcknowledged", purchase.isAcknowledged());
                            // Acknowledged tokens are remembered, so consumePurchase and
                            // hasBeenConsumed can answer without another Play call.
                            if (item.jsonData.optBoolean("acknowledged")) {
                                mAcknowledgedPurchases.add(item.transactionId);
                            }
                            result.items.add(item);
                        }
                        mSignal.release(null);
                    } else {
                        // A failing type still releases, with its error, so the expected count is
                        // met; items from the other types are kept.
                        mSignal.release(Common.createError("StoreError", BillingUtils.getBillingResult(billingResult)));
                    }
                }
            });
        }
        mSignal.await();
        // Items from the types that succeeded are returned together with any recorded error.
        result.error = mSignal.getError();
        mLog.d("GET.PURCHASED.ITEMS", "Count", result.items.size());
        return result;
    }

    @Override
    public boolean verifyPurchase(String publicKey, String signedData, String signature) {
        return Security.verifyPurchase(publicKey, signedData, signature);
    }

    @Override
    public boolean isConsumable(String productID) {
        // Consumable is the default, so IDs that were never configured count as consumable.
        return !mNonConsumableProducts.contains(productID);
    }

    @Override
    public void setUserID(String userID) {
        mObfuscatedUserID = Common.md5(userID);
    }

    @Override
    public boolean hasBeenConsumed(String transactionID) {
        // True only for tokens that a purchase query reported as acknowledged.
        return mAcknowledgedPurchases.contains(transactionID);
    }

    private List<InAppPurchaseProduct> queryStoreItemsImpl(List<String> itemsIds) {
        List<InAppPurchaseProduct> products = new ArrayList<>();
        connect();
        Exception error;
        // The error comes from one of three sources: the service is not connected, the controller
        // left an error on the shared signal, or an exception was thrown.
        if (!mBillingClient.isReady()) {
            error = Common.createError("StoreError", "SERVICE is not connected");
        } else {
            try {
                products = mProductController.queryProductCatalog(mBillingClient, itemsIds);
                error = mSignal.getError();
            } catch (Throwable e) {
                // The products list stays the initial empty list here, so no prices are published.
                error = Common.createError("UnknownError", "" + e);
            }

            // Prices are published before the error check, so products returned together with a
            // signal error are still announced.
            if (mEventHandler != null) {
                for (InAppPurchaseProduct p : products) {
                    mEventHandler.publishProductPrice(p.productId, p.priceString);
                }
            }
        }
        // Any error replaces the result with null and notifies the listener, so callers only need
        // to check for null.
        if (error != null) {
            products = null;
            mListener.onQueryProducts(null, error);
        }
        return products;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult,
                                   List<Purchase> purchases) {
        mLog.d("ON.PURCHASES.UPDATED", "Result", BillingUtils.getBillingResult(billingResult));
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            for (Purchase purchase : purchases) {
                // Check the received purchase
                IInAppPurchaseImpl.PurchasedItem item = new IInAppPurchaseImpl.PurchasedItem();
                Exception e = getPurchasedItem(purchase, item);
                if (e != null) {
                    mLog.d("ON.PURCHASES.UPDATED", "Exception", e.getMessage(), "Purchase", purchase);
                    item = null;
                }

                // Get the product ID to make the callback
                String productId = item != null ? item.productId : mCurrPurchasedProductId;
                mLog.d("ON.PURCHASES.UPDATED",
                        "Purchase", productId + ": " + getPurchaseState(purchase));

                // Check the purchase state for PENDING purchases
                if (e == null && mPendingPurchaseTimeout > 0 && purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    mLog.d("ON.PURCHASES.UPDATED", "Purchase", productId, "Delay", mPendingPurchaseTimeout);
                    // [PENDING: Report the pending purchase after the timeout]
                    mPendingPurchaseItem = item;
                    Common.runOnUIThreadDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mPendingPurchaseItem != null) {
                                mListener.onRequestPurchase(mPendingPurchaseItem.productId, mPendingPurchaseItem, null);
                            }
                            mPendingPurchaseItem = null;
                        }
                    }, mPendingPurchaseTimeout);
                    // No delayed callback if a later update for the same product arrives before the timeout
                } else {
                    // A later non-pending update for the held product cancels its delayed report,
                    // so the listener hears of that purchase once.
                    if (mPendingPurchaseItem != null && productId.equals(mPendingPurchaseItem.productId)) {
                        // [Duplicate callback for PENDING and PURCHASED purchases]
                        mPendingPurchaseItem = null;
                    }
                    mListener.onRequestPurchase(productId, item, e);
                }
            }
        } else {
            // [FAILURE: Report the transaction error to the listener]
            Exception e = Common.createError("StoreError", BillingUtils.getBillingResult(billingResult));
            // Failures, including user cancellation, are reported against the product of the
            // launched flow, which is null if no flow is in progress.
            mListener.onRequestPurchase(mCurrPurchasedProductId, null, e);
        }
        // Cleared after every update, so a later update that did not come from requestPurchase
        // does not reuse the value.
        mCurrPurchasedProductId = null;
    }

    private Exception getPurchasedItem(Purchase purchase, IInAppPurchaseImpl.PurchasedItem item) {
        // Only the first product ID is used; an empty list becomes a ResponseError.
        List<String> ids = mProductController.getProductIds(purchase);
        if (ids.isEmpty()) {
            return Common.createError("ResponseError", null);
        }
        try {
            mLog.d("GET.PURCHASED.ITEM", "State", getPurchaseState(purchase), "Internal", getItemState(purchase));
            item.data = purchase.getOriginalJson();
            item.signature = purchase.getSignature();
            // The original JSON is parsed here, so malformed data comes back as a ResponseError
            // instead of being thrown.
            item.jsonData = new JSONObject(item.data);
            item.productId = ids.get(0);
            item.transactionId = purchase.getPurchaseToken();
            item.state = getItemState(purchase);
            return null;
        } catch (Throwable e) {
            return Common.createError("ResponseError", e.getMessage());
        }
    }

    private IInAppPurchaseImpl.PurchasedItem getPurchasedSubscriptionId(String inputProductId, IInAppPurchaseImpl.PurchasedItems purchasedItems) throws Exception {
        // Example: if the group for A is {A, B} and B is owned, B is returned as the subscription
        // to replace; for products outside any group, the query result is never examined.
        if (mSubscriptionGroups.containsKey(inputProductId)) {
            final Set<String> sameGroupProductIds = mSubscriptionGroups.get(inputProductId);
            if (purchasedItems.error != null) {
                throw purchasedItems.error;
            }
            for (IInAppPurchaseImpl.PurchasedItem purchasedItem : purchasedItems.items) {
                if (sameGroupProductIds.contains(purchasedItem.productId)) {
                    return purchasedItem;
                }
            }
        }
        return null;
    }

    /**
     * Gives the state string callers see: PURCHASED maps to null, PENDING to purchaseDeferred, and
     * any other state to purchaseFailed.
     */
    private String getItemState(Purchase purchase) {
        switch (purchase.getPurchaseState()) {
            case Purchase.PurchaseState.PURCHASED:
                return null;
            case Purchase.PurchaseState.PENDING:
                return "purchaseDeferred";
        }
        return "purchaseFailed";
    }

    /**
     * Readable state used only in log lines.
     */
    private String getPurchaseState(Purchase purchase) {
        switch (purchase.getPurchaseState()) {
            case Purchase.PurchaseState.PURCHASED:
                return "PURCHASED";
            case Purchase.PurchaseState.PENDING:
                return "PENDING";
            case Purchase.PurchaseState.UNSPECIFIED_STATE:
                return "UNSPECIFIED_STATE";
        }
        return "Unknown";
    }
}
