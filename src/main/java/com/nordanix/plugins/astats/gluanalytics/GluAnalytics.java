/*
 * Turns analytics calls into JSON event records and sends them to a Kinesis stream through the AWS
 * KinesisRecorder. Each public logging call builds a JSON string with toJson and appends it to an
 * in-memory queue. The queue is drained into the recorder once kinesisInit has created it on the
 * executor. Until then, records wait in the queue. startSession with appStart true creates the
 * recorder, restores the persisted sequence number and starts three timer tasks; stopSession
 * cancels them, so the two calls must be paired. Per-event-type field arrays are built once from
 * the supplied integer-keyed data map and rebuilt when the user id changes.
 */
package com.nordanix.plugins.astats.gluanalytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder;
import com.amazonaws.regions.Regions;
import com.amazonaws.util.IOUtils;
import com.nordanix.plugins.astats.AnalyticsDataGetterImpl;
import com.nordanix.plugins.astats.AnalyticsDataSetterImpl;
import com.nordanix.plugins.astats.AnalyticsImpl;
import com.nordanix.plugins.astats.util.Common;
import com.nordanix.plugins.astats.util.Conversion;
import com.nordanix.plugins.astats.util.Misc;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONStringer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the analytics, data-setter and data-getter interfaces on one object, sharing the
 * event queue, the recorder reference and the sequence counter across the caller's thread,
 * executor tasks and timer tasks.
 */
@SuppressWarnings("unused")
public class GluAnalytics implements AnalyticsImpl, AnalyticsDataSetterImpl, AnalyticsDataGetterImpl {
    
    private static final int HEARTBEAT_PERIOD_MS = 30 * 1000;
    private static final int SAVE_STATE_PERIOD_MS = 30 * 1000;
    private static final int SUBMIT_RECORDS_PERIOD_MS = 30 * 1000;
    
    /**
     * Shared-preferences key for a flag that is written true after the first "apa" event, so later
     * app starts skip that event.
     */
    private static final String APP_INSTALLED_KEY = "appinstalled";
    /**
     * Shared-preferences key under which saveState stores the next sequence number, read back on
     * the next app start.
     */
    private static final String SEQ_NO_KEY = "seq-no";
    
    private final Logger mLog = LoggerFactory.getLogger(getClass());
    
    private final Context mApplicationContext;
    private final ExecutorService mExecutor;
    private final String mStreamName;
    private final URL mGeoLookUpUrl;
    private final boolean mSendSequenceNumber;
    /**
     * Counter for "seq_num"; getAndIncrement in toJson gives each event that carries it a distinct
     * value.
     */
    private final AtomicLong mEventSequenceNumber;
    private String mDeviceId;
    /**
     * Maps each event-type tag ("apa", "evt", "geo", "mtu", "pgr", "cpu") to a flat key/value
     * array that toJson appends to every record of that type; replaced as a whole by setUserId.
     */
    private Map<String, String[]> mExtraFields;
    private final Map<String, String> mDeviceData;
    private final Map<String, String> mSessionStartData;
    private final SharedPreferences mSharedPrefs;
    private final String mKinesisDirectory;
    /**
     * Holds serialized records until a recorder exists; a concurrent queue lets executor and timer
     * threads poll while callers add, and each poll removes a record once.
     */
    private final Queue<String> mEventQueue;
    private final String mAppName;
    private final String mEnvironment;
    /**
     * Private copy of the caller's data so setUserId can change key 180 without touching the
     * caller's map.
     */
    private final Map<Integer, String> mAnalyticsData;
    /**
     * Null until the kinesisInit task sets it; every submit or flush path reads it and does
     * nothing while it is null.
     */
    private final AtomicReference<KinesisRecorder> mKinesisRecorder;
    /**
     * Event types whose records also get a "client_ip" field.
     */
    private final Collection<String> mSendClientIp;
    private final AWSProperties mAWSProperties;
    
    private Timer mTimer;
    
    
    /**
     * Stores the configuration and builds the per-type field tables; no network or recorder work
     * happens here, that waits for startSession.
     */
    public GluAnalytics(Context ctx,
                        ExecutorService executor,
                        String appName,
                        String streamName,
                        String environment,
                        Map<Integer, String> analyticsData,
                        URL geoLookUpUrl,
                        boolean isJailBroken,
                        boolean sendSequenceNumber,
                        SharedPreferences sharedPrefs,
                        String kinesisDirectory,
                        AWSProperties awsProperties) {
        mLog.trace("ctor({}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {})", ctx, executor, appName, streamName, environment,
                analyticsData, geoLookUpUrl, isJailBroken, sendSequenceNumber, sharedPrefs, kinesisDirectory, awsProperties);
        
        // Keeps the application context rather than the given one, since the context is later used
        // from background threads and timer tasks.
        mApplicationContext = ctx.getApplicationContext();
        mExecutor = executor;
        mStreamName = streamName;
        mGeoLookUpUrl = geoLookUpUrl;
        mSendSequenceNumber = sendSequenceNumber;
        mEventSequenceNumber = new AtomicLong();
        // Must be assigned before the next line, because buildExtraFields is passed getDeviceId(),
        // which returns this field; with the order swapped the "s" field would be absent.
        mDeviceId = getDeviceId(analyticsData);
        mExtraFields = buildExtraFields(appName, environment, getDeviceId(), analyticsData);
        mDeviceData = buildDeviceData(analyticsData);
        mSessionStartData = buildSessionStartData(analyticsData);
        mSharedPrefs = sharedPrefs;
        mKinesisDirectory = kinesisDirectory;
        mEventQueue = new ConcurrentLinkedQueue<>();
        mAppName = appName;
        mEnvironment = environment;
        // Copies into a new map so later puts by setUserId stay local to this object.
        mAnalyticsData = new ArrayMap<>();
        mAnalyticsData.putAll(analyticsData);
        mKinesisRecorder = new AtomicReference<>();
        mSendClientIp = new HashSet<>();
        mSendClientIp.add("apa");
        mSendClientIp.add("mtu");
        mSendClientIp.add("pgr");
        mAWSProperties = awsProperties;
        
        // Raises the java.util.logging level of the AWS SDK loggers to WARNING for the whole
        // process, not just this instance.
        disableAWSInternalLogging();
    }
    
    
    /**
     * Builds the json_data payload of the "cpu" event from fixed integer keys; keys 90 and 70 are
     * upper-cased through putUpperCasedIfNotEmpty, which skips null or empty values.
     */
    private static Map<String, String> buildDeviceData(Map<Integer, String> infoMap) {
        
        final Map<String, String> deviceMap = new ArrayMap<>();
        
        putUpperCasedIfNotEmpty(deviceMap, "idfa", infoMap.get(90));
        putUpperCasedIfNotEmpty(deviceMap, "android_id", infoMap.get(70));
        
        Misc.putIfNotEmpty(deviceMap, "m", infoMap.get(22));
        
        Misc.putIfNotEmpty(deviceMap, "d", infoMap.get(20));
        Misc.putIfNotEmpty(deviceMap, "p", infoMap.get(24));
        Misc.putIfNotEmpty(deviceMap, "os", infoMap.get(30));
        Misc.putIfNotEmpty(deviceMap, "tier", infoMap.get(160));
        
        // The four tier-related fields are added only when key 170 holds exactly "1";
        // TextUtils.equals treats a null value as not equal, so it is skipped too.
        final String tierFb = infoMap.get(170);
        if (TextUtils.equals(tierFb, "1")) {
            Misc.putIfNotEmpty(deviceMap, "tierfb", tierFb);
            Misc.putIfNotEmpty(deviceMap, "gpuv", infoMap.get(190));
            Misc.putIfNotEmpty(deviceMap, "gpur", infoMap.get(200));
            Misc.putIfNotEmpty(deviceMap, "cores", infoMap.get(210));
        }
        
        return deviceMap;
    }
    
    
    /**
     * Returns, for each event type, a flat array starting with "event_type" and the tag, followed
     * by the common fields; only "cpu" gets the larger field set that adds os, jb, d, m and c.
     */
    private static Map<String, String[]> buildExtraFields(String appName,
                                                          String environment,
                                                          String deviceId,
                                                          Map<Integer, String> infoMap) {
        
        final Map<String, String> fieldMap = new ArrayMap<>();
        
        Misc.putIfNotEmpty(fieldMap, "kt_v", infoMap.get(140));
        Misc.putIfNotEmpty(fieldMap, "v_maj", infoMap.get(10));
        Misc.putIfNotEmpty(fieldMap, "v_min", infoMap.get(150));
        Misc.putIfNotEmpty(fieldMap, "v_rev", infoMap.get(11));
        Misc.putIfNotEmpty(fieldMap, "game_name", appName);
        Misc.putIfNotEmpty(fieldMap, "env", environment);
        Misc.putIfNotEmpty(fieldMap, "uid", infoMap.get(180));
        Misc.putIfNotEmpty(fieldMap, "s", deviceId);
        
        // Starts from a copy of the common fields so the cpu-only keys do not leak into the other
        // event types.
        final Map<String, String> cpuFieldMap = new ArrayMap<>();
        cpuFieldMap.putAll(fieldMap);
        Misc.putIfNotEmpty(cpuFieldMap, "os", infoMap.get(30));
        Misc.putIfNotEmpty(cpuFieldMap, "jb", infoMap.get(0));
        Misc.putIfNotEmpty(cpuFieldMap, "d", infoMap.get(20));
        Misc.putIfNotEmpty(cpuFieldMap, "m", infoMap.get(22));
        Misc.putIfNotEmpty(cpuFieldMap, "c", infoMap.get(100));
        
        final Map<String, String[]> res = new ArrayMap<>();
        for (String eventType : new String[] { "apa", "evt", "geo", "mtu", "pgr" }) {
            res.put(eventType, flattenWithEventType(fieldMap, eventType));
        }
        res.put("cpu", flattenWithEventType(cpuFieldMap, "cpu"));
        
        return res;
    }
    
    
    /**
     * Payload for SESSION_START events: identifiers upper-cased as in buildDeviceData, plus
     * "opt_out" set to "1" only when key 92 equals "1".
     */
    private static Map<String, String> buildSessionStartData(Map<Integer, String> infoMap) {
        final Map<String, String> data = new ArrayMap<>();
        putUpperCasedIfNotEmpty(data, "idfa", infoMap.get(90));
        putUpperCasedIfNotEmpty(data, "android_id", infoMap.get(70));
        final String optOut = infoMap.get(92);
        if (TextUtils.equals(optOut, "1")) {
            data.put("opt_out", "1");
        }
        return data;
    }
    
    
    /**
     * Serializes the event at call time, so the timestamp, client IP and sequence number reflect
     * when it was logged, not when it is sent.
     */
    private void doLogEvent(String eventTypeTag,
                            String eventName,
                            String stat1,
                            String stat2,
                            String stat3,
                            Integer value,
                            Integer level,
                            Map<String, ? extends Object> jsonMap) {
        final String jsonString = toJson(eventTypeTag, eventName, stat1, stat2, stat3, value, level, jsonMap);
        mEventQueue.add(jsonString);
    }
    
    
    /**
     * Flattens a map into alternating key/value slots after the event_type pair; for example
     * {"os":"A","jb":"0"} with "cpu" gives ["event_type","cpu","os","A","jb","0"], length 2*2+2 =
     * 6.
     */
    private static String[] flattenWithEventType(Map<String, String> destMap, String eventType) {
        final String[] res = new String[destMap.size() * 2 + 2];
        int index = 0;
        res[index++] = "event_type";
        res[index++] = eventType;
        for (Map.Entry<String, String> mapEntry : destMap.entrySet()) {
            res[index++] = mapEntry.getKey();
            res[index++] = mapEntry.getValue();
        }
        return res;
    }
    
    
    /**
     * Drains the queue into the recorder's local store until poll returns null; this saves records
     * only, and sending is left to submitAllRecords.
     */
    private void flushQueueSync(KinesisRecorder kinesisRecorder) {
        for (;;) {
            final String record = mEventQueue.poll();
            if (record == null) {
                break;
            }
            mLog.debug("saveRecord({})", record);
            // A record that fails encoding or saving is logged and dropped, since it was already
            // removed by poll and is not re-queued.
            try {
                kinesisRecorder.saveRecord(record.getBytes("UTF-8"), mStreamName);
            } catch (UnsupportedEncodingException e) {
                mLog.error("Failed to convert data to UTF-8", e);
            } catch (RuntimeException e) {
                mLog.error("Failed to save record: {}", record);
            }
        }
    }
    
    
    /**
     * Returns the Wi-Fi IPv4 address as dotted text, or null when there is no connection info or
     * the address is 0.
     */
    private String getClientIPAddress() {
        final WifiManager wifiManager = (WifiManager)mApplicationContext.getSystemService(Context.WIFI_SERVICE);
        final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ipAddr = wifiInfo != null ? wifiInfo.getIpAddress() : 0;
        return ipAddr != 0 ? String.format(Locale.US, "%d.%d.%d.%d",
                (ipAddr & 0xFF),
                ((ipAddr >> 8) & 0xFF),
                ((ipAddr >> 16) & 0xFF),
                ((ipAddr >> 24) & 0xFF)) : null;
    }
    
    
    private static void disableAWSInternalLogging() {
        java.util.logging.Logger.getLogger("com.amazonaws").setLevel(Level.WARNING);
    }
    
    
    /**
     * Prefers key 90 and falls back to key 70 when key 90 is null or empty; the result is
     * upper-cased with Locale.ENGLISH so the device locale cannot change letters, and is null when
     * the chosen value is null.
     */
    private static String getDeviceId(Map<Integer, String> analyticsData) {
        String id = analyticsData.get(90);
        if (TextUtils.isEmpty(id)) {
            id = analyticsData.get(70);
        }
        return id != null ? id.toUpperCase(Locale.ENGLISH) : null;
    }
    

    /**
     * Creates the Cognito credentials provider and the recorder on the executor because both may
     * do disk work; the recorder stores records in a private app directory named by
     * mKinesisDirectory.
     */
    private void kinesisInit(final AtomicReference<KinesisRecorder> data) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                        mApplicationContext,
                        mAWSProperties.accountId,
                        mAWSProperties.identityPoolId,
                        mAWSProperties.unauthenticatedRoleArn,
                        mAWSProperties.authenticatedRoleArn,
                        Regions.fromName(mAWSProperties.region));
                final KinesisRecorder kinesisRecorder =
                        new KinesisRecorder(mApplicationContext.getDir(mKinesisDirectory, Context.MODE_PRIVATE),
                                Regions.fromName(mAWSProperties.region),
                                credentialsProvider);
                // Published before flushing so other threads can start using the recorder; the
                // flush then moves events that queued up while the recorder did not exist.
                data.set(kinesisRecorder);
                flushQueueSync(kinesisRecorder);
            }
        });
    }
    
    
    /**
     * Fetches geo data from the given URL on the executor and logs it as a "geo" event named after
     * the response's "country" value.
     */
    private void logGeoInfo(final URL geoUrl) {
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // The request and response times are added to the payload in milliseconds,
                    // unlike the "ts" field, which is in seconds.
                    final long requestTimestamp = System.currentTimeMillis();
                    final HttpURLConnection urlConnection = (HttpURLConnection) geoUrl.openConnection();
                    InputStream in = null;
                    final String geoResp;
                    final long responseTimestamp;
                    try {
                        in = new BufferedInputStream(urlConnection.getInputStream());
                        geoResp = IOUtils.toString(in);
                        responseTimestamp = System.currentTimeMillis();
                    } finally {
                        if (in != null) {
                            in.close();
                        }
                        urlConnection.disconnect();
                    }
                    final Map<String, Object> geoJson = Misc.parseJsonObject(geoResp);
                    geoJson.put("req_ts", requestTimestamp);
                    geoJson.put("resp_ts", responseTimestamp);
                    doLogEvent("geo", (String) geoJson.get("country"), "IP_LOOKUP", null, null, null, null, geoJson);
                    // Submits right away on this executor thread instead of waiting for the next
                    // SubmitRecords tick.
                    tryKinesisSubmitRecordsSync();
                } catch (JSONException | IOException | RuntimeException e) {
                    final String errorMessage = String.format("Failed to get/parse geo info from %s", geoUrl.toString());
                    mLog.warn(errorMessage, e);
                }
            }
        });
    }
    
    
    private static void putUpperCasedIfNotEmpty(Map<String, ? super String> destMap, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            destMap.put(key, value.toUpperCase(Locale.ENGLISH));
        }
    }
    
    
    /**
     * Persists the next sequence number asynchronously through apply(); it runs every 30 seconds
     * from the timer and once more in stopSession.
     */
    private void saveState() {
        mSharedPrefs.edit()
                .putLong(SEQ_NO_KEY, mEventSequenceNumber.get())
                .apply();
    }
    
    
    /**
     * On app start logs "cpu" and APP_START before SESSION_START, so all three are queued in that
     * order; then asks for a send.
     */
    private void startSessionImpl(boolean appStart) {
        if (appStart) {
            doLogEvent("cpu", null, null, null, null, null, null, mDeviceData);
            doLogEvent("evt", "APP_START", "APP", "APP_START", null, null, null, null);
        }
        doLogEvent("evt", "SESSION_START", "APP", "SESSION_START", null, null, null, mSessionStartData);
        tryKinesisSubmitRecords();
    }
    
    
    /**
     * Builds one record with fields in a fixed order: n, st1 to st3, v, l, ts, then client_ip for
     * listed types, seq_num if enabled, the type's extra fields, and json_data last. A
     * JSONException is rethrown via Common.propagate.
     */
    private String toJson(String eventTypeTag,
                          String eventName,
                          String stat1,
                          String stat2,
                          String stat3,
                          Integer value,
                          Integer level,
                          Map<String, ? extends Object> jsonMap) {
        // Whole seconds are used, written as a string; for example 123456789 ms becomes "123456".
        final long timestamp = System.currentTimeMillis() / 1000;
        try {
            final JSONStringer jsonStringer = new JSONStringer().object();
            Misc.putIfNotEmpty(jsonStringer, "n", eventName);
            Misc.putIfNotEmpty(jsonStringer, "st1", stat1);
            Misc.putIfNotEmpty(jsonStringer, "st2", stat2);
            Misc.putIfNotEmpty(jsonStringer, "st3", stat3);
            Misc.putIfNotNull(jsonStringer, "v", value);
            Misc.putIfNotNull(jsonStringer, "l", level);
            jsonStringer.key("ts").value(String.valueOf(timestamp));
            if (mSendClientIp.contains(eventTypeTag)) {
                Misc.putIfNotEmpty(jsonStringer, "client_ip", getClientIPAddress());
            }
            if (mSendSequenceNumber) {
                jsonStringer
                        .key("seq_num").value(mEventSequenceNumber.getAndIncrement());
            }
            // Looks up the precomputed array for this tag and writes its pairs by stepping two
            // slots at a time.
            final String[] extraFields = mExtraFields.get(eventTypeTag);
            for (int i = 0; i < extraFields.length; i += 2) {
                jsonStringer
                        .key(extraFields[i]).value(extraFields[i + 1]);
            }
            // json_data is written only for a non-null, non-empty map.
            if (jsonMap != null && !Misc.isEmpty(jsonMap)) {
                jsonStringer.key("json_data");
                Misc.cleanMapValue(jsonStringer, jsonMap);
            }
            jsonStringer.endObject();
            return jsonStringer.toString();
        } catch (JSONException e) {
            throw Common.propagate(e);
        }
    }
    
    
    /**
     * Schedules a drain of the queue into the recorder without submitting; it is a no-op until
     * kinesisInit has set the recorder.
     */
    private void tryFlushQueue() {
        final KinesisRecorder kinesisRecorder = mKinesisRecorder.get();
        if (kinesisRecorder != null) {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    flushQueueSync(kinesisRecorder);
                }
            });
        }
    }
    
    
    /**
     * Asynchronous wrapper that runs tryKinesisSubmitRecordsSync on the executor, and only once a
     * recorder exists.
     */
    private void tryKinesisSubmitRecords() {
        final KinesisRecorder kinesisRecorder = mKinesisRecorder.get();
        if (kinesisRecorder != null) {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    tryKinesisSubmitRecordsSync();
                }
            });
        }
    }
    
    
    /**
     * Flushes pending records first so submitAllRecords also sends what was logged since the last
     * flush.
     */
    private void tryKinesisSubmitRecordsSync() {
        final KinesisRecorder kinesisRecorder = mKinesisRecorder.get();
        if (kinesisRecorder != null) {
            flushQueueSync(kinesisRecorder);
            try {
                kinesisRecorder.submitAllRecords();
            } catch (AmazonClientException e) {
                mLog.warn("Failed to send events. {}", e.getMessage());
            }
        }
    }
    
    
    @Override
    public String getDeviceId() {
        return mDeviceId;
    }
    
    
    @Override
    public String getEnvironment() {
        return mEnvironment;
    }
    
    
    @Override
    public String getGameName() {
        return mAppName;
    }
    
    
    @Override
    public void logEvent(String eventName,
                         String stat1,
                         String stat2,
                         String stat3,
                         Integer value,
                         Integer level,
                         Map<String, ? extends Object> jsonMap) {
        // Every public event goes through the "evt" type; the flush is only requested here, and
        // the actual send waits for the SubmitRecords timer or a session call.
        doLogEvent("evt", eventName, stat1, stat2, stat3, value, level, jsonMap);
        tryFlushQueue();
    }
    
    
    /**
     * Stores the new user id under key 180 and rebuilds every per-type field array, so only events
     * logged after this call carry the new "uid".
     */
    @Override
    public void setUserId(String userId) {
        mLog.trace("setUserId({})", userId);
        mAnalyticsData.put(180, userId);
        mExtraFields = buildExtraFields(mAppName, mEnvironment, getDeviceId(), mAnalyticsData);
    }
    
    
    /**
     * Each call creates a fresh Timer, so it must be matched by stopSession, which cancels it.
     */
    @Override
    public void startSession(boolean appStart) {
        mLog.trace("startSession({})", appStart);
        mTimer = new Timer();
        if (appStart) {
            // Starts the asynchronous recorder setup first; events logged below are queued and
            // flushed once it finishes.
            kinesisInit(mKinesisRecorder);
            // Reset to 0 so an unreadable or rejected stored value leaves the counter at 0.
            mEventSequenceNumber.set(0);
            boolean appInstalled = false;
            long seqNo = 0;
            try {
                appInstalled = mSharedPrefs.getBoolean(APP_INSTALLED_KEY, false);
            } catch (RuntimeException e) {
                final String errorMessage =
                        String.format("Failed to get a boolean %s property", APP_INSTALLED_KEY);
                mLog.error(errorMessage, e);
            }
            try {
                seqNo = mSharedPrefs.getLong(SEQ_NO_KEY, 0);
            } catch (RuntimeException e) {
                final String errorMessage =
                        String.format("Failed to get a long %s property", SEQ_NO_KEY);
                mLog.error(errorMessage, e);
            }
            // Accepts stored values from 0 up to but not including 9000000000000000000; for
            // example a stored -1 is rejected, logged as a "bad-seqno" event with v "-1", and the
            // count restarts from 0.
            if (seqNo >= 0 && seqNo < 9000000000000000000L) {
                mEventSequenceNumber.set(seqNo);
            } else {
                // we probably have a bad sequence number in shared prefs - reset and report back
                mLog.warn("seq-no ({}) is out of a valid range - reset", seqNo);
                final Map<String, Object> data = new ArrayMap<>();
                data.put("v", String.valueOf(seqNo));
                doLogEvent("evt", "bad-seqno", "ANDROID", "ASTATS_GLU_ANALYTICS", null, null, null, data);
            }
            // The "apa" event is logged once per installation state; the flag is written right
            // after, so later app starts skip it.
            if (!appInstalled) {
                doLogEvent("apa", null, null, null, null, null, null, null);
                mSharedPrefs.edit()
                        .putBoolean(APP_INSTALLED_KEY, true)
                        .apply();
            }
            startSessionImpl(true);
            // The geo lookup is made only on app start, not on resumed sessions.
            logGeoInfo(mGeoLookUpUrl);
        } else {
            startSessionImpl(false);
        }
        // The heartbeat fires immediately and then every 30 s at a fixed rate, so a "pgr" event is
        // queued at every session start.
        mTimer.scheduleAtFixedRate(new HeartBeatEvent(), 0, 30000);
        // Sending starts 30 s after start and repeats every 30 s at a fixed rate, on the timer
        // thread, because it calls the synchronous variant.
        mTimer.scheduleAtFixedRate(new SubmitRecords(), 1000*30, 1000*30);
        // Saving state uses fixed-delay scheduling, so a late run shifts the following runs
        // instead of catching up.
        mTimer.schedule(new SaveState(), 1000*30, 1000*30);
    } // startSession
    
    
    /**
     * Logs SESSION_STOP, requests an asynchronous send, saves the sequence number and stops all
     * timer tasks; it requires startSession to have created mTimer.
     */
    @Override
    public void stopSession() {
        mLog.trace("stopSession()");
        doLogEvent("evt", "SESSION_STOP", "APP", "SESSION_STOP", null, null, null, null);
        tryKinesisSubmitRecords();
        saveState();
        mTimer.cancel();
    }
    
    
    @Override
    public void trackRevenueInUsd(double amt,
                                  String stat1,
                                  String stat2,
                                  String stat3,
                                  Map<String, ? extends Object> jsonMap) {
        // Revenue events use type "mtu", carry the amount converted by Conversion.usdToCents as
        // "v", and include the client IP.
        doLogEvent("mtu", null, stat1, stat2, stat3, Conversion.usdToCents(amt), null, jsonMap);
        tryFlushQueue();
    }
    
    
    /**
     * Queues a "pgr" record on each timer tick and asks the executor to move it into the recorder.
     */
    private class HeartBeatEvent extends TimerTask {
        @Override
        public void run() {
            doLogEvent("pgr", null, null, null, null, null, null, null);
            tryFlushQueue();
        }
    }
    
    
    /**
     * Flushes and submits on the timer thread itself, so a slow network call delays later ticks of
     * this timer.
     */
    private class SubmitRecords extends TimerTask {
        @Override
        public void run() {
            tryKinesisSubmitRecordsSync();
        }
    }
    
    
    /**
     * Periodic call to saveState, so the stored sequence number stays close to the live counter
     * even if stopSession never runs.
     */
    private class SaveState extends TimerTask {
        @Override
        public void run() {
            saveState();
        }
    }
    
} // GluAnalytics
