/*
 * Posts a JSON cache record, built from five string values plus the bundle id, to a fixed URL,
 * doing all the work on one background thread. putData queues a send of new values, and a
 * repeating task resends the last accepted values every minute. doPutData drops any record with an
 * empty field, remembers changed values and clears the send time. sendPutRequset then skips the
 * request until mCacheServiceTimeout seconds have passed since the last successful send. After
 * construction every read and write of the mLast fields runs on the single executor thread, so
 * they need no locking.
 */
package com.nordanix.plugins.gluanalytics;

import android.os.SystemClock;
import android.text.TextUtils;

import com.nordanix.plugins.gluanalytics.network.NetworkResponse;
import com.nordanix.plugins.gluanalytics.network.NetworkUtils;
import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.YLogger;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A wrapper class of cache service
 * This class will send a cache record request to the server with the last given paramemters.
 */

public class CacheService {
    private final YLogger mLog = YLogger.create(getClass());

    private String mBundleId;
    private URL mUrl;
    private Map<String, String> mHeaders;

    /**
     * Single-threaded, so queued putData calls and the periodic resend run one at a time.
     */
    private ScheduledExecutorService mExecutor;

    private String mLastS;
    private String mLastGameName;
    private String mLastUid;
    private String mLastRevId;
    private String mLastSessId;

    private long mLastSentTime;
    /**
     * Least number of seconds between successful sends of unchanged values, measured in elapsed
     * real time.
     */
    private long mCacheServiceTimeout;

    public CacheService(String bundleId, String url, long time) {
        mExecutor = Executors.newSingleThreadScheduledExecutor();
        mBundleId = bundleId;
        try {
            // A malformed URL is only logged, and mUrl stays unset.
            mUrl = new URL(url);
        } catch (Exception e) {
            mLog.i("CacheService", "URL", e.getMessage());
        }
        mHeaders = CollectionUtil.createMap();
        mHeaders.put("Content-Type", "application/json");
        // -1 means nothing has been sent yet, so the first valid record goes out at once.
        mLastSentTime = -1;
        mCacheServiceTimeout = time;
        scheduleUpdate();
    }

    public void destroy() {
        // shutdownNow also cancels the periodic resend. Later putData calls are then rejected, and
        // the caught exception is logged.
        mExecutor.shutdownNow();
    }

    public void putData(final String s, final String game_name, final String uid,
                final String rev_id, final String sess_id, final String bundle_id) {
        try {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // Runs on the executor thread, so the caller returns before any checks or
                    // network work happen.
                    doPutData(s, game_name, uid, rev_id, sess_id);
                }
            });
        } catch (Exception e) {
            mLog.i("CacheService", "Exception", e.getMessage());
        }
    }

    // Schedule periodically
    private void scheduleUpdate() {
        try {
            mExecutor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    // Resends the last accepted values. Until a valid putData arrives they are
                    // null, so each tick is logged and ignored.
                    doPutData(mLastS, mLastGameName, mLastUid, mLastRevId, mLastSessId);
                }
            }, 1, 1, TimeUnit.MINUTES);
        } catch (Exception e) {
            mLog.i("CacheService", "Exception", e.getMessage());
        }
    }

    private void doPutData(String s, String game_name, String uid, String rev_id, String sess_id) {
        if (TextUtils.isEmpty(s) ||
            TextUtils.isEmpty(game_name) ||
            TextUtils.isEmpty(uid) ||
            TextUtils.isEmpty(rev_id) ||
            TextUtils.isEmpty(sess_id)) {
            mLog.i("CacheService", "Ignore", String.format("s=%s, game_name=%s, uid=%s, rev_id=%s, sess_id=%s, bundle_id=%s",
                    s, game_name, uid, rev_id, sess_id, mBundleId));
            return;
        }

        // Any changed value replaces the remembered set and clears the send time, so a new user or
        // session is posted at once instead of waiting out the timeout.
        if (!s.equals(mLastS) ||
            !game_name.equals(mLastGameName) ||
            !uid.equals(mLastUid) ||
            !rev_id.equals(mLastRevId) ||
            !sess_id.equals(mLastSessId)) {
            mLastS = s;
            mLastGameName = game_name;
            mLastUid = uid;
            mLastRevId = rev_id;
            mLastSessId = sess_id;

            // Reset
            mLastSentTime = -1;
        }
        sendPutRequset(s, game_name, uid, rev_id, sess_id);
    }

    private void sendPutRequset(String s, String game_name, String uid, String rev_id, String sess_id) {
        long now = SystemClock.elapsedRealtime() / 1000;
        // For example, with a timeout of 300, a success at 1000 s and now at 1200 s, 200 < 300 so
        // the send is skipped. At 1300 s it goes out.
        if (mLastSentTime >= 0 && ((now - mLastSentTime) < mCacheServiceTimeout)) {
            mLog.i("CacheService", "Ignore", "Not expired");
            return;
        }
        String data = String.format("{\"s\":\"%s\",\"game_name\":\"%s\",\"uid\":\"%s\",\"rev_id\":\"%s\",\"sess_id\":\"%s\",\"bundle_id\":\"%s\"}",
                        s, game_name, uid, rev_id, sess_id, mBundleId);
        mLog.i("CacheService", "Data", data);
        NetworkResponse response = NetworkUtils.sendRequest(
                                    "POST",
                                    mUrl,
                                    mHeaders,
                                    data,
                                    0);
        // Only a response without a throwable counts as sent. After a failure mLastSentTime is
        // left as it was, so a later tick tries again once the timeout allows.
        if (response.throwable == null) {
            // Whitespace is removed so the response body logs on one line.
            String body = (response.body != null) ? (new String(response.body)).replaceAll("\\s", "") : "null";
            mLog.i("CacheService", "SendRequest",  response.code, "Body", body);
            mLastSentTime = now;
        } else {
            mLog.i("CacheService", "SendRequest", response.throwable.getMessage());
        }
    }
}
