/*
 * Analytics adapter that forwards custom events and revenue to the Kontagent SDK, holding them
 * back until a session is running. logEvent and trackRevenueInUsd turn their arguments into a
 * string parameter map and append it to one of two queues. While mStartedSession is true, each
 * call drains its queue at once; otherwise startSession drains both after opening the SDK session.
 * The constructor prepares session-start fields and a jailbreak flag, and createParams merges the
 * flag into the data JSON of every event.
 */
package com.nordanix.plugins.astats.kontagent;

import android.content.Context;
import android.text.TextUtils;

import com.nordanix.plugins.astats.AnalyticsImpl;
import com.nordanix.plugins.astats.util.Conversion;
import com.nordanix.plugins.astats.util.Misc;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class Kontagent implements AnalyticsImpl {
    /**
     * The data map is keyed by the KONTAGENT_* constants below; the "1".equals checks treat a
     * missing key as not set.
     */
    public Kontagent(Context context, String key, boolean testMode, Map<Integer,String> data) {
        mLog.entry(context, key, testMode, data);
        mApplicationContext = context.getApplicationContext();
        mKey = key;
        mMode = testMode ? "test" : "production";

        mSessionStartData = new JSONObject();
        // Put data which will be used only at session start
        try {
            // glu_device is added only when the value is exactly the string 1; any other value
            // omits it.
            if ("1".equals(data.get(KONTAGENT_GLU_DEVICE))) {
                mSessionStartData.put("glu_device", "1");
            }
            Misc.putIfNotEmpty(mSessionStartData, "country", data.get(KONTAGENT_TU_COUNTRY));
            Misc.putIfNotEmpty(mSessionStartData, "language", data.get(KONTAGENT_TUL_LANGUAGE));
            Misc.putIfNotEmpty(mSessionStartData, "aid", data.get(KONTAGENT_AID));
            Misc.putIfNotEmpty(mSessionStartData, "device_id", data.get(KONTAGENT_DEVICE_ID));
            Misc.putIfNotEmpty(mSessionStartData, "idfa", data.get(KONTAGENT_IDFA));
        }
        catch (JSONException ex) {
            throw new IllegalArgumentException("Failed to build session start data", ex);
        }

        mEventData = new HashMap<>();
        // Put jailbreak parameter to all events
        if ("1".equals(data.get(KONTAGENT_JAILBREAK))) {
            // Unlike the session-start fields, jb goes into mEventData and therefore into the data
            // JSON of every event, revenue included.
            mEventData.put("jb", "1");
        }

        mStartedSession = false;
        mLogEventQueue = new ConcurrentLinkedQueue<KontagentEventData>();
        mRevenueEventQueue = new ConcurrentLinkedQueue<KontagentEventData>();
    }

    @Override
    public void logEvent(String name,
                         String st1, String st2, String st3,
                         Integer v, Integer l, JSONObject data) {
        Map<String, String> params = createParams(st1, st2, st3, v, l, data);
        String eventName;
        // An empty or null name falls back to the most specific non-empty subtype, st3, then st2,
        // then st1, else the literal null; e.g. an empty name with st1 APP, st2 LOGIN and an empty
        // st3 gives LOGIN.
        if (TextUtils.isEmpty(name)) {
            eventName = "null";
            String[] names = {st3, st2, st1};
            for (String n : names) {
                if (!TextUtils.isEmpty(n)) {
                    eventName = n;
                    break;
                }
            }
        }
        else {
            eventName = name;
        }

        // Always queued first, even during a session, so the event goes out behind any events
        // buffered earlier in the same queue.
        mLogEventQueue.add(KontagentEventData.createLogEventData(eventName, params));
        if (mStartedSession) {
            flushLogEventQueue();
        }
    }

    @Override
    public void trackRevenueInUsd(BigDecimal price,
                                  String st1, String st2, String st3,
                                  JSONObject data) {
        Map<String, String> params = createParams(st1, st2, st3, null, null, data);
        // The SDK call takes an integer amount, obtained from Conversion.usdToCents.
        int intPrice = Conversion.usdToCents(price);

        mRevenueEventQueue.add(KontagentEventData.createRevenueEventData(intPrice, params));
        if (mStartedSession) {
            flushRevenueEventQueue();
        }
    }

    @Override
    public void startSession(boolean appStart) {
        mLog.entry(appStart);

        // Only an app start matches the SDK's debug logging to this logger and sends device
        // information.
        if (appStart) {
            if (mLog.isDebugEnabled()) {
                com.kontagent.Kontagent.enableDebug();
            }
            else {
                com.kontagent.Kontagent.disableDebug();
            }

            // When no session was running, events logged inside startSessionImpl are only queued,
            // so on a first start they reach the SDK after sendDeviceInformation, in the flush
            // below.
            startSessionImpl(true);
            com.kontagent.Kontagent.sendDeviceInformation(/*variables=*/null);
        }
        else { // With reuse session we must withdraw APP_START
            startSessionImpl(false);
        }

        // Setting the flag before flushing means any event logged from here on is sent directly.
        mStartedSession = true;
        flushLogEventQueue();
        flushRevenueEventQueue();
    }

    @Override
    public void stopSession() {
        mLog.entry();

        // Logged while mStartedSession is still true, so SESSION_STOP is sent before the SDK
        // session stops; clearing the flag first would leave it queued until the next start.
        logEvent("SESSION_STOP", "APP", "SESSION_STOP", null, null, null, null);
        com.kontagent.Kontagent.stopSession();
        mStartedSession = false;
    }

    private Map<String, String> createParams(String st1, String st2, String st3,
                                             Integer v, Integer l, JSONObject data) {
        Map<String, String> ret = new HashMap<String, String>();
        Misc.putIfNotEmpty(ret, "st1", st1);
        Misc.putIfNotEmpty(ret, "st2", st2);
        Misc.putIfNotEmpty(ret, "st3", st3);
        if (v != null) {
            ret.put("v", String.valueOf(v));
        }
        if (l != null) {
            ret.put("l", String.valueOf(l));
        }

        // The data JSON is built only when there is caller data or a jailbreak flag; caller keys
        // win on a conflict, with a warning, and keys whose opt value is null are skipped.
        if (data != null || !mEventData.isEmpty()) {
            // Merge event data (data) and internal (mEventData)
            try {
                JSONObject jsonData = new JSONObject();
                if (data != null) {
                    Iterator<String> keys = data.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        Object val = data.opt(key);
                        if (val != null) {
                            jsonData.put(key, val);
                        }
                    }
                }

                for (Map.Entry<String, String> entry : mEventData.entrySet()) {
                    if (jsonData.has(entry.getKey())) {
                        mLog.warn("Conflicting key {} in data", entry.getKey());
                    }
                    else {
                        jsonData.put(entry.getKey(), entry.getValue());
                    }
                }

                String sJsonData = jsonData.toString();
                String validatedJsonData = validateJsonData(sJsonData);

                ret.put("data", validatedJsonData);
            }
            catch (JSONException ex) {
                throw new RuntimeException("Failed to create JSON data", ex);
            }
        }

        return ret;
    }

    private String validateJsonData(String data) {
        // Serialized data longer than 1250 characters is replaced as a whole by a dropped_data
        // marker, not truncated.
        if (data != null && data.length() > MAX_JSON_DATA_LENGTH) {
            mLog.warn("JSON data is too long {} chars (max={}). Data is dropped",
                    data.length(), MAX_JSON_DATA_LENGTH);
            data = "{\"dropped_data\":true}";
        }

        return data;
    }

    private void startSessionImpl(boolean appStart) {
        com.kontagent.Kontagent.startSession(mKey, mApplicationContext, mMode);
        if (appStart) {
            logEvent("APP_START", "APP", "APP_START", null, null, null, null);
        }
        // Session-start fields travel only with SESSION_START, as its data JSON.
        logEvent("SESSION_START", "APP", "SESSION_START", null, null, null, mSessionStartData);
    }

    /**
     * Polls until the queue is empty, so events added during the flush go out in the same pass.
     */
    private void flushLogEventQueue() {
        while (true) {
            KontagentEventData event = mLogEventQueue.poll();
            if (event == null) {
                break;
            }

            String name = event.getName();
            Map<String, String> params = event.getParams();
            mLog.debug("customEvent({}, {})", name, params);
            com.kontagent.Kontagent.customEvent(name, params);
        }
    }

    private void flushRevenueEventQueue() {
        while (true) {
            KontagentEventData event = mRevenueEventQueue.poll();
            if (event == null) {
                break;
            }

            int price = event.getPrice();
            Map<String, String> params = event.getParams();
            mLog.debug("revenueTracking({}, {})", price, params);
            com.kontagent.Kontagent.revenueTracking(price, params);
        }
    }

    private static final int MAX_JSON_DATA_LENGTH = 1250;

    // Keys of the init data map
    private static final int KONTAGENT_JAILBREAK = 0;
    /**
     * Only these seven keys are read from the init map; any other entries are ignored.
     */
    private static final int KONTAGENT_GLU_DEVICE = 40;
    private static final int KONTAGENT_TU_COUNTRY = 50;
    private static final int KONTAGENT_TUL_LANGUAGE = 60;
    private static final int KONTAGENT_AID = 70;
    private static final int KONTAGENT_DEVICE_ID = 80;
    private static final int KONTAGENT_IDFA = 90;

    private final Context mApplicationContext;
    private final String mKey;
    private final Map<String, String> mEventData;
    private final JSONObject mSessionStartData;
    private final String mMode;

    private ConcurrentLinkedQueue<KontagentEventData> mLogEventQueue;
    private ConcurrentLinkedQueue<KontagentEventData> mRevenueEventQueue;

    private boolean mStartedSession;
    private final XLogger mLog = XLoggerFactory.getXLogger(getClass());
}
