/*
 * Keeps a two-stage, SQLite-backed queue of in-app purchase receipts so that each one is
 * eventually sent for server-side validation. trackRevenue stores a receipt in the "unverified"
 * table under a fresh nonce. queryUnverifiedStoreItems then asks the billing client for the prices
 * of those products, and each priced row is moved into the "unvalidatedgvs" table and published
 * through the callback. A row leaves that second table only when handleEvent receives a matching
 * success or duplicate-receipt result from the event bus. All database reads and writes except the
 * deletion in handleEvent go through one single-thread executor, which also orders them after
 * table creation. onResume and setUserID retry both stages.
 */
package csdk.gluapptracking.revenue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;

import csdk.gluapptracking.IRevenueReportingImpl;
import csdk.gluapptracking.eventbus.GluEventBus;
import csdk.gluapptracking.eventbus.IAppTrackingInternalCallback;
import csdk.gluapptracking.util.Common;
import csdk.gluapptracking.util.ConfigUtil;
import csdk.gluapptracking.util.JsonUtil;
import csdk.gluapptracking.util.SqlHelper;
import csdk.gluapptracking.util.log.YLogger;
import csdk.gluapptracking.util.log.YLoggerFactory;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONException;

public class GoogleRevenueReportingImpl implements IRevenueReportingImpl {

    /**
     * Only events on this channel are acted on in handleEvent; events on any other channel are
     * ignored.
     */
    private static final String CHANNEL_SINGULAR_EVT = "#csdk.gluAppTracking.singular.evt";
    private static final String ID_HANDLER = "@csdk.gluAppTracking.singular.iapValidationStatus";

    /**
     * Rows that hold a receipt whose product price has not been fetched yet: nonce, product id,
     * raw receipt and extra JSON.
     */
    private static final String TABLE_IAP_UNVERIFIED_REPORT = "unverified";

    /**
     * Rows that already carry currency and price and are waiting for a validation result; they are
     * removed only in handleEvent.
     */
    private static final String TABLE_IAP_UNVALIDATED_REPORT = "unvalidatedgvs";

    /**
     * Short column names shared by both tables; row maps returned by mDB.query are read back with
     * these same keys.
     */
    private static final String COLUMN_PRODUCT_ID = "pI";
    private static final String COLUMN_PRODUCT_PRICE_CURRENCY = "pPC";
    private static final String COLUMN_PRODUCT_PRICE = "pP";
    private static final String COLUMN_RECEIPT = "r";
    private static final String COLUMN_EXTRA = "e";
    private static final String COLUMN_NONCE = "n";
    private YLogger mLog = YLoggerFactory.getLogger(getClass());
    private Activity mActivity;
    private GluEventBus mEventBus = null;
    /**
     * Subscription token returned by the event bus in handleIAPEvents and handed back to it in
     * destroy.
     */
    private Object mToken;
    /**
     * Stays null until init; while it is null, validateInAppPurchase returns early and rows remain
     * in the unvalidated table.
     */
    private IAppTrackingInternalCallback mCallback = null;
    /**
     * Single worker thread, so queued tasks run one at a time in submission order; the database
     * field is created by the first task.
     */
    private ScheduledExecutorService mBackgroundExecutor;
    private BillingClient mBillingClient;
    private SqlHelper mDB;
    private final String mIapReceiptEnvironment;
    private final String mIapValidationEndpoint;

    /**
     * The database is opened on the background thread. Later tasks on the same executor can rely
     * on mDB existing because they run after this one.
     */
    public GoogleRevenueReportingImpl(final Activity activity, final String iapReceiptEnvironment, final String iapValidationEndpoint) {
        mActivity = activity;
        mIapReceiptEnvironment = iapReceiptEnvironment;
        mIapValidationEndpoint = iapValidationEndpoint;
        mBackgroundExecutor = Executors.newSingleThreadScheduledExecutor();

        final Runnable backgroundRunnable = new Runnable() {
            @Override
            public void run() {
                mDB = new SqlHelper(activity.getApplicationContext());
                // Values passed to mDB.add must follow these column orders exactly, for example
                // nonce, productId, receipt, extra for the unverified table.
                mDB.createTable(TABLE_IAP_UNVERIFIED_REPORT, new String[]{COLUMN_NONCE, COLUMN_PRODUCT_ID, COLUMN_RECEIPT, COLUMN_EXTRA}, new String[]{"TEXT", "TEXT", "TEXT", "TEXT"});
                mDB.createTable(TABLE_IAP_UNVALIDATED_REPORT, new String[]{COLUMN_NONCE, COLUMN_PRODUCT_ID, COLUMN_RECEIPT, COLUMN_EXTRA, COLUMN_PRODUCT_PRICE_CURRENCY, COLUMN_PRODUCT_PRICE}, new String[]{"TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "DOUBLE"});

                // Debug builds dump both queues at startup so that receipts left over from earlier
                // runs are visible in the log.
                if (mLog.isDebugEnabled()) {
                    List<Map<String, Object>> unverified = mDB.query(TABLE_IAP_UNVERIFIED_REPORT, null);
                    for (int i = 0; i < unverified.size(); i++) {
                        mLog.d("UNVERIFIED PRODUCTS", null, null, "nonce", unverified.get(i).get(COLUMN_NONCE), "productId", unverified.get(i).get(COLUMN_PRODUCT_ID), "receipt", unverified.get(i).get(COLUMN_RECEIPT));
                    }
                    List<Map<String, Object>> unvalidatedgvs = mDB.query(TABLE_IAP_UNVALIDATED_REPORT, null);
                    for (int i = 0; i < unvalidatedgvs.size(); i++) {
                        mLog.d("UNVALIDATED PURCHASES", null, null, "nonce", unvalidatedgvs.get(i).get(COLUMN_NONCE), "productId", unvalidatedgvs.get(i).get(COLUMN_PRODUCT_ID), "receipt", unvalidatedgvs.get(i).get(COLUMN_RECEIPT), "currency", unvalidatedgvs.get(i).get(COLUMN_PRODUCT_PRICE_CURRENCY), "price", unvalidatedgvs.get(i).get(COLUMN_PRODUCT_PRICE));
                    }
                }
            }
        };
        try {
            mBackgroundExecutor.execute(backgroundRunnable);
        } catch (RejectedExecutionException e) {
            mLog.d("THREAD", "Exception", e.getMessage());
            // If the executor refuses the task, the tables are created on the calling thread
            // instead, so mDB is still initialised.
            backgroundRunnable.run();
        }
    }

    @Override
    public void init(final IAppTrackingInternalCallback callback) {
        mCallback = callback;
        connect();
    }

    @Override
    public void destroy() {
        if (mEventBus != null) {
            mEventBus.unsubscribe(mToken);
        }
        if (mBillingClient != null) {
            mBillingClient.endConnection();
        }
    }

    @Override
    public void onResume() {
        queryUnverifiedStoreItems();
        validateInAppPurchases();
    }

    @Override
    public void setUserID(final String id) {
        queryUnverifiedStoreItems();
        validateInAppPurchases();
    }

    @Override
    public void trackRevenue(final String productId, final String rawReceipt, final Map<String, Object> extra) {
        // A null extra is stored as the JSON text "{}", so the extra column never holds null from
        // this path.
        final String strExtra = extra == null ? "{}" : JsonUtil.toJson(extra);
        // The random nonce is the key that links the stored row to the validation result later
        // matched in handleEvent.
        final String nonce = Common.uuid();
        mLog.d("ADD", "TABLE", TABLE_IAP_UNVERIFIED_REPORT, "nonce", nonce, "productId", productId, "receipt", rawReceipt, "extra", strExtra);
        // Runs on the single-threaded executor, so it comes after the database task started in
        // the constructor.
        mBackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mDB.add(TABLE_IAP_UNVERIFIED_REPORT, new Object[]{nonce, productId, rawReceipt, strExtra});
            }
        });
        // Queued after the insert on the same executor, so the new row is already present when the
        // pricing query reads the table.
        queryUnverifiedStoreItems();
    }

    @Override
    public void handleIAPEvents(GluEventBus bus) {
        mLog.d("Register IAP event listener", null, null, null, null);
        mEventBus = bus;
        final List<String> channels = Arrays.asList(CHANNEL_SINGULAR_EVT);
        // The returned token is kept so that destroy can unsubscribe exactly this registration.
        mToken = mEventBus.subscribe(GluEventBus.GLOBAL_TOKEN, ID_HANDLER, channels, this);
    }

    @Override
    public void handleEvent(GluEventBus bus, Object object, String token, GluEventBus.Event event) {
        Map<String, Object> params = event.data;

        if (CHANNEL_SINGULAR_EVT.equals(event.channel)) {
            if (event.action.equals("inAppPurchaseValidated")) {
                final String nonce = ConfigUtil.getString(params, "nonce");
                final String errorCode = ConfigUtil.getString(params, "errorCode");
                final boolean receiptValid = ConfigUtil.getBoolean(params, "receiptValid");
                mLog.d("handleEvent", "V", "event = " + event.action + " nonce = " + nonce + " receiptValid = " + " errorCode = " + errorCode);
                // Because of short-circuit evaluation, errorCode is only compared when
                // receiptValid is false; any other error leaves the row in place so the next retry
                // republishes it.
                if (!Common.isNullOrEmpty(nonce) && (receiptValid || errorCode.equals("DUPLICATE_RECEIPT")))
                {
                    if (mDB.has(TABLE_IAP_UNVALIDATED_REPORT, nonce)) {
                        mLog.d("DELETE", "TABLE", TABLE_IAP_UNVALIDATED_REPORT, "nonce", nonce);
                        mDB.delete(TABLE_IAP_UNVALIDATED_REPORT, nonce);
                    }
                }
            } else {
                // Any action on this channel other than inAppPurchaseValidated throws, and the
                // exception propagates to the caller of handleEvent.
                throw new UnsupportedOperationException();
            }
        }
    }

    /**
     * Collects the distinct product ids of all unverified rows on the background thread and asks
     * the store for their prices. An empty or null table makes no store query.
     */
    private void queryUnverifiedStoreItems() {
        try {
            mBackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    final List<String> skuList = new ArrayList<>();
                    final List<Map<String, Object>> unverified = mDB.query(TABLE_IAP_UNVERIFIED_REPORT, null);
                    if (unverified != null && unverified.size() != 0) {
                        for (int i = 0; i < unverified.size(); i++) {
                            if (mBackgroundExecutor.isShutdown()) {
                                return;
                            }

                            final String productId = ConfigUtil.getString(unverified.get(i), COLUMN_PRODUCT_ID);
                            // Several purchases of one product are queried only once; for example,
                            // rows with ids a, b, a give the list [a, b].
                            if (!skuList.contains(productId)) {
                                skuList.add(productId);
                            }
                        }
                        queryStoreItems(skuList);
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            mLog.d("THREAD", "Exception", e.getMessage());
            return;
        }
    }

    /**
     * Runs on the executor thread. It needs a ready billing client, and when the client is not
     * ready it returns and leaves the rows in the unverified table for the next retry.
     */
    private void queryStoreItems(final List<String> productIdList) {
        connect();

        // startConnection finishes asynchronously, so right after connect() rebuilds the client
        // this check can fail; the rows then wait for a later call.
        if (!mBillingClient.isReady()) {
            mLog.e("QUERY.STORE.ITEMS", "V", "BILLING SERVICE is not connected");
            return;
        }

        try {
            // Every id is queried as a one-time INAPP product.
            final List<QueryProductDetailsParams.Product> products = new ArrayList<>();
            for (String productId : productIdList) {
                final QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build();
                products.add(product);
            }

            final QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(products).build();

            mLog.d("QUERY.STORE.ITEMS", "v", productIdList.toString());

            mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
                    final int responseCode = billingResult.getResponseCode();
                    // On any non-OK response nothing is moved, and the unverified rows stay for
                    // the next attempt.
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        final List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();
                        for (int i = 0; i < productDetailsList.size(); ++i) {
                            final ProductDetails item = productDetailsList.get(i);
                            final String productId = item.getProductId();
                            Double localizedPrice = null;
                            String localizedCurrencyCode = null;

                            // prices come in micros
                            if (item.getOneTimePurchaseOfferDetails() != null) {
                                final ProductDetails.OneTimePurchaseOfferDetails offer = item.getOneTimePurchaseOfferDetails();
                                // For example, 1990000 micros times 0.000001 gives a price of
                                // 1.99.
                                localizedPrice = offer.getPriceAmountMicros() * 0.000001;
                                localizedCurrencyCode = offer.getPriceCurrencyCode();
                            } else if (isSubscription(item)) {
                                final ProductDetails.SubscriptionOfferDetails offer = getSubscriptionOrdinaryOffer(item);
                                final ProductDetails.PricingPhase pricing = getSubscriptionOrdinaryOfferPricing(offer);
                                localizedPrice = pricing.getPriceAmountMicros() * 0.000001;
                                localizedCurrencyCode = pricing.getPriceCurrencyCode();
                            }
                            mLog.d("QUERY.STORE.ITEMS", "V", "onSkuDetailsResponse productId = " + productId + " currencyCode = " + localizedCurrencyCode + " price = " + localizedPrice);
                            // Copied into effectively final locals so the anonymous Runnable below
                            // can capture them.
                            final String currencyCode = localizedCurrencyCode;
                            final Double price = localizedPrice;
                            try {
                                // The store response arrives on a billing-library thread, so the
                                // database work is moved back onto the executor to keep it on one
                                // thread.
                                mBackgroundExecutor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mBackgroundExecutor.isShutdown()) {
                                            return;
                                        }

                                        final List<Map<String, Object>> unverified = mDB.query(TABLE_IAP_UNVERIFIED_REPORT, null);
                                        for (int i = 0; unverified != null && i < unverified.size(); i++) {
                                            // Each unverified row with this product id is moved,
                                            // so two purchases of the same product both receive
                                            // the same price.
                                            if (productId.equals(ConfigUtil.getString(unverified.get(i), COLUMN_PRODUCT_ID))) {
                                                final String nonce = ConfigUtil.getString(unverified.get(i), COLUMN_NONCE);
                                                final String receipt = ConfigUtil.getString(unverified.get(i), COLUMN_RECEIPT);
                                                final String strExtra = ConfigUtil.getString(unverified.get(i), COLUMN_EXTRA);

                                                mLog.d("ADD", "TABLE", TABLE_IAP_UNVALIDATED_REPORT, "nonce", nonce, "productId",
                                                        productId, "receipt", receipt, "extra", strExtra,
                                                        "localizedCurrencyCode", currencyCode, "localizedPrice", price);
                                                // The row is inserted into the unvalidated table
                                                // before it is deleted from the unverified one. A
                                                // crash between the two steps can leave it in both
                                                // tables, but never in neither.
                                                mDB.add(TABLE_IAP_UNVALIDATED_REPORT, new Object[]{nonce, productId, receipt, strExtra, currencyCode, price});

                                                mLog.d("DELETE", "TABLE", TABLE_IAP_UNVERIFIED_REPORT, "nonce", nonce, "productId", productId, "receipt", receipt, "extra", strExtra);
                                                mDB.delete(TABLE_IAP_UNVERIFIED_REPORT, nonce);

                                                // Validation is published straight away; if the
                                                // callback is not set yet, the row waits in the
                                                // unvalidated table for validateInAppPurchases.
                                                validateInAppPurchase(nonce, productId, receipt, strExtra, currencyCode, price);
                                            }
                                        }
                                    }
                                });
                            } catch (RejectedExecutionException e) {
                                mLog.d("THREAD", "Exception", e.getMessage());
                            }
                        }
                    } else {
                        mLog.e("QUERY.STORE.ITEMS", "V", "onSkuDetailsResponse ResponseCode = " + responseCode + "Message = " + billingResult.getDebugMessage());
                    }
                }
            });
        } catch (Throwable e) {
            mLog.e("QUERY.STORE.ITEMS", "Exception", e.getMessage());
        }
    }

    /**
     * Does nothing while an existing client is ready. Otherwise it closes any old client and
     * builds and starts a new one, and readiness is only reached later, asynchronously.
     */
    private void connect() {
        if (mBillingClient == null || !mBillingClient.isReady()) {
            try {
                // Reads the billing library version reflectively for the log; any failure just
                // logs "Unknown".
                final Class<?> buildConfig = Class.forName("com.android.billingclient.BuildConfig");
                final Field field = buildConfig.getField("VERSION_NAME");
                mLog.d("CONNECT", "V", null, field.get(null));
            } catch (final Exception e) {
                mLog.d("CONNECT", "V", "Unknown");
            }
            try {
                // The stale client is ended before it is replaced, so two connections are never
                // left open at once.
                if (mBillingClient != null) {
                    mBillingClient.endConnection();
                }
            } catch (Exception e) {
                mLog.e("CONNECT", "Exception", e.getMessage());
            }

            // Pending purchases are enabled for one-time products. Purchase updates are not
            // handled here because receipts arrive through trackRevenue.
            mBillingClient = BillingClient.newBuilder(mActivity)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, final List<Purchase> purchases) {}
                })
                .build();

            try {
                // Both callbacks only log; no retry happens on disconnect, and the next connect()
                // call rebuilds the client.
                mBillingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        mLog.d("ON.BILLING.SETUP.FINISHED", "Result", getBillingResult(billingResult));
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        mLog.d("ON.BILLING.SERVICE.DISCONNECTED", null, null);
                    }
                });
            } catch (Throwable e) {
                mLog.e("CONNECT", "Exception", e.getMessage());
            }
        }
    }

    /**
     * True only for a SUBS product with at least one subscription offer, so the offer lookup has
     * something to search.
     */
    private boolean isSubscription(ProductDetails product) {
        return BillingClient.ProductType.SUBS.equals(product.getProductType())
                && product.getSubscriptionOfferDetails() != null
                && !product.getSubscriptionOfferDetails().isEmpty();
    }

    /**
     * Returns the first offer that contains an infinitely recurring pricing phase, or null when no
     * offer has one.
     */
    private ProductDetails.SubscriptionOfferDetails getSubscriptionOrdinaryOffer(ProductDetails product) {
        if (product.getSubscriptionOfferDetails() != null) {
            for (ProductDetails.SubscriptionOfferDetails offerDetails : product.getSubscriptionOfferDetails()) {
                if (getSubscriptionOrdinaryOfferPricing(offerDetails) != null) {
                    return offerDetails;
                }
            }
        }
        return null;
    }

    /**
     * Uses the infinitely recurring phase as the ordinary, ongoing price.
     */
    private ProductDetails.PricingPhase getSubscriptionOrdinaryOfferPricing(ProductDetails.SubscriptionOfferDetails offer) {
        return getSubscriptionPricingForRecurrenceMode(offer, ProductDetails.RecurrenceMode.INFINITE_RECURRING);
    }

    /**
     * @param rMode is one of ProductDetails.RecurrenceMode.INFINITE_RECURRING, .FINITE_RECURRING
     */
    private ProductDetails.PricingPhase getSubscriptionPricingForRecurrenceMode(
            ProductDetails.SubscriptionOfferDetails offer, int rMode) {
        // Returns null when no phase matches, for example when an offer has only finite-recurring
        // phases.
        for (ProductDetails.PricingPhase pricingPhase : offer.getPricingPhases().getPricingPhaseList()) {
            if (pricingPhase.getRecurrenceMode() == rMode) {
                // the first phase with the requested recurrence mode wins
                return pricingPhase;
            }
        }

        return null;
    }

    /**
     * Republishes every row still in the unvalidated table. Rows are not removed here, so a row is
     * sent again on each call until handleEvent deletes it.
     */
    private void validateInAppPurchases() {
        try {
            mBackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    final List<Map<String, Object>> list = mDB.query(TABLE_IAP_UNVALIDATED_REPORT, null);
                    if (list != null) {
                        for (int i = 0; i < list.size(); i++) {
                            // Stops the loop if the executor has been shut down, leaving the
                            // remaining rows for a later run.
                            if (mBackgroundExecutor.isShutdown()) {
                                break;
                            }
                            final String nonce = ConfigUtil.getString(list.get(i), COLUMN_NONCE);
                            final String productId = ConfigUtil.getString(list.get(i), COLUMN_PRODUCT_ID);
                            final String receipt = ConfigUtil.getString(list.get(i), COLUMN_RECEIPT);
                            final String extra = ConfigUtil.getString(list.get(i), COLUMN_EXTRA);
                            final String currencyCode = ConfigUtil.getString(list.get(i), COLUMN_PRODUCT_PRICE_CURRENCY);
                            final Double price = ConfigUtil.getDouble(list.get(i), COLUMN_PRODUCT_PRICE);

                            validateInAppPurchase(nonce, productId, receipt, extra, currencyCode, price);
                        }
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            mLog.d("THREAD", "Exception", e.getMessage());
        }
    }

    /**
     * Builds the validation request from a stored row and publishes it through the callback. On
     * every early return the row stays queued in the unvalidated table.
     */
    private void validateInAppPurchase(String nonce, String productId, String receipt, String extra, String currencyCode, Double price) {
        if (mCallback == null) {
            return;
        }

        try {
            // A receipt without a purchaseToken key is still sent, with an empty token.
            String purchaseToken = "";

            final Map<String, Object> originalReceipt = JsonUtil.parseJsonObject(receipt);
            if (originalReceipt.containsKey("purchaseToken")) {
                purchaseToken = originalReceipt.get("purchaseToken").toString();
            }

            // A receipt without packageName is never published; it stays in the table and is
            // skipped again on every retry.
            if (!originalReceipt.containsKey("packageName")) {
                mLog.d("VALIDATE.INAPP.PURCHASE", "Error", "missing purchaseToken, original receipt: " + receipt);
                return;
            }
            final String packageName = originalReceipt.get("packageName").toString();

            final Map<String, Object> request = Common.createMap();
            request.put("nonce", nonce);
            request.put("productId", productId);
            request.put("localizedPrice", price);
            request.put("localizedCurrencyCode", currencyCode);
            request.put("purchaseToken", purchaseToken);
            request.put("packageName", packageName);
            request.put("receiptEnvironment", mIapReceiptEnvironment);
            // The endpoint is combined with a fixed path: an endpoint E becomes E followed by
            // "/v2/receipt/store-receipt/googleplay".
            request.put("baseUrl", mIapValidationEndpoint + "/v2/receipt/store-receipt/googleplay");
            request.put("autoConsume", true);
            request.put("enableReporting", true);
            request.put("extra", extra);
            request.put("store", "google");

            mLog.d("VALIDATE.INAPP.PURCHASE", "V", "nonce = " + nonce + " productId = " + productId + " purchaseToken = " + purchaseToken);
            mCallback.publishValidateInAppPurchase(request);

        } catch (JSONException e) {
            // A receipt that is not valid JSON is logged and skipped, and it remains in the table.
            mLog.d("VALIDATE.INAPP.PURCHASE", "Exception", e.getMessage());
            return;
        }
    }

    /**
     * Turns a response code into a log label; for example, OK becomes
     * "BILLING_RESPONSE_RESULT_OK".
     */
    private String getBillingResult(BillingResult billingResult) {
        String responseString = "";
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                responseString = "BILLING_UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                responseString = "DEVELOPER_ERROR";
                break;
            case BillingClient.BillingResponseCode.ERROR:
                responseString = "ERROR";
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                responseString = "FEATURE_NOT_SUPPORTED";
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                responseString = "ITEM_ALREADY_OWNED";
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                responseString = "ITEM_NOT_OWNED";
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                responseString = "ITEM_UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.OK:
                responseString = "OK";
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                responseString = "SERVICE_DISCONNECTED";
                break;
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                responseString = "SERVICE_TIMEOUT";
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                responseString = "SERVICE_UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                responseString = "USER_CANCELED";
                break;
            // Any code not listed above yields "BILLING_RESPONSE_RESULT_Unknown".
            default:
                responseString = "Unknown";
                break;
        }

        return "BILLING_RESPONSE_RESULT_" + responseString;
    }
}
