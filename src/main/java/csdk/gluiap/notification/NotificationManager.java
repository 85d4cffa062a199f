/*
 * Fetches a player's notifications from the configured subscription endpoint and returns those not
 * yet consumed, while a local table queues consume requests until the server confirms them. The
 * constructor reads the options, then on the shared executor creates the table and starts a drain
 * of rows left over from earlier runs. get() runs on the caller's thread, drops passthroughs
 * already in the table and remembers how many were new. consume() stores a row and requests a
 * drain: at once for the last notification of that query, and after ten seconds otherwise. A drain
 * groups stored passthroughs by user, POSTs each group and deletes the rows the server reports as
 * consumed.
 */
package csdk.gluiap.notification;

import android.content.Context;

import csdk.gluiap.Notification;
import csdk.gluiap.QueryNotificationsEvent;
import csdk.gluiap.gvs.response.GVSNotificationsResponse;
import csdk.gluiap.network.NetworkResponse;
import csdk.gluiap.network.NetworkUtils;
import csdk.gluiap.util.Common;
import csdk.gluiap.util.ConfigUtil;
import csdk.gluiap.util.JsonUtil;
import csdk.gluiap.util.SqlHelper;
import csdk.gluiap.util.log.YLogger;
import csdk.gluiap.util.log.YLoggerFactory;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class NotificationManager {
    private final YLogger mLog = YLoggerFactory.getLogger(this.getClass());

    private static final String TABLE_NAME = "NOTIF";
    private static final String COLUMN_PASSTHROUGH = "p";
    private static final String COLUMN_USER_ID = "u";

    /**
     * Every table access and every consume POST runs as a task here. If the executor rejects a
     * task, table setup and row inserts run inline, but drains are only logged and skipped.
     */
    private ScheduledExecutorService mThreadPool;
    private SqlHelper mDB;
    private String mAppID;
    private String mGssEndpoint;
    private int mTimeout;
    private String mStore;
    /**
     * Holds the number of new notifications from the most recent get(), counted down by each
     * consume(). Only the value 1 makes the next drain start at once.
     */
    private int mLastQueryCount;

    public NotificationManager(final Context context, final Map<String, Object> options, final String store, ScheduledExecutorService tp) {
        mThreadPool = tp;
        mAppID = ConfigUtil.getString(options, "csdk.gluIAP.iapValidation.applicationId", context.getPackageName());
        mGssEndpoint = ConfigUtil.getString(options, "csdk.gluIAP.iapValidation.subscriptionEndpoint");
        // The timeout option is in seconds, capped at 60 with a default of 10, so 90 becomes 60000
        // ms. The cast binds before the multiplication, so the product is computed as an int.
        long timeoutSec = Math.min(60L, ConfigUtil.getLong(options, "csdk.gluIAP.iapValidation.timeout", 10L));
        mTimeout = (int) timeoutSec * 1000;
        // Null, empty and "google" all become "googleplay"; any other store name is kept, but
        // checkAvailable then rejects every request.
        mStore = Common.isNullOrEmpty(store) || store.equals("google") ? "googleplay" : store;

        Runnable r = new Runnable() {
            @Override
            public void run() {
                // The table is created on the pool thread, so mDB stays null until this runs.
                // get() called earlier reports a NullPointerException as its error; consume()
                // adds its row on the pool, behind this task.
                mDB = new SqlHelper(context);
                mDB.createTable(NotificationManager.TABLE_NAME,
                    new String[]{
                        NotificationManager.COLUMN_PASSTHROUGH,
                        NotificationManager.COLUMN_USER_ID,
                    },
                    new String[]{
                        "TEXT",
                        "TEXT",
                    }
                );
                if (mLog.isDebugEnabled()) {
                    List<Map<String, Object>> unconsumed = mDB.query(TABLE_NAME, null);
                    for (int i = 0; i < unconsumed.size(); i++) {
                        mLog.d("UNCONSUMED", "PASSTHROUGH", unconsumed.get(i).get(COLUMN_PASSTHROUGH));
                    }
                }

                // An immediate drain at startup retries rows that were stored but never confirmed.
                NotificationManager.this.doConsuming(true);
            }
        };

        try {
            mThreadPool.execute(r);
        } catch (RejectedExecutionException e) {
            mLog.d("THREAD", "Exception", e.getMessage());
            // The inline fallback blocks the constructor on table creation. The drain it requests
            // is submitted to the same executor and, if that is rejected too, is only logged.
            r.run();
        }
    }

    public void destroy() {
    }

    public QueryNotificationsEvent get(String playerId) {
        Throwable error = this.checkAvailable(playerId);
        List<Notification> newNotifs = null;

        if (error == null) {
            try {
                // With endpoint E and app A this builds
                // E/v2/notifications/googleplay/A/<playerId>, with playerId placed in the path
                // unencoded.
                String url = String.format("%s/v2/notifications/%s/%s/%s", mGssEndpoint, mStore, mAppID, playerId);
                NetworkResponse response = NetworkUtils.sendRequest("GET", new URL(url), null, null, mTimeout);
                if (response.throwable != null) {
                    error = response.throwable;
                } else {
                    if (response.code != 200) {
                        // A non-200 status becomes the error and newNotifs stays null, so the
                        // event carries no list and the count drops to 0.
                        error = new Throwable("HttpError: statusCode = " + response.code);
                    } else {
                        GVSNotificationsResponse resp = GVSNotificationsResponse.build(new String(response.body));

                        newNotifs = new ArrayList<>();
                        if (resp.notifs != null) {
                            for (int i = 0; i < resp.notifs.length; i++) {
                                if (resp.notifs[i] != null) {
                                    // skip notifications already stored locally as consumed
                                    if (!mDB.has(TABLE_NAME, resp.notifs[i].passthrough)) {
                                        newNotifs.add(resp.notifs[i]);
                                    }
                                }
                            }
                        }
                        // A service-level error from the payload is returned together with the
                        // filtered list rather than replacing it.
                        error = resp.getError();
                    }
                }
            } catch (Exception e) {
                error = e;
            }
        }

        // Any failure leaves the count at 0, so every consume that follows schedules the delayed
        // drain.
        mLastQueryCount = newNotifs != null ? newNotifs.size() : 0;
        return new QueryNotificationsEvent(newNotifs, error);
    }

    /**
     * The passthrough is written to the table before any network call, so it survives a failed or
     * skipped POST and is retried by later drains. After a get() with 3 new notifications, the
     * first two consumes schedule drains 10 s out (count 3 to 2, then 2 to 1), and the third sees
     * 1, drains immediately and leaves the count at 0.
     */
    public void consume(final String playerId, final String passthrough) {
        mLog.d("ADD", "passthrough", passthrough);
        Runnable add = new Runnable() {
            @Override
            public void run() {
                mDB.add(TABLE_NAME, new Object[]{
                        passthrough,
                        playerId
                    });
            }
        };

        try {
            mThreadPool.execute(add);
        } catch (RejectedExecutionException e) {
            mLog.d("THREAD", "Exception", e.getMessage());
            add.run();
        }

        if (mLastQueryCount == 1) {
            doConsuming(true);
        } else {
            doConsuming(false);
        }

        if (mLastQueryCount > 0) {
            mLastQueryCount--;
        }

    }

    /**
     * When immd is true the drain runs as soon as the executor is free; when false it is scheduled
     * 10 seconds later. A rejected drain is dropped, and its rows stay for a later drain.
     */
    private void doConsuming(boolean immd) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Map<String, List<String>> ptm = new HashMap<>();
                List<Map<String, Object>> unconsumed = mDB.queryIfHasNew(TABLE_NAME, null);
                for (int i = 0; unconsumed != null && i < unconsumed.size(); i++) {
                    Map<String, Object> item = unconsumed.get(i);
                    String passthrough = ConfigUtil.getString(item, COLUMN_PASSTHROUGH);
                    String userID = ConfigUtil.getString(item, COLUMN_USER_ID);

                    // Rows missing a user or a passthrough are never sent and stay in the table.
                    if (!Common.isNullOrEmpty(userID) && !Common.isNullOrEmpty(passthrough)) {
                        if (!ptm.containsKey(userID)) {
                            ptm.put(userID, new ArrayList<String>());
                        }
                        ptm.get(userID).add(passthrough);
                    }
                }

                for (Map.Entry<String, List<String>> kv : ptm.entrySet()) {
                    // Once the executor is shut down, the remaining users are not sent and their
                    // rows stay queued.
                    if (mThreadPool.isShutdown()) {
                        break;
                    }
                    // Calls the list overload synchronously on this executor thread, one POST per
                    // user.
                    consume(kv.getKey(), kv.getValue());
                }
            }
        };

        try {
            if (immd) {
                mThreadPool.execute(r);
            } else {
                mThreadPool.schedule(r, 10, TimeUnit.SECONDS);
            }
        } catch (RejectedExecutionException e) {
            mLog.d("THREAD", "Exception", e.getMessage());
        }
    }

    /**
     * Sends one user's queued passthroughs in a single POST. A non-200 status or any error is only
     * logged, which leaves the rows for the next drain; rows are deleted only after a 200 reply
     * with no payload error.
     */
    private void consume(String playerId, List<String> passthroughs) {
        mLog.d("CONSUME", "userID", playerId, "passthroughs", passthroughs);
        Throwable error = this.checkAvailable(playerId);
        if (error == null) {
            try {
                Map<String, String> headers = Common.createMap();
                headers.put("Content-Type", "application/json");
                // The body wraps the JSON form of the list as the value of "passthroughs".
                String body = String.format("{\"passthroughs\":%s}", JsonUtil.toJson(passthroughs));
                String url = String.format("%s/v2/notifications/consume/%s/%s/%s", mGssEndpoint, mStore, mAppID, playerId);
                NetworkResponse response = NetworkUtils.sendRequest("POST", new URL(url), headers, body, mTimeout);
                if (response.throwable != null) {
                    error = response.throwable;
                } else {
                    if (response.code != 200) {
                        mLog.d("CONSUME", "statusCode", response.code, "body", new String(response.body));
                        return;
                    }

                    GVSNotificationsResponse resp = GVSNotificationsResponse.build(new String(response.body));
                    error = resp.getError();
                    if (error == null) {
                        if (resp.notifs != null) {
                            for (int i = 0; i < resp.notifs.length; i++) {
                                // Only entries flagged consumed are deleted; any others remain
                                // queued for a later drain.
                                if (resp.notifs[i] != null && resp.notifs[i].consumed) {
                                    mDB.delete(TABLE_NAME, resp.notifs[i].passthrough);
                                    mLog.d("CONSUME", "Success", resp.notifs[i].passthrough);
                                }
                            }
                        }
                        return;
                    }
                }
            } catch (Exception e) {
                error = e;
            }
        }

        // Every path that reaches this line has set error, whether from a failed check, a
        // transport failure, a payload error or a caught exception.
        mLog.d("CONSUME", "Exception", error.getMessage());
    }


    /**
     * Checks run in order and the first failure is returned: a missing endpoint or app id, then an
     * empty player id, then a store other than googleplay.
     */
    private Throwable checkAvailable(String playerId) {
        if (Common.isNullOrEmpty(mGssEndpoint) || Common.isNullOrEmpty(mAppID)) {
            return Common.createError("RequestError", "iapValidation.subscriptionEndpoint and iapValidation.applicationId can't be nil.");
        }
        if (Common.isNullOrEmpty(playerId)) {
            return Common.createError("RequestError", "userID can't be null or empty.");
        }
        if (mStore == null || !mStore.equals("googleplay")) {
            return Common.createError("RequestError", "store is not supported");
        }

        return null;
    }
}
