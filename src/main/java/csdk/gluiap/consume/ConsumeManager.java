/*
 * Records purchases that still need consuming in a local database through SqlHelper, consumes them
 * on a thread pool, and removes each record once its consume succeeds. Store purchases go into the
 * unconsumed table and are deleted by the completion callback passed to consumePurchase.
 * Validation-service purchases go into unconsumedgvs and move to consumedgvs when the service
 * answers without error. Rows left behind by a failure, or across a restart, are retried by
 * consumeAllPendingTransactions. mDB is assigned only when the constructor's setup task runs, so
 * the other methods need that task to have run first.
 */
package csdk.gluiap.consume;

import android.content.Context;

import csdk.gluiap.IInAppPurchaseImpl;
import csdk.gluiap.IPurchaseValidation;
import csdk.gluiap.IPurchaseValidationListener;
import csdk.gluiap.InAppPurchaseProduct;
import csdk.gluiap.gvs.response.GVSResponse;
import csdk.gluiap.util.ConfigUtil;
import csdk.gluiap.util.SqlHelper;
import csdk.gluiap.util.log.YLogger;
import csdk.gluiap.util.log.YLoggerFactory;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

public class ConsumeManager {
    /**
     * The three tables share one three-column schema; a row's transaction id is the key used by
     * has and delete.
     */
    private static final String TABLE_STORE_UNCONSUMED = "unconsumed";
    private static final String TABLE_GVS_UNCONSUMED = "unconsumedgvs";
    private static final String TABLE_GVS_CONSUMED = "consumedgvs";
    private static final String COLUMN_TRANSACTION_ID = "transactionId";
    private static final String COLUMN_PRODUCT_ID = "productId";
    /**
     * Holds the validation request body; store rows leave it null.
     */
    private static final String COLUMN_REQUEST_BODY = "validationRequestBody";
    private final YLogger mLog = YLoggerFactory.getLogger(getClass());

    private ExecutorService mThreadPool;
    private SqlHelper mDB;
    /**
     * Held weakly, so consume does nothing once either object has been collected, and the pending
     * row stays in its table for a later retry.
     */
    private WeakReference<IInAppPurchaseImpl> mIapImpl;
    private WeakReference<IPurchaseValidation> mIAPValidation;

    public ConsumeManager(final Context context, Map<String, Object> params, IInAppPurchaseImpl impl, IPurchaseValidation validation, String userId, ExecutorService pool) {
        mThreadPool = pool;
        mIapImpl = new WeakReference<>(impl);
        mIAPValidation = new WeakReference<>(validation);
        // Creates the three tables and, only when debug logging is on, lists the rows still
        // pending in both unconsumed tables.
        Runnable setupUnconsumedTable = new Runnable() {
            @Override
            public void run() {
                mDB = new SqlHelper(context);
                String[] columns = {COLUMN_TRANSACTION_ID, COLUMN_PRODUCT_ID, COLUMN_REQUEST_BODY};
                String[] datatypes = {"TEXT", "TEXT", "TEXT"};
                mDB.createTable(TABLE_STORE_UNCONSUMED, columns, datatypes);
                mDB.createTable(TABLE_GVS_UNCONSUMED, columns, datatypes);
                mDB.createTable(TABLE_GVS_CONSUMED, columns, datatypes);
                if (mLog.isDebugEnabled()) {
                    List<Map<String, Object>> unconsumedList = mDB.query(TABLE_STORE_UNCONSUMED, null);
                    for (int i = 0; i < unconsumedList.size(); i++) {
                        mLog.d("UNCONSUMED.STORE",
                                "PRODUCT.ID", unconsumedList.get(i).get(COLUMN_PRODUCT_ID),
                                "TRANSACTION.ID", unconsumedList.get(i).get(COLUMN_TRANSACTION_ID));
                    }
                    List<Map<String, Object>> unconsumedGVSList = mDB.query(TABLE_GVS_UNCONSUMED, null);
                    for (int i = 0; i < unconsumedGVSList.size(); i++) {
                        mLog.d("UNCONSUMED.GVS",
                                "PRODUCT.ID", unconsumedGVSList.get(i).get(COLUMN_PRODUCT_ID),
                                "TRANSACTION.ID", unconsumedGVSList.get(i).get(COLUMN_TRANSACTION_ID));
                    }
                }
            }
        };
        // If the pool rejects the task, it runs inline on the calling thread, so mDB is still
        // assigned before the constructor returns.
        try {
            mThreadPool.execute(setupUnconsumedTable);
        } catch (RejectedExecutionException ex) {
            mLog.d("THREAD", "Exception", ex.getMessage());
            setupUnconsumedTable.run();
        }
    }

    /**
     * Checks only the pending store table, so a store transaction reports false once its consume
     * callback has deleted the row.
     */
    public boolean doesStoreTransactionExist(String transactionId) {
        return mDB.has(TABLE_STORE_UNCONSUMED, transactionId);
    }

    /**
     * Checks both validation tables, so this is true for a transaction that is still pending and
     * also for one already consumed.
     */
    public boolean doesGVSTransactionExist(String transactionId) {
        return mDB.has(TABLE_GVS_UNCONSUMED, transactionId) || mDB.has(TABLE_GVS_CONSUMED, transactionId);
    }

    /**
     * Retries every pending row in the pool: store rows first, then validation rows with their
     * saved request body. If the pool rejects the task, nothing is retried until the next call.
     */
    public void consumeAllPendingTransactions() {
        try {
            mThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    List<Map<String, Object>> unconsumedList = mDB.queryIfHasNew(TABLE_STORE_UNCONSUMED, null);

                    // A null result from queryIfHasNew is treated as nothing to retry.
                    for (int i = 0; unconsumedList != null && i < unconsumedList.size(); i++) {
                        String purchaseToken = ConfigUtil.getString(unconsumedList.get(i), COLUMN_TRANSACTION_ID);
                        String productID = ConfigUtil.getString(unconsumedList.get(i), COLUMN_PRODUCT_ID);
                        consume(true, purchaseToken, productID, null);
                    }

                    List<Map<String, Object>> unconsumedGVSList = mDB.queryIfHasNew(TABLE_GVS_UNCONSUMED, null);

                    for (int i = 0; unconsumedGVSList != null && i < unconsumedGVSList.size(); i++) {
                        String purchaseToken = ConfigUtil.getString(unconsumedGVSList.get(i), COLUMN_TRANSACTION_ID);
                        String productID = ConfigUtil.getString(unconsumedGVSList.get(i), COLUMN_PRODUCT_ID);
                        String requestBody = ConfigUtil.getString(unconsumedGVSList.get(i), COLUMN_REQUEST_BODY);
                        consume(false, purchaseToken, productID, requestBody);
                    }
                }
            });
        } catch (RejectedExecutionException ex) {
            mLog.d("THREAD", "Exception", ex.getMessage());
        }
    }

    /**
     * The row is written on the caller's thread before the task is scheduled. If the task is
     * rejected or the consume fails, the row remains for consumeAllPendingTransactions.
     */
    public void consumeWithStore(final String transactionId, final String productID) {

        Object[] obj = {transactionId, productID, null};
        mDB.add(TABLE_STORE_UNCONSUMED, obj);


        try {
            mThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    consume(true, transactionId, productID, null);
                }
            });
        } catch (RejectedExecutionException ex) {
            mLog.d("THREAD", "Exception", ex.getMessage());
        }
    }

    /**
     * Same as consumeWithStore, but the row keeps the request body, which the retry path needs in
     * order to call the validation service again.
     */
    public void consumeWithGVS(final String transactionId, final String productID, final String requestBody) {

        Object[] obj = {transactionId, productID, requestBody};
        mDB.add(TABLE_GVS_UNCONSUMED, obj);


        try {
            mThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    consume(false, transactionId, productID, requestBody);
                }
            });
        } catch (RejectedExecutionException ex) {
            mLog.d("THREAD", "Exception", ex.getMessage());
        }
    }

    private void consume(boolean store, final String transactionId, final String productID, final String requestBody) {
        IInAppPurchaseImpl impl = mIapImpl.get();
        if (impl != null) {
            if (store) {
                // The row is deleted only inside the completion callback, so a consume whose
                // callback never runs leaves the row for retry.
                impl.consumePurchase(productID, transactionId, new Runnable() {
                    @Override
                    public void run() {
                        mDB.delete(TABLE_STORE_UNCONSUMED, transactionId);
                    }
                });
            } else {
                final IPurchaseValidation validation = mIAPValidation.get();
                if (validation != null) {
                    // A transaction already recorded as consumed only has its pending duplicate
                    // removed, without calling the service a second time.
                    if (mDB.has(TABLE_GVS_CONSUMED, transactionId)) {
                        mDB.delete(TABLE_GVS_UNCONSUMED, transactionId);
                    } else {

                        InAppPurchaseProduct product = impl.getProduct(productID);
                        // An unknown product returns early and leaves the row in unconsumedgvs, so
                        // a later retry can succeed once the product is available.
                        if (product == null) {
                            mLog.d("CONSUME.GVS.ERROR", "m", productID + " is not available");
                            return;
                        }
                        final boolean isSubscription = product.isSubscription();
                        // isSubscription selects the log labels here and is passed to the service
                        // with the request body and transaction id.
                        validation.ConsumePurchase(requestBody, transactionId, isSubscription, new IPurchaseValidationListener() {
                            @Override
                            public void onResponse(Throwable err, GVSResponse response) {
                                if (err == null) {

                                    if (isSubscription) {
                                        mLog.d("CONSUME.GSS.SUCCESS", "awardID", transactionId);
                                    } else {
                                        mLog.d("CONSUME.GVS.SUCCESS", "transactionID", transactionId);
                                    }
                                    // The consumed row is added before the pending row is deleted.
                                    // If work stops between the two, the next retry finds the
                                    // transaction at the consumed-table check and only deletes the
                                    // pending row.
                                    Object[] obj = {transactionId, productID, requestBody};
                                    mDB.add(TABLE_GVS_CONSUMED, obj);
                                    mDB.delete(TABLE_GVS_UNCONSUMED, transactionId);
                                } else {
                                    // On error nothing is deleted, so the transaction stays
                                    // pending and is retried by consumeAllPendingTransactions.
                                    String template = isSubscription ? "CONSUME.GSS.FAILED" : "CONSUME.GVS.FAILED";
                                    mLog.d(template, "m", err.getMessage());
                                }
                            }
                        }, null);
                    }
                }
            }
        }
    }

    public void destroy() {
    }
}
