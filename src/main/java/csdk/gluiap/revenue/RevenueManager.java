/*
 * Stores purchases in a local database table and reports each one as a revenue event through a
 * weakly held event handler. The constructor reads the config and creates the tables on the thread
 * pool. report adds a row and calls doReporting, which walks the rows on the pool and either uses
 * local product data or first asks a validation server (gvs for one-time purchases, gss for
 * subscriptions), then optionally converts the price to USD through gcc. A row moves from REV to
 * REVREPORTED once it is published or judged not reportable, and REVREPORTED is checked first so a
 * transaction is not published twice.
 */
package csdk.gluiap.revenue;

import android.content.Context;

import csdk.gluiap.IInAppPurchaseImpl;
import csdk.gluiap.InAppPurchaseProduct;
import csdk.gluiap.eventbus.GluIAPEventHandler;
import csdk.gluiap.network.NetworkResponse;
import csdk.gluiap.network.NetworkUtils;
import csdk.gluiap.util.Common;
import csdk.gluiap.util.ConfigUtil;
import csdk.gluiap.util.JsonUtil;
import csdk.gluiap.util.SqlHelper;
import csdk.gluiap.util.log.YLogger;
import csdk.gluiap.util.log.YLoggerFactory;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;

public class RevenueManager {

    /**
     * Pending purchases, one row per transaction; the short column names below are the keys of the
     * maps returned by mDB queries.
     */
    private static final String TABLE_REV = "REV";
    private static final String COLUMN_TRANSACTION_ID = "t";
    private static final String COLUMN_PRODUCT_ID = "p";
    private static final String COLUMN_EXTRA = "e";
    private static final String COLUMN_USD_PRICE = "uP";
    private static final String COLUMN_IS_SUB = "iS";
    private static final String COLUMN_IS_FREE_TRIAL = "iF";
    private static final String COLUMN_USER_ID = "u";

    /**
     * Transaction IDs already finished; a pending row whose ID is found here is dropped without
     * publishing again.
     */
    private static final String TABLE_REV_REPORTED = "REVREPORTED";

    private final YLogger mLog = YLoggerFactory.getLogger(this.getClass());
    private SqlHelper mDB;
    /**
     * Held weakly, so once it is collected, product lookups give null and rows stay pending rather
     * than being published.
     */
    private WeakReference<IInAppPurchaseImpl> mIapImpl;
    private ScheduledExecutorService mThreadPool;
    private String mAppID;
    private boolean mDisableQueryRevenue;
    private boolean mDisableQueryUsdPrice;
    private String mGvsEndpoint;
    private String mGssEndpoint;
    private String mGccEndpoint;
    private int mTimeout;
    private String mStore;
    private WeakReference<GluIAPEventHandler> mEventHandler;

    public RevenueManager(final Context ctx, final Map<String, Object> config, final IInAppPurchaseImpl iapImpl,
                          String store, ScheduledExecutorService threadPool) {
        mThreadPool = threadPool;
        mIapImpl = new WeakReference<>(iapImpl);
        mAppID = ConfigUtil.getString(config, "csdk.gluIAP.iapValidation.applicationId", ctx.getPackageName());
        mDisableQueryRevenue = ConfigUtil.getBoolean(config, "csdk.gluIAP.disabled.queryRevenue", false);
        mDisableQueryUsdPrice = ConfigUtil.getBoolean(config, "csdk.gluIAP.disabled.currencyConversion", true);
        mGvsEndpoint = ConfigUtil.getString(config, "csdk.gluIAP.iapValidation.endpoint");
        mGssEndpoint = ConfigUtil.getString(config, "csdk.gluIAP.iapValidation.subscriptionEndpoint");
        mGccEndpoint = ConfigUtil.getString(config, "csdk.gluIAP.endpoint.currencyConversion", "https://prod.gcc.gluops.com");
        // The configured value is in seconds, capped at 60 and turned into milliseconds, e.g. 10
        // gives 10000 and 120 gives 60000.
        mTimeout = (int) Math.min(60, ConfigUtil.getLong(config, "csdk.gluIAP.iapValidation.timeout", 10)) * 1000;
        // Null, empty or "google" become "googleplay"; other values such as "amazon" are kept, and
        // isServerSupport and the URLs depend on this value.
        mStore = Common.isNullOrEmpty(store) || store.equals("google") ? "googleplay" : store;

        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Initialize database.
                mDB = new SqlHelper(ctx);
                mDB.createTable(TABLE_REV, new String[]{
                                COLUMN_TRANSACTION_ID,
                                COLUMN_PRODUCT_ID,
                                COLUMN_USER_ID,
                                COLUMN_EXTRA,
                                COLUMN_USD_PRICE,
                                COLUMN_IS_SUB,
                                COLUMN_IS_FREE_TRIAL},
                        new String[]{"TEXT", "TEXT", "TEXT", "TEXT", "DOUBLE", "BOOLEAN", "BOOLEAN"});
                mDB.createTable(TABLE_REV_REPORTED, new String[]{
                        COLUMN_TRANSACTION_ID}, new String[]{"TEXT"});

                // In debug builds, logs every row still pending from earlier sessions.
                if (mLog.isDebugEnabled()) {
                    List<Map<String, Object>> revList = mDB.query(TABLE_REV, null);
                    for (int i = 0; i < revList.size(); ++i) {
                        mLog.d("UNREPORTED",
                                "transactionID", revList.get(i).get(COLUMN_TRANSACTION_ID),
                                "isSub", revList.get(i).get(COLUMN_IS_SUB));
                    }
                }
            }
        };

        // If the pool rejects the task, it runs inline so that mDB is still created before the
        // constructor returns.
        try {
            mThreadPool.execute(task);
        } catch (RejectedExecutionException e) {
            mLog.d("THREAD", "Exception", e.getMessage());
            task.run();
        }
    }

    public void destroy() {
    }

    public void setEventHandler(GluIAPEventHandler eventHandler) {
        // Held weakly; if it is collected, publishRevenueEvent returns false and the row is
        // retried on a later doReporting.
        mEventHandler = new WeakReference<>(eventHandler);
    }

    /**
     * Once products are loaded, getProduct can find them, so rows that failed earlier because the
     * product was unknown get another try here.
     */
    public void onQueryProducts() {
        doReporting();
    }

    /**
     * Fills extra with the prices and flags and passes the event to the handler. It returns true
     * only when the handler received it, and callers mark the row done only then. extra is changed
     * even when it later returns false.
     */
    private boolean publishRevenueEvent(String productID, double usdPrice, Map<String, Object> extra,
                                        boolean isFreeTrial, boolean isInIntroPeriod,
                                        boolean isTestPurchase, String revenueId) {

        if (Common.isNullOrEmpty(productID)) {
            return false;
        }

        // Check if the product is valid.
        InAppPurchaseProduct p = mIapImpl != null && mIapImpl.get() != null ?
                mIapImpl.get().getProduct(productID) : null;

        if (p == null) {
            return false;
        }

        extra.put("amt", p.price);
        extra.put("catalog_amt", p.price);
        // The introductory price replaces amt only when the product has intro cycles and the
        // purchase is in the intro period; catalog_amt always keeps the regular price.
        if (p.subscription != null && p.subscription.introductoryPriceCycles > 0) {
            if (isInIntroPeriod) {
                extra.put("amt", p.subscription.introductoryPrice);
            }
        }

        // A free trial reports zero USD and drops amt, but catalog_amt stays.
        if (isFreeTrial) {
            extra.put("ft", 1);
            extra.remove("amt");
            usdPrice = 0;
        }

        if (isTestPurchase) {
            extra.put("testPurchase", 1);
        }

        // Values already in extra win; the defaults fill only missing keys.
        if (!extra.containsKey("originated_from")) {
            extra.put("originated_from", 1);
        }

        if (!extra.containsKey("receipt_id")) {
            extra.put("receipt_id", revenueId);
        }

        if (mEventHandler == null || mEventHandler.get() == null) {
            return false;
        }

        mEventHandler.get().trackRevenue(productID, usdPrice, p.currencyCode, p.price, extra);
        mLog.d("PUBLISH", "productID", productID, "v", usdPrice, "currencyCode",
                p.currencyCode, "price", p.price, "extra", extra);
        return true;
    }

    /**
     * Saves the purchase and starts a reporting pass. An empty transactionID is ignored because it
     * is the row key for delete, has and REVREPORTED. A null extra is stored as "{}" so the
     * reporting pass can always parse it.
     */
    public void report(String transactionID, String productID, double usdPrice, Map<String, Object> extra, boolean isSub, boolean isFreeTrial, String userID) {

        mLog.d("ADD", "transactionID", transactionID,
                "productID", productID, "userID", userID,
                "usdPrice", usdPrice, "isSub", isSub, "isFreeTrial", isFreeTrial);

        if (Common.isNullOrEmpty(transactionID)) {
            return;
        }

        String extraJson = extra == null ? "{}" : JsonUtil.toJson(extra);
        mDB.add(TABLE_REV, transactionID, productID, userID, extraJson, usdPrice, isSub, isFreeTrial);

        doReporting();
    }

    /**
     * Runs a reporting pass on the pool over the rows returned by queryIfHasNew; each row is
     * handled on its own, and a failed row stays for a later pass.
     */
    private void doReporting() {
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                final List<Map<String, Object>> revList = mDB.queryIfHasNew(TABLE_REV, null);
                // The pass stops early once the pool is shut down; mDisableQueryRevenue chooses
                // between local data and server validation.
                for (int i = 0; revList != null && i < revList.size() && !mThreadPool.isShutdown(); ++i) {
                    if (mDisableQueryRevenue) {
                        reportWithLocalInfo(revList.get(i));
                    } else {
                        reportWithServerInfo(revList.get(i));
                    }
                }
            }
        };

        // Unlike in the constructor, a rejected task is not run inline, and the rows wait for the
        // next report or onQueryProducts.
        try {
            mThreadPool.execute(task);
        } catch (RejectedExecutionException e) {
            mLog.d("THREAD", "Exception", e.getMessage());
        }
    }

    /**
     * Delete first, then record the ID, so a later report with the same transactionID is skipped
     * at the REVREPORTED check.
     */
    private void onCompleteReport(String transactionID) {
        mDB.delete(TABLE_REV, transactionID);
        mDB.add(TABLE_REV_REPORTED, transactionID);
    }

    private void reportWithLocalInfo(Map<String, Object> revenue) {
        try {
            String transactionID = ConfigUtil.getString(revenue, COLUMN_TRANSACTION_ID);
            String productID = ConfigUtil.getString(revenue, COLUMN_PRODUCT_ID);
            Map<String, Object> extra = JsonUtil.parseJsonObject(ConfigUtil.getString(revenue, COLUMN_EXTRA));
            double usdPrice = ConfigUtil.getDouble(revenue, COLUMN_USD_PRICE);
            // The flag counts as true only when the stored value comes back as the Long 1.
            boolean isFreeTrial = Long.valueOf(1).equals(revenue.get(COLUMN_IS_FREE_TRIAL));

            if (mDB.has(TABLE_REV_REPORTED, transactionID)) {
                onCompleteReport(transactionID);
                return;
            }

            // The intro-period flag comes from the extra given to report, not from a server.
            boolean isInIntroPeriod = Boolean.TRUE.equals(extra.get("isUserEligibleForIntroductoryPrice"));

            mLog.d("REPORT", "transactionID", transactionID,
                    "productID", productID,
                    "isUserEligibleForIntroductoryPrice", isInIntroPeriod,
                    "isFreeTrial", isFreeTrial,
                    "usdPrice", usdPrice);

            // Null means the product is unknown or the conversion failed; the row is then left for
            // a later pass.
            Double queriedPrice = queryUsdPrice(productID, isInIntroPeriod, usdPrice);
            if (queriedPrice != null) {
                if (publishRevenueEvent(productID, queriedPrice, extra, isFreeTrial, isInIntroPeriod, false, transactionID)) {
                    onCompleteReport(transactionID);
                }
            }
        } catch (Exception e) {
            // Any parse or lookup failure is only logged, so the row stays pending and will be
            // tried again.
            mLog.d("REPORT", "Exception", e.getMessage());
        }
    }

    private void reportWithServerInfo(Map<String, Object> revenue) {
        try {
            String transactionID = ConfigUtil.getString(revenue, COLUMN_TRANSACTION_ID);
            String userID = ConfigUtil.getString(revenue, COLUMN_USER_ID);
            Map<String, Object> extra = JsonUtil.parseJsonObject(ConfigUtil.getString(revenue, COLUMN_EXTRA));
            double localUsdPrice = ConfigUtil.getDouble(revenue, COLUMN_USD_PRICE);
            boolean isSub = Long.valueOf(1).equals(revenue.get(COLUMN_IS_SUB));

            // Stores or configs that the servers can't handle fall back to the local path, which
            // applies its own REVREPORTED check.
            if (!isServerSupport(isSub)) {
                reportWithLocalInfo(revenue);
                return;
            }

            String productID = null;
            boolean isTestPurchase = false;
            boolean isInIntroPeriod = false;
            boolean isFreeTrial = false;

            if (mDB.has(TABLE_REV_REPORTED, transactionID)) {
                onCompleteReport(transactionID);
                return;
            }

            mLog.d("REPORT", "transactionID", transactionID,
                    "userID", userID,
                    "isSub", isSub,
                    "usdPrice", localUsdPrice);

            // Null covers missing config, a missing userID for subscriptions, network errors and
            // non-200 replies; in all of these the row stays pending.
            Map<String, Object> receipt = queryTransaction(transactionID, isSub, userID);

            if (receipt == null) {
                return;
            }

            // For subscriptions, productID and the flags come from the "renewal" object. If it is
            // absent, productID stays null and publishRevenueEvent returns false, so the row is
            // kept.
            if (isSub) {
                Map<String, Object> renewal = ConfigUtil.getMap(receipt, "renewal");
                if (renewal != null) {
                    // A renewal that failed or belongs to another user is marked done without
                    // publishing, so it is not queried again.
                    if (!isRenewalValid(renewal, userID)) {
                        onCompleteReport(transactionID);
                        return;
                    }

                    isTestPurchase = ConfigUtil.getBoolean(renewal, "isTestPurchase");
                    productID = ConfigUtil.getString(renewal, "productId");
                    isFreeTrial = ConfigUtil.getBoolean(renewal, "isFreeTrial");
                    isInIntroPeriod = ConfigUtil.getBoolean(renewal, "isInIntroPeriod");
                }
            } else {
                if (ConfigUtil.getBoolean(receipt, "success")) {
                    List<Object> iapReceipts = ConfigUtil.getList(receipt, "iapReceipts");
                    // Exactly one receipt is needed; with zero or several, productID stays null
                    // and nothing is published.
                    if (iapReceipts != null && iapReceipts.size() == 1) {
                        Map<String, Object> iapReceipt = (Map<String, Object>) iapReceipts.get(0);
                        isTestPurchase = ConfigUtil.getBoolean(iapReceipt, "isTestPurchase");
                        productID = ConfigUtil.getString(iapReceipt, "productId");
                    }
                }
            }

            // Server errors leave the row pending, except this one exact error and description,
            // which is marked done so it is not retried without end.
            String errorCode = ConfigUtil.getString(receipt, "errorCode");
            if (!Common.isNullOrEmpty(errorCode)) {
                String errorDescription = ConfigUtil.getString(receipt, "errorDescription");
                mLog.d("REPORT", "transactionID", transactionID,
                        "errorCode", errorCode, "errorDescription", errorDescription);

                if (errorCode.equals("UNKNOWN_ERROR") && errorDescription.equals("Exception while getting renewals for a renewalId - java.lang.NullPointerException")) {
                    onCompleteReport(transactionID);
                }
                return;
            }

            if (isSub) {
                mLog.d("REPORT", "transactionID", transactionID,
                        "productID", productID,
                        "isTestPurchase", isTestPurchase,
                        "isInIntroPeriod", isInIntroPeriod,
                        "isFreeTrial", isFreeTrial);
            } else {
                mLog.d("REPORT", "transactionID", transactionID,
                        "productID", productID,
                        "isTestPurchase", isTestPurchase);
            }

            // localUsdPrice is returned only when conversion is disabled; otherwise the price
            // comes from the product catalog.
            Double usdPrice = queryUsdPrice(productID, isInIntroPeriod, localUsdPrice);
            if (usdPrice != null) {
                if (publishRevenueEvent(productID, usdPrice, extra, isFreeTrial, isInIntroPeriod, isTestPurchase, transactionID)) {
                    onCompleteReport(transactionID);
                }
            }
        } catch (Exception e) {
            mLog.d("REPORT", "Exception", e.getMessage());
        }
    }

    /**
     * Returns the parsed JSON reply, or null on missing config, a failed request or a status other
     * than 200. Both URLs are built, but only the one matching isSub is requested, e.g.
     * "<gvs>/gvs/v2/receipt/googleplay/ids/<transactionID>".
     */
    private Map<String, Object> queryTransaction(String transactionID, boolean isSub, String userId) {

        if (isSub) {
            if (Common.isNullOrEmpty(mGssEndpoint) || Common.isNullOrEmpty(mAppID)) {
                mLog.d("QUERY.TRANSACTION", "Exception",
                        "iapValidation.subscriptionEndpoint and " +
                                "iapValidation.applicationId can't be null.");
                return null;
            } else if (Common.isNullOrEmpty(userId)) {
                mLog.d("QUERY.TRANSACTION", "Exception",
                        "userID can't be null or empty.");
                return null;
            }
        } else {
            if (Common.isNullOrEmpty(mGvsEndpoint)) {
                mLog.d("QUERY.TRANSACTION", "Exception", "iapValidation.endpoint can't be null.");
                return null;
            }
        }

        String gvsURL = String.format("%s/gvs/v2/receipt/%s/ids/%s", mGvsEndpoint, mStore, transactionID);
        String gssURL = String.format("%s/v2/subscription/renewal/game/%s/store/%s/user/%s/renewalId/%s", mGssEndpoint, mAppID, mStore, userId, transactionID);
        try {
            NetworkResponse result = NetworkUtils.sendRequest("GET",
                    new URL(isSub ? gssURL : gvsURL), null, null, mTimeout);
            if (result.throwable == null) {
                if (result.code == 200) {
                    return JsonUtil.parseJsonObject(new String(result.body));
                } else {
                    mLog.d("QUERY.TRANSACTION", "statusCode", result.code);
                }
            } else {
                mLog.d("QUERY.TRANSACTION", "Exception", result.throwable.getMessage());
            }
        } catch (Exception e) {
            mLog.d("QUERY.TRANSACTION", "Exception", e.getMessage());
        }
        return null;
    }

    /**
     * Returns the USD amount to report, or null on failure. With conversion disabled, the given
     * price comes back unchanged, even for an unknown product. Otherwise the product's catalog or
     * intro price is used: it is returned as is when the currency is USD, or else converted by gcc
     * and rounded to cents.
     */
    private Double queryUsdPrice(String productID, boolean isInIntroPeriod, double price) {

        if (mDisableQueryUsdPrice) {
            return price;
        }

        Double usdPrice = null;
        InAppPurchaseProduct p = mIapImpl != null && mIapImpl.get() != null ?
                mIapImpl.get().getProduct(productID) : null;

        if (p != null) {
            String locale = p.currencyCode;
            // The caller's price is replaced by the catalog price, so a stored local price never
            // reaches the conversion.
            price = p.price;

            if (p.subscription != null && p.subscription.introductoryPriceCycles > 0) {
                if (isInIntroPeriod) {
                    price = p.subscription.introductoryPrice;
                }
            }

            // A currency code of "USD" needs no conversion, so the catalog or intro price is
            // returned directly.
            if ("USD".equals(locale)) {
                mLog.d("QUERY.PRICE", "Locale", locale, "Price", price);
                usdPrice = price;
            } else {
                // The amount is a query parameter, so it is formatted with a fixed '.' decimal separator.
                String gccURL = String.format(Locale.US, "%s/gcc/v2/currency?foreignCurrencyCode=%s&foreignCurrencyAmount=%f",
                        mGccEndpoint, locale, price);
                mLog.d("QUERY.PRICE", "Url", gccURL);
                try {
                    NetworkResponse result = NetworkUtils.sendRequest("GET", new URL(gccURL), null, null, mTimeout);
                    if (result.throwable == null) {
                        if (result.code == 200) {
                            Map<String, Object> obj = JsonUtil.parseJsonObject(new String(result.body));
                            // An HTTP 200 reply can still carry errorMessage; only when it is
                            // empty is localCurrencyAmount used.
                            String errorMessage = ConfigUtil.getString(obj, "errorMessage");
                            if (Common.isNullOrEmpty(errorMessage)) {
                                locale = ConfigUtil.getString(obj, "localCurrencyCode");
                                price = ConfigUtil.getDouble(obj, "localCurrencyAmount");
                                price = truncatePrice(price);
                                mLog.d("QUERY.PRICE", "Locale", locale, "Price", price);
                                usdPrice = price;
                            } else {
                                mLog.d("QUERY.PRICE", "Error", errorMessage);
                            }
                        } else {
                            mLog.d("QUERY.PRICE", "statusCode", result.code);
                        }
                    } else {
                        mLog.d("QUERY.PRICE", "Exception", result.throwable.getMessage());
                    }
                } catch (Exception e) {
                    mLog.d("QUERY.PRICE", "Exception", e.getMessage());
                }
            }
        } else {
            mLog.d("QUERY.PRICE", "Invalid productId", productID);
            return null;
        }

        return usdPrice;
    }

    /**
     * Subscriptions are checked only on googleplay, with both gss endpoint and app ID set;
     * one-time purchases on googleplay or amazon need the gvs endpoint.
     */
    private boolean isServerSupport(boolean isSub) {
        if (isSub) {
            return mStore.equals("googleplay") && !Common.isNullOrEmpty(mGssEndpoint) && !Common.isNullOrEmpty(mAppID);
        } else {
            return (mStore.equals("googleplay") || mStore.equals("amazon")) && !Common.isNullOrEmpty(mGvsEndpoint);
        }
    }

    /**
     * Rounds to the nearest cent rather than cutting off, e.g. 2.678 becomes 267.8, rounds to 268
     * and returns 2.68.
     */
    private double truncatePrice(double price) {
        return Math.round(price * 100) / 100d;
    }

    /**
     * A missing renewalStatus or userId counts as valid; only a status other than "SUCCESS" or a
     * different user makes the renewal invalid.
     */
    private boolean isRenewalValid(Map<String, Object> renewal, String userID) {
        final String renewalStatus = ConfigUtil.getString(renewal, "renewalStatus");
        if (!Common.isNullOrEmpty(renewalStatus) && !renewalStatus.equals("SUCCESS")) {
            return false;
        }

        final String renewalUserID = ConfigUtil.getString(renewal, "userId");
        return Common.isNullOrEmpty(renewalUserID) || renewalUserID.equals(userID);
    }
}
