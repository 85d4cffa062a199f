/*
 * Coordinates in-app purchases for a game across store backends picked by a store string
 * ("amazon", "udp", or the Google implementation for anything else), adding server-side receipt
 * validation, consumption, revenue reporting and notification queries. Public calls are queued on
 * a single-thread executor created in init, so init must run first. The backend answers through
 * the Listener callbacks (onQueryProducts, onRequestPurchase, onRestorePurchases); those results
 * are validated, turned into PurchaseEvent objects and routed through onPurchaseEvent to the
 * game's listener. Successful purchases and queried subscription awards are kept in maps keyed by
 * transaction or award id, which consumePurchase later reads to decide how to consume and whether
 * to report revenue. setEventHandler must be called before any tracked log event is published,
 * because publishing uses the handler without a null check.
 */
package csdk.gluiap.impl;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import csdk.gluiap.IInAppPurchase;
import csdk.gluiap.IInAppPurchaseImpl;
import csdk.gluiap.IInAppPurchaseListener;
import csdk.gluiap.IPurchaseValidation;
import csdk.gluiap.IPurchaseValidationListener;
import csdk.gluiap.InAppPurchaseProduct;
import csdk.gluiap.PurchaseEvent;
import csdk.gluiap.QueryEvent;
import csdk.gluiap.QueryNotificationsEvent;
import csdk.gluiap.QuerySubscriptionAwardsEvent;
import csdk.gluiap.QuerySubscriptionsEvent;
import csdk.gluiap.Subscription;
import csdk.gluiap.SubscriptionAward;
import csdk.gluiap.amazon.AmazonIAPImpl;
import csdk.gluiap.amazon.AmazonUtil;
import csdk.gluiap.consume.ConsumeManager;
import csdk.gluiap.eventbus.GluIAPEventHandler;
import csdk.gluiap.googlev3.GoogleIAPImpl2;
import csdk.gluiap.gvs.request.AmazonGVSRequestBody;
import csdk.gluiap.gvs.request.GoogleGVSRequestBody;
import csdk.gluiap.gvs.request.UdpGVSRequestBody;
import csdk.gluiap.gvs.response.GVSResponse;
import csdk.gluiap.gvs.response.GVSSubscriptionAwardsResponse;
import csdk.gluiap.gvs.response.GVSSubscriptionsResponse;
import csdk.gluiap.gvs.response.GVSValidateResponse;
import csdk.gluiap.kvstore.StringStore;
import csdk.gluiap.notification.NotificationManager;
import csdk.gluiap.revenue.RevenueManager;
import csdk.gluiap.udp.UdpIAPImpl;
import csdk.gluiap.util.Common;
import csdk.gluiap.util.ConfigUtil;
import csdk.gluiap.util.log.YLogger;
import csdk.gluiap.util.log.YLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Serves both as the game-facing API (IInAppPurchase) and as the callback target of the store
 * backend (IInAppPurchaseImpl.Listener), so every backend result passes through this object before
 * it reaches the game.
 */
public class InAppPurchaseImpl
        implements IInAppPurchase,
        IInAppPurchaseImpl.Listener {
    private final Activity mActivity;
    private final Context mApplicationContext;
    /**
     * Never holds null: the constructor and setInAppPurchaseListener substitute
     * NullInAppPurchaseListener, so callbacks on any thread can call mListener.get() directly.
     */
    private final AtomicReference<IInAppPurchaseListener> mListener;
    private final IPurchaseValidation mIAPValidation;
    private final YLogger mLog;
    /**
     * Read from the "csdk.gluIAP.google.publicKey" config entry, but passed to
     * mImpl.verifyPurchase during restore whatever the store is.
     */
    private final String mPublicKey;
    /**
     * Read from executor threads and validation callbacks while setUserID may replace it, hence
     * the AtomicReference; request bodies and GVS queries always use the value current at the time
     * of the call.
     */
    private final AtomicReference<String> mUserIdentifier;
    /**
     * Group map built from config once; the Google backend receives it at construction.
     */
    private final Map<String, Set<String>> mSubscriptionGroups;
    /**
     * The analytics, revision and session fields are only defaults: getValue uses them when
     * StringStore yields no entry, and the internal_set* methods overwrite them.
     */
    private String mAnalyticsDeviceId;
    private String mAnalyticsApplicationName;
    private String mAnalyticsEnvironment;
    private String mRevID;
    private String mSessionID;
    /**
     * Inverse of the "csdk.gluIAP.disabled.trackRevenue" config flag.
     */
    private boolean mRevenueTrackingEnabled;
    /**
     * Successful or restored non-subscription purchases keyed by transaction id; onPurchaseEvent
     * keeps the first event per id, and consumePurchase reads the product id and cached validation
     * body from here.
     */
    private Map<String, PurchaseEvent> mPurchasedProducts;
    /**
     * Subscription purchases keyed by transaction id; unlike mPurchasedProducts, a later event for
     * the same id replaces the earlier one.
     */
    private Map<String, PurchaseEvent> mPurchasedSubscriptions;
    /**
     * Awards from querySubscriptionAwards keyed by award id, used by consumePurchase; cleared only
     * when setUserID switches to a different user.
     */
    private Map<String, SubscriptionAward> mSubscriptionAwards;
    /**
     * Event names that publishLogEvent forwards; any other name is dropped.
     */
    private Set<String> mTrackingEventNames;
    /**
     * Created in init, not in the constructor; it serializes public API work and also receives
     * validation callbacks.
     */
    private ExecutorService mExecutor;
    /**
     * Shared by ConsumeManager, RevenueManager and NotificationManager, so it has to exist before
     * they are built.
     */
    private ScheduledExecutorService mBackgroundExecutor;
    private IInAppPurchaseImpl mImpl;
    private ConsumeManager mConsumer;
    private NotificationManager mNotificationManager;
    private RevenueManager mRevenueManager;
    private GluIAPEventHandler mEventHandler;
    private String mStore;

    /**
     * Only wires objects and reads config; no store connection is made until init. activityCb is
     * invoked twice, once for the activity and once more for its application context.
     */
    public InAppPurchaseImpl(Callable<Activity> activityCb,
                             String userIdentifier,
                             String analyticsDeviceId,
                             String revID,
                             String sessionID,
                             String analyticsApplicationName,
                             String analyticsEnvironment,
                             IPurchaseValidation iapValidation,
                             String store,
                             Map<String, Object> config) {
        mLog = YLoggerFactory.getLogger(getClass());

        mPublicKey = ConfigUtil.getString(config,
                "csdk.gluIAP.google.publicKey");

        mUserIdentifier = new AtomicReference<>(userIdentifier);

        mAnalyticsDeviceId = analyticsDeviceId;

        mRevID = revID;

        mSessionID = sessionID;

        mAnalyticsApplicationName = analyticsApplicationName;

        mAnalyticsEnvironment = analyticsEnvironment;

        mSubscriptionGroups = Common.buildMapOfSubscriptionGroups(ConfigUtil.getList(config,
                "csdk.gluIAP.subscriptionGroups"));

        mIAPValidation = iapValidation;

        // With the config key absent getBoolean returns the default false, so revenue tracking is
        // on unless the flag is explicitly true.
        mRevenueTrackingEnabled = !ConfigUtil.getBoolean(config,
                "csdk.gluIAP.disabled.trackRevenue",
                false);

        mActivity = Common.call(activityCb);

        mApplicationContext = Common.call(activityCb).getApplicationContext();

        mListener = new AtomicReference<>(NullInAppPurchaseListener.INSTANCE);

        mPurchasedProducts = new ConcurrentHashMap<>();

        mPurchasedSubscriptions = new ConcurrentHashMap<>();

        mSubscriptionAwards = new ConcurrentHashMap<>();

        // Missing config gives an empty list; the loop below casts each element to String as it
        // copies, so the entries must be strings.
        List<?> nonConsumables = ConfigUtil.getList(config,
                "csdk.gluIAP.nonConsumableProducts",
                Collections.emptyList());

        List<String> nonConsumableProducts = new ArrayList<>();

        for (String sku : (List<String>) nonConsumables) {
            nonConsumableProducts.add(sku);
        }

        mStore = store;

        // Store choice: "amazon" and "udp" select their backends, and any other value, including
        // null, falls through to the Google backend.
        if ("amazon".equals(mStore)) {
            // Without Amazon store services a DummyIAPImpl is used, so the rest of the class still
            // has a backend to call.
            if (AmazonUtil.amazonStoreAvailable(mActivity.getApplicationContext(), mLog)) {
                mImpl = new AmazonIAPImpl();
            }
            else {
                mLog.e("INIT.ERROR", "m", "Amazon Appstore Services not found, please check the GluIAP Android config!");

                mImpl = new DummyIAPImpl();
            }
        }
        else if ("udp".equals(mStore)) {
            mImpl = new UdpIAPImpl();
        }
        else { // default store - 'google'
            // Config gives seconds; the cast truncates toward zero, e.g. 2.5 s becomes 2500 ms and
            // 0.0015 s becomes 1 ms, and a missing entry gives 0.
            double pendingPurchaseTimeoutInSeconds = ConfigUtil.getDouble(config,
                    "csdk.gluIAP.google.pendingPurchaseTimeout",
                    0);

            long pendingPurchaseTimeoutInMs = (long) (pendingPurchaseTimeoutInSeconds * 1000);

            mImpl = new GoogleIAPImpl2(new HashSet<>(nonConsumableProducts),
                    pendingPurchaseTimeoutInMs,
                    mSubscriptionGroups);
        }

        // The backend gets the user id before init so it is set before any connection work.
        mImpl.setUserID(userIdentifier);

        mBackgroundExecutor = Executors.newSingleThreadScheduledExecutor();

        // All three managers share the backend, store string and background executor; only
        // RevenueManager later receives the event handler.
        mConsumer = new ConsumeManager(mApplicationContext,
                config,
                mImpl,
                mIAPValidation,
                mStore,
                mBackgroundExecutor);
        mRevenueManager = new RevenueManager(mApplicationContext,
                config,
                mImpl,
                mStore,
                mBackgroundExecutor);
        mNotificationManager = new NotificationManager(mApplicationContext,
                config,
                mStore,
                mBackgroundExecutor);

        // Non-string entries in the debug tracking list are skipped; REQUEST_PURCHASE and
        // PURCHASE_EVENT are always tracked, and a duplicate in config collapses in the set.
        mTrackingEventNames = new HashSet<>();

        for (Object eventName : ConfigUtil.getList(config,
                "csdk.gluIAP.debug.tracking",
                Collections.emptyList())) {
            if (!(eventName instanceof String)) {
                continue;
            }

            mTrackingEventNames.add((String) eventName);
        }

        mTrackingEventNames.add("REQUEST_PURCHASE");

        mTrackingEventNames.add("PURCHASE_EVENT");
    }

    /**
     * Must run before any public method that queues work, because executeOnThread uses mExecutor,
     * which is created here.
     */
    public void init() {
        mLog.d("INIT",
                "isUIThread",
                Looper.myLooper() == Looper.getMainLooper());

        mExecutor = Executors.newSingleThreadExecutor();

        // Registers this object as the backend listener before connect is queued, so connection
        // callbacks such as onConnected have a target.
        mImpl.init(mActivity, InAppPurchaseImpl.this);

        // connect runs on the executor rather than the calling thread; with a null onError, a
        // rejected task is dropped without notice.
        executeOnThread(new Runnable() {
            @Override
            public void run() {
                mLog.d("INIT.EXEC",
                        "isUIThread",
                        Looper.myLooper() == Looper.getMainLooper());

                mImpl.connect();
            }
        }, null);
    }

    /**
     * onInit is fired before the handler is shared with the backend and RevenueManager; the
     * handler must be non-null, as it is dereferenced at once.
     */
    public void setEventHandler(GluIAPEventHandler eventHandler) {
        mEventHandler = eventHandler;

        mEventHandler.onInit();

        mImpl.setEventHandler(mEventHandler);
        mRevenueManager.setEventHandler(mEventHandler);
    }

    @Override
    public void setUserID(String userIdentifier) {
        // Null or empty ids are ignored with a log line, so the previous user stays active.
        if (TextUtils.isEmpty(userIdentifier)) {
            mLog.d("SET.USERID error:",
                    "v",
                    "null or empty");

            return;
        }

        // Awards belong to the user they were queried for, so switching to a different id empties
        // the cache; setting the same id again keeps it.
        synchronized (this) {
            if (!userIdentifier.equals(mUserIdentifier.get()) && mSubscriptionAwards != null) {
                mSubscriptionAwards.clear();
            }
        }

        mUserIdentifier.set(userIdentifier);

        mImpl.setUserID(userIdentifier);

        mLog.d("SET.USERID", "v", userIdentifier);
    }

    /**
     * Shuts down the managers and the event handler first, then both executors; shutdown lets
     * queued tasks finish but rejects new ones, so later API calls take their onError paths.
     */
    @Override
    public void destroy() {
        mNotificationManager.destroy();
        mRevenueManager.destroy();
        mConsumer.destroy();

        if (mEventHandler != null) {
            mEventHandler.onDestroy();
        }

        mExecutor.shutdown();
        mBackgroundExecutor.shutdown();

        mImpl.destroy();

        // StringStore is static, so its state is released for the whole process, not just this
        // instance.
        StringStore.destroy();
    }

    /**
     * Only RejectedExecutionException (such as after destroy) is caught; onError then runs on the
     * caller's thread, and a null onError means the request is silently dropped.
     */
    private void executeOnThread(Runnable runnable, Runnable onError) {
        try {
            mExecutor.execute(runnable);
        } catch (RejectedExecutionException e) {
            if (onError != null) {
                onError.run();
            }
        }
    }

    /**
     * Passes the field matching the key as the default for StringStore.getOrDefault; e.g.
     * ANALYTICS_ENV defaults to mAnalyticsEnvironment, and any key outside the five listed
     * defaults to null.
     */
    private String getValue(StringStore.Key key) {
        return StringStore.getOrDefault(key,
                (key == StringStore.Key.ANALYTICS_ID ? mAnalyticsDeviceId :
                        (key == StringStore.Key.ANALYTICS_APP_NAME ? mAnalyticsApplicationName :
                                (key == StringStore.Key.ANALYTICS_ENV ? mAnalyticsEnvironment :
                                        (key == StringStore.Key.REV_ID ? mRevID :
                                                (key == StringStore.Key.SESSION_ID ? mSessionID : null))))));
    }

    @Override
    public void setInAppPurchaseListener(IInAppPurchaseListener listener) {
        mListener.set(listener != null ? listener : NullInAppPurchaseListener.INSTANCE);

        // Lets the backend react to the new listener, for example to deliver results it held while
        // no listener was set.
        mImpl.onGameSetListener();
    }

    /**
     * Only changes the defaults used by later request bodies; bodies already cached in purchase
     * events keep their old values.
     */
    @Override
    public void internal_setAnalyticsData(String udid,
                                          String applicationName,
                                          String environment) {
        mAnalyticsDeviceId = udid;
        mAnalyticsApplicationName = applicationName;
        mAnalyticsEnvironment = environment;
    }

    @Override
    public void internal_setRevID(String value) {
        mRevID = value;
    }

    @Override
    public void internal_setSessionID(String value) {
        mSessionID = value;
    }

    /**
     * Returns the validation body cached with a known product purchase, then a subscription
     * purchase, for the same transaction id; otherwise it builds a Google consume body from
     * current product metadata and user data, or returns null when the product is unknown.
     */
    @Override
    public String internal_getConsumeRequestBody(String transactionId,
                                                 String productId) {
        PurchaseEvent productEvent = mPurchasedProducts.get(transactionId);
        PurchaseEvent subscriptionEvent = mPurchasedSubscriptions.get(transactionId);

        if (productEvent != null) {
            return productEvent.validationRequestBody;
        } else if (subscriptionEvent != null) {
            return subscriptionEvent.validationRequestBody;
        }

        InAppPurchaseProduct product = mImpl.getProduct(productId);

        if (product == null) {
            mLog.d("CONSUME.SUB.ERROR",
                    "m",
                    productId + " is not available");

            return null;
        }

        // The Google builder is used here whatever mStore is.
        return GoogleGVSRequestBody.buildConsumeBody(mLog,
                product,
                mUserIdentifier.get(),
                getValue(StringStore.Key.ANALYTICS_APP_NAME),
                getValue(StringStore.Key.ANALYTICS_ENV),
                getValue(StringStore.Key.ANALYTICS_ID),
                getValue(StringStore.Key.REV_ID),
                getValue(StringStore.Key.SESSION_ID));
    }

    @Override
    public void queryProducts(final List<String> productIds) {
        // Checked on the caller's thread, so a null list throws to the caller before any work is
        // queued.
        Common.require(productIds != null, "productIds can't be null.");

        new ArrayList<>(productIds);

        // The product list arrives later through onQueryProducts; only errors thrown synchronously
        // by the backend are turned into a failed QueryEvent here.
        executeOnThread(new Runnable() {
            public void run() {
                mLog.d("QUERY.PRODUCTS", "v", productIds);

                final HashMap<String, Object> map = new HashMap<String, Object>() {{
                    put("product_ids", productIds);
                }};

                publishLogEvent("QUERY_PRODUCTS", map);

                try {
                    mImpl.queryProducts(productIds);
                } catch (Throwable t) {
                    Exception exception = Common.createError("UnknownError", "" + t);

                    onQueryEvent(new QueryEvent(null, exception));
                }
            }
        }, new Runnable() {
            // A rejected task is reported as a RequestError query failure; onQueryEvent skips the
            // follow-up restore because the event has an error.
            public void run() {
                Exception exception = Common.createError("RequestError", "RejectedExecutionException");

                onQueryEvent(new QueryEvent(null, exception));
            }
        });
    }

    /**
     * Purchase flow: empty ids throw on the caller's thread; the rest runs on the executor,
     * emitting a pending event, then checking that the product is known to the backend, then
     * starting the store purchase whose result arrives through onRequestPurchase.
     */
    @Override
    public void requestPurchase(final String productId) {
        Common.require(!TextUtils.isEmpty(productId), "productId can't be null or empty.");

        executeOnThread(new Runnable() {
            public void run() {
                mLog.d("REQUEST.PURCHASE", "v", productId);

                // The listener learns of the pending state before the product lookup, so a failure
                // for an unknown product is always preceded by a pending event.
                purchasePendingEvent(productId);

                // getProduct only finds products the backend knows, so the product normally has to
                // be queried with queryProducts first.
                final InAppPurchaseProduct product = mImpl.getProduct(productId);

                if (product == null) {
                    Exception exception = Common.createError("StoreError",
                            productId + " is not available");

                    purchaseFailedEvent(productId, exception);

                    return;
                }

                Map<String, Object> map = new HashMap<String, Object>() {{
                    put("iap_pack", productId);
                    put("localized_price_string", product.priceString);
                }};

                // Locale is added only when StringStore has a non-empty value.
                String locale = StringStore.get(StringStore.Key.LOCALE);

                if (!Common.isNullOrEmpty(locale)) {
                    map.put("locale", locale);
                }

                publishLogEvent("REQUEST_PURCHASE", map);

                try {
                    // Earlier pending transactions are consumed before a new purchase starts; an
                    // exception from either call becomes an UnknownError purchase failure.
                    mConsumer.consumeAllPendingTransactions();
                    mImpl.requestPurchase(product, product.isSubscription());
                } catch (Throwable t) {
                    Exception exception = Common.createError("UnknownError", "" + t);

                    purchaseFailedEvent(productId, exception);
                }
            }
        }, new Runnable() {
            public void run() {
                Exception exception = Common.createError("RequestError", "RejectedExecutionException");

                purchaseFailedEvent(productId, exception);
            }
        });
    }

    /**
     * Three cases by transaction id: a recorded product purchase, a recorded subscription
     * purchase, or a queried subscription award; an id matching none of them only reports revenue.
     */
    @Override
    public void consumePurchase(final String transactionId,
                                final double priceInUSD,
                                final Map<String, Object> extra) {
        executeOnThread(new Runnable() {
            public void run() {
                // This check runs on the executor thread, so an empty id throws there rather than
                // to the caller.
                Common.require(!TextUtils.isEmpty(transactionId),
                        "transactionId can't be null or empty.");

                mLog.d("CONSUME.PURCHASE",
                        "transactionId",
                        transactionId,
                        "priceInUSD",
                        priceInUSD);

                Map<String, Object> map = new HashMap<>();

                map.put("price_in_usd", priceInUSD);
                map.put("extra", extra);

                PurchaseEvent productEvent = mPurchasedProducts.get(transactionId);
                PurchaseEvent subscriptionEvent = mPurchasedSubscriptions.get(transactionId);

                // Product purchase: revenue is reported once, and only when the backend has not
                // consumed the transaction, ConsumeManager has no stored record, tracking is on
                // and a handler is set; the purchase is then consumed with both the store and GVS
                // using the cached body.
                if (productEvent != null) {
                    if (!mImpl.hasBeenConsumed(transactionId) &&
                            !mConsumer.doesStoreTransactionExist(transactionId) &&
                            mRevenueTrackingEnabled &&
                            mEventHandler != null) {
                        reportRevenue(transactionId,
                                productEvent.productId,
                                priceInUSD,
                                extra,
                                false,
                                false);
                    }

                    mConsumer.consumeWithStore(transactionId, productEvent.productId);
                    mConsumer.consumeWithGVS(transactionId,
                            productEvent.productId,
                            productEvent.validationRequestBody);

                    map.put("iap_pack", productEvent.productId);
                    map.put("transaction_id", transactionId);
                } else if (subscriptionEvent != null) {
                    mConsumer.consumeWithStore(transactionId, subscriptionEvent.productId);
                } else {
                    SubscriptionAward subscriptionAward;

                    synchronized (this) {
                        subscriptionAward = mSubscriptionAwards.get(transactionId);
                    }

                    // Award: revenue is reported only on first consumption (consumedCount 0 and no
                    // GVS record yet) and carries the award's free-trial flag.
                    if (subscriptionAward != null) {
                        if (subscriptionAward.consumedCount == 0 &&
                                !mConsumer.doesGVSTransactionExist(transactionId) &&
                                mRevenueTrackingEnabled &&
                                mEventHandler != null) {
                            reportRevenue(transactionId,
                                    subscriptionAward.productId,
                                    priceInUSD,
                                    extra,
                                    true,
                                    subscriptionAward.isFreeTrial);
                        }

                        // The award id is in neither purchase map, so this builds a fresh consume
                        // body, or yields null when the product is unknown to the backend.
                        String body = internal_getConsumeRequestBody(transactionId,
                                subscriptionAward.productId);

                        mConsumer.consumeWithGVS(transactionId, subscriptionAward.productId, body);

                        map.put("iap_pack", subscriptionAward.productId);
                        map.put("award_id", transactionId);
                    } else if (mRevenueTrackingEnabled) {
                        reportRevenue(transactionId, null, priceInUSD, extra, true, false);
                    }
                }

                // Only the product and award branches set "iap_pack", so only they publish
                // CONSUME_PURCHASE.
                if (map.get("iap_pack") != null) {
                    publishLogEvent("CONSUME_PURCHASE", map);
                }
            }
        }, null);
    }

    /**
     * Pending transactions are consumed first, then the backend restore runs; its results arrive
     * through onRestorePurchases, where a synchronous exception is also routed as a failure.
     */
    @Override
    public void restorePurchases() {
        executeOnThread(new Runnable() {
            public void run() {
                mLog.d("RESTORE.PURCHASES");

                publishLogEvent("RESTORE_PURCHASES", null);

                try {
                    mConsumer.consumeAllPendingTransactions();
                    mImpl.restorePurchases();
                } catch (Throwable t) {
                    Exception exception = Common.createError("UnknownError", "" + t);

                    onRestorePurchases(null, exception);
                }
            }
        }, new Runnable() {
            public void run() {
                Exception exception = Common.createError("RequestError", "RejectedExecutionException");

                restoreFailedEvent(exception);
            }
        });
    }

    /**
     * Queued so it runs in order with other API calls; a rejected task reports the error straight
     * to the listener.
     */
    @Override
    public void querySubscriptions() {
        executeOnThread(new Runnable() {
            public void run() {
                mLog.d("QUERY.SUBSCRIPTIONS");

                querySubscriptionsImpl();
            }
        }, new Runnable() {
            public void run() {
                Exception exception = Common.createError("RequestError", "RejectedExecutionException");

                mListener.get().onQuerySubscriptionsEvent(
                        new QuerySubscriptionsEvent(null, exception));
            }
        });
    }

    /**
     * Refreshes mSubscriptionAwards, so it must run before consumePurchase can recognise an award
     * id.
     */
    @Override
    public void querySubscriptionAwards() {
        executeOnThread(new Runnable() {
            public void run() {
                mLog.d("QUERY.SUBSCRIPTION.AWARDS");

                querySubscriptionAwardsImpl();
            }
        }, new Runnable() {
            public void run() {
                Exception exception = Common.createError("RequestError", "RejectedExecutionException");

                mListener.get().onQuerySubscriptionAwardsEvent(
                        new QuerySubscriptionAwardsEvent(null, exception));
            }
        });
    }

    /**
     * A rejected task reports a RequestError notifications event directly to the listener.
     */
    @Override
    public void queryNotifications() {
        executeOnThread(new Runnable() {
            public void run() {
                mLog.d("QUERY.NOTIFICATIONS");

                queryNotificationsImpl();
            }
        }, new Runnable() {
            public void run() {
                Exception exception = Common.createError("RequestError", "RejectedExecutionException");

                mListener.get().onQueryNotificationsEvent(
                        new QueryNotificationsEvent(null, exception));
            }
        });
    }

    /**
     * No onError: a rejected consume is dropped without notifying anyone.
     */
    @Override
    public void consumeNotification(final String notificationID) {
        executeOnThread(new Runnable() {
            public void run() {
                mLog.d("CONSUME.NOTIFICATION", "notificationID", notificationID);

                consumeNotificationImpl(notificationID);
            }
        }, null);
    }

    /**
     * Single exit point for purchase events: publishes the log event, records successful or
     * restored purchases, then notifies the listener; transactionState must be non-null.
     */
    private void onPurchaseEvent(PurchaseEvent event) {
        publishLogEvent("PURCHASE_EVENT", event);

        if ((event.transactionState.equals("purchaseSuccessful") ||
                event.transactionState.equals("purchaseRestored")) &&
                !TextUtils.isEmpty(event.productId)) {
            // Products the backend does not know are not recorded, but their events still reach
            // the listener.
            InAppPurchaseProduct product = mImpl.getProduct(event.productId);

            if (product != null) {
                if (product.isSubscription()) {
                    mPurchasedSubscriptions.put(event.transactionId, event);
                } else {
                    // A repeat non-subscription event for an already recorded transaction returns
                    // early, so the listener hears about each product transaction once; e.g. a
                    // restore reporting T1 after T1 was purchased is swallowed.
                    if (!mPurchasedProducts.containsKey(event.transactionId)) {
                        mPurchasedProducts.put(event.transactionId, event);
                    } else {
                        return;
                    }
                }
            }
        }

        mListener.get().onPurchaseEvent(event);
    }

    /**
     * The listener receives the query result first; each successful query then queues
     * restorePurchases, so restore follows every successful product query.
     */
    private void onQueryEvent(QueryEvent event) {
        publishLogEvent("QUERY_EVENT", event);

        mListener.get().onQueryEvent(event);

        if (event.error != null) {
            return;
        }

        restorePurchases();
    }

    /**
     * A top-level error or an empty list produces a single event; otherwise each item is handled
     * on its own, and a failure on one item emits a restore failure and continues with the next.
     */
    private void handleRestoreResponse(IInAppPurchaseImpl.PurchasedItems purchasedItems) {
        if (purchasedItems.error != null) {
            restoreFailedEvent(purchasedItems.error);

            return;
        }

        // The all-null restored event tells the listener that restore finished with nothing;
        // onPurchaseEvent does not record it and publishLogEvent skips it.
        if (purchasedItems.items.size() == 0) {
            restoreSuccessfulEvent();

            return;
        }

        for (int i = 0; i < purchasedItems.items.size(); i++) {
            IInAppPurchaseImpl.PurchasedItem item = purchasedItems.items.get(i);

            final String purchaseData = item.data;
            final String signature = item.signature;

            try {
                final String productId = item.productId;
                final String transactionId = item.transactionId;

                // The store already reported a final state, so no validation is done here.
                if (!Common.isNullOrEmpty(item.state)) {
                    // The store already reported a final state, so no validation is done here.
                    PurchaseEvent purchaseEvent = new PurchaseEvent(productId,
                            item.state,
                            transactionId,
                            purchaseData,
                            null,
                            null,
                            null);

                    onPurchaseEvent(purchaseEvent);

                    continue;
                }

                final InAppPurchaseProduct product = mImpl.getProduct(productId);

                // Unknown products and receipts without parsed JSON fail with no product or
                // transaction fields, as the generic failure builder is used.
                if (product == null) {

                    Exception exception = Common.createError("StoreError",
                            productId + " is not available");

                    restoreFailedEvent(exception);

                    continue;
                }

                if (item.jsonData == null) {
                    Exception error = Common.createError("StoreError",
                            productId + "'s receipt is not valid JSON format");

                    restoreFailedEvent(error);

                    continue;
                }

                final boolean isSubscription = product.isSubscription();
                // Built before signature verification so that a failure event can still carry the
                // body.
                final String gvsRequestBody = getGvsRequestBody(item, productId, product);

                // Local signature check with mPublicKey; a mismatch fails this item without
                // contacting the validation service.
                if (!mImpl.verifyPurchase(mPublicKey, purchaseData, signature)) {
                    Exception exception = Common.createError("StoreError", "Invalid receipt");

                    restoreFailedEvent(productId, transactionId, purchaseData,
                            gvsRequestBody, exception);

                    continue;
                }

                // Validation is asynchronous and its callback runs on mExecutor, so restore events
                // for several items may arrive after this loop has ended.
                mIAPValidation.ValidatePurchase(gvsRequestBody,
                        isSubscription, new IPurchaseValidationListener() {
                            @Override
                            public void onResponse(Throwable error, GVSResponse response) {
                                if (error == null) {
                                    boolean stored;
                                    // The event is suppressed only when ConsumeManager already
                                    // holds a store transaction for this id and the product is
                                    // consumable; e.g. stored and consumable gives no event,
                                    // stored but non-consumable or not stored gives a restored
                                    // event.
                                    if (mConsumer.doesStoreTransactionExist(transactionId)) {
                                        stored = mImpl.isConsumable(productId);
                                    } else {
                                        stored = false;
                                    }

                                    if (!stored) {
                                        Map<String, Object> extra = getExtra(response);

                                        restoreSuccessfulEvent(productId,
                                                transactionId,
                                                purchaseData,
                                                gvsRequestBody,
                                                extra);
                                    }
                                } else {
                                    mLog.e("VALIDATION.FAILED", "m", error.getMessage());

                                    restoreFailedEvent(productId,
                                            transactionId,
                                            purchaseData,
                                            gvsRequestBody,
                                            error);

                                    // A purchase that fails validation during restore is consumed
                                    // with the store after the failure is reported.
                                    mConsumer.consumeWithStore(transactionId, productId);
                                }
                            }
                        }, mExecutor);
            } catch (Throwable t) {
                // Catches anything thrown while handling one item, so the remaining items are
                // still processed.
                Exception exception = Common.createError("UnknownError", "" + t);

                restoreFailedEvent(exception);
            }
        }
    }

    private void querySubscriptionsImpl() {
        // Runs against the validation service for the current user, with the callback on
        // mExecutor.
        mIAPValidation.GetSubscriptions(mUserIdentifier.get(), new IPurchaseValidationListener() {
            @Override
            public void onResponse(Throwable error, GVSResponse response) {
                List<Subscription> subscriptions = null;

                if (error == null) {
                    // A response of the wrong type casts to null and is reported as a
                    // ResponseError even though the call itself succeeded.
                    GVSSubscriptionsResponse resp = GVSSubscriptionsResponse.cast(response);

                    if (resp != null) {
                        subscriptions = new ArrayList<>();

                        if (resp.subscriptions != null) {
                            for (int i = 0; i < resp.subscriptions.length; i++) {
                                // Null entries in the response are skipped; on error the listener
                                // receives a null list, not an empty one.
                                if (resp.subscriptions[i] != null) {
                                    subscriptions.add(new Subscription(resp.subscriptions[i].productId,
                                            resp.subscriptions[i].purchaseDate,
                                            resp.subscriptions[i].expiresDate,
                                            resp.subscriptions[i].isFreeTrial));
                                }
                            }
                        }
                    } else {
                        error = Common.createError("ResponseError", "null");
                    }
                }

                mListener.get().onQuerySubscriptionsEvent(
                        new QuerySubscriptionsEvent(subscriptions, error));
            }
        }, mExecutor);
    }

    /**
     * Awards already recorded by ConsumeManager as GVS transactions are left out, so consumed
     * awards are neither returned nor cached.
     */
    private void querySubscriptionAwardsImpl() {
        mIAPValidation.GetSubscriptionAwards(mUserIdentifier.get(),
                new IPurchaseValidationListener() {
                    @Override
                    public void onResponse(Throwable error, GVSResponse response) {
                        List<SubscriptionAward> subscriptions = null;

                        if (error == null) {
                            GVSSubscriptionAwardsResponse resp =
                                    GVSSubscriptionAwardsResponse.cast(response);

                            if (resp != null) {
                                synchronized (this) {
                                    subscriptions = new ArrayList<>();

                                    if (resp.awards != null) {
                                        for (int i = 0; i < resp.awards.length; i++) {
                                            if (resp.awards[i] != null &&
                                                    !mConsumer.doesGVSTransactionExist(
                                                            resp.awards[i].renewalId)) {
                                                SubscriptionAward award =
                                                        new SubscriptionAward(resp.awards[i].renewalId,
                                                                resp.awards[i].renewalTime,
                                                                resp.awards[i].expiresTime,
                                                                resp.awards[i].productId,
                                                                resp.awards[i].store,
                                                                resp.awards[i].gameId,
                                                                resp.awards[i].userId,
                                                                resp.awards[i].renewalStatus,
                                                                resp.awards[i].consumedCount,
                                                                resp.awards[i].isFreeTrial);

                                                subscriptions.add(award);
                                                // Stored by award id, which comes from the renewal
                                                // id; the map is not cleared first, so awards from
                                                // earlier queries remain until the user changes.
                                                mSubscriptionAwards.put(award.awardId, award);
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Same as for subscriptions: an unexpected response type becomes a
                                // ResponseError with a null award list.
                                error = Common.createError("ResponseError", "null");
                            }
                        }

                        mListener.get().onQuerySubscriptionAwardsEvent(
                                new QuerySubscriptionAwardsEvent(subscriptions, error));
                    }
                }, mExecutor);
    }

    /**
     * NotificationManager.get is called synchronously on the executor thread and its event is
     * passed to the listener unchanged.
     */
    private void queryNotificationsImpl() {
        QueryNotificationsEvent event = mNotificationManager.get(
                mUserIdentifier.get());

        mListener.get().onQueryNotificationsEvent(event);
    }

    private void consumeNotificationImpl(final String notificationID) {
        mNotificationManager.consume(mUserIdentifier.get(), notificationID);
    }

    /**
     * These builders fill the PurchaseEvent constructor in the order product id, state,
     * transaction id, purchase data, validation body, error, extra, and all go through
     * onPurchaseEvent.
     */
    private void purchasePendingEvent(String productId) {
        PurchaseEvent purchaseEvent = new PurchaseEvent(productId,
                "purchasePending",
                null,
                null,
                null,
                null,
                null);

        onPurchaseEvent(purchaseEvent);
    }

    private void purchaseSuccessfulEvent(String productId,
                                         String transactionId,
                                         String purchaseData,
                                         String gvsRequestBody,
                                         Map<String, Object> extra) {
        PurchaseEvent purchaseEvent = new PurchaseEvent(productId,
                "purchaseSuccessful",
                transactionId,
                purchaseData,
                gvsRequestBody,
                null,
                extra);

        onPurchaseEvent(purchaseEvent);
    }

    private void purchaseFailedEvent(String productId, Throwable error) {
        PurchaseEvent purchaseEvent = new PurchaseEvent(productId,
                "purchaseFailed",
                null,
                null,
                null,
                error,
                null);

        onPurchaseEvent(purchaseEvent);
    }

    private void restoreSuccessfulEvent(String productId,
                                        String transactionId,
                                        String purchaseData,
                                        String gvsRequestBody,
                                        Map<String, Object> extra) {
        PurchaseEvent purchaseEvent = new PurchaseEvent(productId,
                "purchaseRestored",
                transactionId,
                purchaseData,
                gvsRequestBody,
                null,
                extra);

        onPurchaseEvent(purchaseEvent);
    }

    /**
     * Used when restore returns no items; it signals completion with every field null.
     */
    private void restoreSuccessfulEvent() {
        restoreSuccessfulEvent(null, null, null, null, null);
    }

    private void restoreFailedEvent(String productId,
                                    String transactionId,
                                    String purchaseData,
                                    String gvsRequestBody,
                                    Throwable error) {
        PurchaseEvent purchaseEvent = new PurchaseEvent(productId,
                "purchaseRestoreFailed",
                transactionId,
                purchaseData,
                gvsRequestBody,
                error,
                null);

        onPurchaseEvent(purchaseEvent);
    }

    private void restoreFailedEvent(Throwable error) {
        restoreFailedEvent(null, null, null, null, error);
    }

    /**
     * Backend connection callback: pending transactions are consumed on the executor, and
     * exceptions are only logged.
     */
    @Override
    public void onConnected() {
        executeOnThread(new Runnable() {
            public void run() {
                try {
                    mConsumer.consumeAllPendingTransactions();
                } catch (Exception e) {
                    mLog.d("ON.CONNECTED", "Exception", Log.getStackTraceString(e));
                }
            }
        }, null);
    }

    @Override
    public void onQueryProducts(List<InAppPurchaseProduct> products, Exception error) {
        // RevenueManager is notified before the query event, which on success also starts a
        // restore.
        mRevenueManager.onQueryProducts();

        onQueryEvent(new QueryEvent(products, error));
    }

    @Override
    public void onRestorePurchases(IInAppPurchaseImpl.PurchasedItems purchasedItems,
                                   Exception error) {
        // A null item list is treated as a restore failure carrying the given error.
        if (purchasedItems != null) {
            handleRestoreResponse(purchasedItems);
        } else {
            restoreFailedEvent(error);
        }
    }

    /**
     * When error is null, item must be non-null, since its fields are read without a check.
     */
    @Override
    public void onRequestPurchase(final String productId,
                                  final IInAppPurchaseImpl.PurchasedItem item,
                                  Exception error) {
        if (error != null) {
            purchaseFailedEvent(productId, error);

            return;
        }

        // The store already reported a final state, so no validation is done here.
        if (!Common.isNullOrEmpty(item.state)) {
            // The store already reported a final state, so no validation is done here.
            PurchaseEvent purchaseEvent = new PurchaseEvent(productId,
                    item.state,
                    item.transactionId,
                    item.data,
                    null,
                    null,
                    null);

            onPurchaseEvent(purchaseEvent);

            return;
        }

        final InAppPurchaseProduct product = mImpl.getProduct(productId);

        if (product == null) {
            Exception exception = Common.createError("StoreError",
                    productId + " is not available");

            purchaseFailedEvent(productId, exception);

            return;
        }

        final boolean isSubscription = product.isSubscription();
        // Built from the current user and analytics values, then cached in the success event so
        // later consumption can reuse it.
        final String gvsRequestBody = getGvsRequestBody(item, productId, product);

        // On a validation failure a new purchase is reported failed but, unlike a failed restore,
        // it is not consumed with the store.
        mIAPValidation.ValidatePurchase(gvsRequestBody, isSubscription,
                new IPurchaseValidationListener() {
                    @Override
                    public void onResponse(Throwable error, GVSResponse response) {
                        if (error == null) {
                            Map<String, Object> extra = getExtra(response);

                            purchaseSuccessfulEvent(productId,
                                    item.transactionId,
                                    item.data,
                                    gvsRequestBody,
                                    extra);
                        } else {
                            mLog.d("VALIDATION.FAILED", "m", error.getMessage());

                            purchaseFailedEvent(productId, error);
                        }
                    }
                }, mExecutor);
    }

    /**
     * Passes backend requests through unchanged to the current game listener.
     */
    @Override
    public void run(String requestType, String operationId,
                    Object... payload) {
        mListener.get().run(requestType, operationId, payload);
    }

    /**
     * Selects the body builder by store; the Amazon body also includes the store's own user id,
     * and the Google body includes the product id and whether it is consumable.
     */
    private String getGvsRequestBody(IInAppPurchaseImpl.PurchasedItem item,
                                     String productId,
                                     InAppPurchaseProduct product) {
        if ("amazon".equals(mStore)) {
            return AmazonGVSRequestBody.buildValidateBody(item.jsonData,
                    mLog,
                    item.userId,
                    product,
                    mUserIdentifier.get(),
                    getValue(StringStore.Key.ANALYTICS_APP_NAME),
                    getValue(StringStore.Key.ANALYTICS_ENV),
                    getValue(StringStore.Key.ANALYTICS_ID),
                    getValue(StringStore.Key.REV_ID),
                    getValue(StringStore.Key.SESSION_ID));
        } else if ("udp".equals(mStore)) {
            return UdpGVSRequestBody.buildValidateBody(item.jsonData,
                    mLog,
                    product,
                    mUserIdentifier.get(),
                    getValue(StringStore.Key.ANALYTICS_APP_NAME),
                    getValue(StringStore.Key.ANALYTICS_ENV),
                    getValue(StringStore.Key.ANALYTICS_ID),
                    getValue(StringStore.Key.REV_ID),
                    getValue(StringStore.Key.SESSION_ID));
        }

        return GoogleGVSRequestBody.buildValidateBody(item.jsonData,
                mLog,
                productId,
                product,
                mImpl.isConsumable(productId),
                mUserIdentifier.get(),
                getValue(StringStore.Key.ANALYTICS_APP_NAME),
                getValue(StringStore.Key.ANALYTICS_ENV),
                getValue(StringStore.Key.ANALYTICS_ID),
                getValue(StringStore.Key.REV_ID),
                getValue(StringStore.Key.SESSION_ID));
    }

    /**
     * Returns null unless the response casts to GVSValidateResponse; otherwise "isGVSConsumed"
     * holds the string "true" or "false", not a boolean.
     */
    private Map<String, Object> getExtra(GVSResponse response) {
        Map<String, Object> extra = null;
        GVSValidateResponse validateResp = GVSValidateResponse.cast(response);

        if (validateResp != null) {
            extra = new HashMap<>();
            extra.put("isGVSConsumed", validateResp.isConsumed ? "true" : "false");
        }

        return extra;
    }

    /**
     * Converts supported event types into a map for the event handler; events whose names are not
     * tracked return before any work.
     */
    private void publishLogEvent(String eventName, Object event) {
        if (!mTrackingEventNames.contains(eventName)) {
            return;
        }

        mLog.d("PUBLISH.LOG.EVENT", "m", eventName);

        Map<String, Object> map;

        // Maps pass through unchanged and null stays null, as for RESTORE_PURCHASES.
        if (event == null || event instanceof Map) {
            map = (Map<String, Object>) event;
        } else if (event instanceof QueryEvent) {
            QueryEvent queryEvent = (QueryEvent) event;

            map = new HashMap<>();

            if (queryEvent.error != null) {
                map.put("error", queryEvent.error.getMessage());
            } else {
                List<String> productIds = new ArrayList<>();

                // Only reached without an error, so the products list is expected to be non-null
                // here.
                for (InAppPurchaseProduct product : queryEvent.products) {
                    productIds.add(product.productId);
                }

                map.put("product_ids", productIds);
            }
        } else if (event instanceof PurchaseEvent) {
            PurchaseEvent purchaseEvent = (PurchaseEvent) event;

            // Pending events and the empty restore-finished event are not published.
            if (purchaseEvent.transactionState == "purchasePending" ||
                    (purchaseEvent.transactionState == "purchaseRestored" &&
                            Common.isNullOrEmpty(purchaseEvent.productId))) {

                return;
            }

            map = new HashMap<>();

            map.put("iap_pack", purchaseEvent.productId);
            map.put("transaction_state", purchaseEvent.transactionState);
            map.put("transaction_id", purchaseEvent.transactionId);

            if (purchaseEvent.error != null) {
                map.put("error", purchaseEvent.error.getMessage());
            }
        } else {
            return;
        }

        // mEventHandler is used without a null check, so setEventHandler must already have run for
        // any tracked event.
        mEventHandler.publishLogEvent(eventName, map);
    }

    /**
     * Adds the current user id to each revenue report, so a report made after setUserID carries
     * the new user.
     */
    private void reportRevenue(String purchaseId,
                               String productId,
                               double priceInUSD,
                               Map<String, Object> purchaseProperties,
                               boolean fromSubscriptionRenewAward,
                               boolean isFreeTrial) {
        mRevenueManager.report(purchaseId,
                productId,
                priceInUSD,
                purchaseProperties,
                fromSubscriptionRenewAward,
                isFreeTrial,
                mUserIdentifier.get());
    }
}
