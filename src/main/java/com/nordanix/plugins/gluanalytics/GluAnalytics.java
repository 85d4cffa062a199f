/*
 * Public calls may come from any thread, and most hand their work to a Handler on the given
 * looper, so record building, sequence numbering, session requests and stream flushes run one task
 * at a time in posting order. init posts the start-up task, which resolves the device id, loads
 * the sequence number and revenue id, records the install, start and session events, and looks up
 * the geo location; events posted before init run first and go without those ids. The ids, session
 * and location are volatile so getters and other-thread calls can read them, while mSeqNo,
 * mOrphanEvents and mPaused are touched only inside looper tasks. Custom properties live in a
 * concurrent map that any thread may write. Every analytics event ends in the ten-argument record,
 * while player-profile updates go through ppsUpdate to a second stream.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import com.nordanix.plugins.gluanalytics.eventbus.GluEventBus;
import com.nordanix.plugins.gluanalytics.kvstore.StringStore;
import com.nordanix.plugins.gluanalytics.network.NetworkResponse;
import com.nordanix.plugins.gluanalytics.network.NetworkUtils;
import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.Common;
import com.nordanix.plugins.gluanalytics.util.ConfigUtil;
import com.nordanix.plugins.gluanalytics.util.Conversion;
import com.nordanix.plugins.gluanalytics.util.GoogleAdvertisingIDUtil;
import com.nordanix.plugins.gluanalytics.util.YLogger;

import java.math.BigDecimal;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * The analytics core: turns events into JSON records on the Kinesis stream (flushed at once for
 * critical events), sends player-profile (PPS) updates, keeps the session, revenue and device ids,
 * looks up the geo location and shares what it knows through the StringStore, the cache service
 * and its callback. All work runs in order on the looper's thread.
 */
public class GluAnalytics implements IAnalytics, IAnalyticsParametersGetter {
    /**
     * Preference keys under which the install flag, the next sequence number and the revenue id
     * persist across launches.
     */
    private static final String APP_INSTALLED_KEY = "appinstalled";
    private static final String SEQ_NO_KEY = "seq-no";
    private static final String REV_ID_KEY = "revid";
    /**
     * Applies to both the session and the geo GET requests, each of which can block the looper
     * thread for up to ten seconds.
     */
    private static final int NETWORK_TIMEOUT_MS = 10000;

    private final YLogger mLog = YLogger.create(getClass());

    private final Context mContext;
    private final Handler mHandler;
    private final String mAppName;
    private final String mEnvironment;
    private final String mBuildTag;
    private final Map<String, Object> mCustomProperties;
    private final URL mGeoPublishUrl;
    private final String mSessionEndpoint;
    private final SharedPreferences mPreferences;
    private final IRecordStream mKinesis;
    private final String mStreamName;
    private final IRecordStream mPps;
    private final String mPpsStreamName;
    private final String mPpsAppId;
    private final String mPpsMarketplace;
    private final String mPpsEnvironment;
    private final IPerformance mPerformance;
    /**
     * Number of records made without a session id before record asks the endpoint for one again.
     */
    private final long mSessionLimitOrphanEvent;
    private final boolean mUseRevID;
    private final boolean mSetUIDFromRtConf;
    private final boolean mTomography;
    private final boolean mSendPenguinMTU;
    private final Set<String> mCriticalEvents;
    private final CacheService mCacheService;
    private final boolean mSendClientIp;
    private final boolean mSendSequenceNumber;

    /**
     * Volatile because these are written inside looper tasks but read by the getters and by calls
     * such as internal_trackRevenueInUsd on the caller's thread.
     */
    private volatile IAnalyticsCallback mCallback;
    private volatile String mDeviceId;
    private volatile String mAdvertisingId;
    private volatile String mSessionId;
    private volatile String mRevId;
    private volatile String mUserId;
    private volatile GeoLocation mGeoLocation;
    private GluAnalyticsPinpoint mPinpoint;
    /**
     * Read and written only inside looper tasks, so they need no locking; mSeqNo is the number the
     * next record will carry.
     */
    private long mSeqNo;
    private long mOrphanEvents;
    private boolean mPaused;

    public GluAnalytics(Context context, Looper looper, String appName, String environment, String buildTag,
                        Map<String, Object> customProperties, URL geoPublishUrl, String sessionEndpoint,
                        SharedPreferences sharedPreferences, IRecordStream kinesis, String streamName,
                        IRecordStream pps, String ppsStreamName, String ppsAppId, String ppsMarketplace,
                        String ppsEnvironment, IPerformance performance, long sessionLimitOrphanEvent,
                        boolean useRevID, boolean setUIDFromRtConf, boolean tomography, boolean sendPenguinMTU,
                        List<Object> criticalEvents, CacheService cacheService, boolean sendClientIp,
                        boolean sendSequenceNumber) {
        mContext = context;
        mHandler = new Handler(looper);
        mAppName = appName;
        mEnvironment = environment;
        mBuildTag = buildTag;
        // A concurrent map, because setCustomProperties may run on any thread while records read
        // it on the looper thread; putCustomProperties skips null keys and values, which this map
        // type rejects.
        mCustomProperties = new ConcurrentHashMap<String, Object>();
        putCustomProperties(customProperties);
        mGeoPublishUrl = geoPublishUrl;
        mSessionEndpoint = sessionEndpoint;
        mPreferences = sharedPreferences;
        mKinesis = kinesis;
        mStreamName = streamName;
        mPps = pps;
        mPpsStreamName = ppsStreamName;
        mPpsAppId = ppsAppId;
        mPpsMarketplace = ppsMarketplace;
        mPpsEnvironment = ppsEnvironment;
        mPerformance = performance;
        mSessionLimitOrphanEvent = sessionLimitOrphanEvent;
        mUseRevID = useRevID;
        mSetUIDFromRtConf = setUIDFromRtConf;
        mTomography = tomography;
        mSendPenguinMTU = sendPenguinMTU;
        mCriticalEvents = new HashSet<String>();
        if (criticalEvents != null) {
            for (Object event : criticalEvents) {
                // Each entry is turned into a string and lowercased with the English locale, so a
                // list holding "Purchase" lets isCritical match both "PURCHASE" and "purchase"; a
                // null entry becomes "null".
                mCriticalEvents.add(String.valueOf(event).toLowerCase(Locale.ENGLISH));
            }
        }
        mCacheService = cacheService;
        mSendClientIp = sendClientIp;
        mSendSequenceNumber = sendSequenceNumber;
    }

    public void enablePinpoint(GluEventBus eventBus) {
        // The Pinpoint helper gets this instance to call back into, and destroy releases it.
        mPinpoint = new GluAnalyticsPinpoint(eventBus, this);
    }

    // =========================================================================
    // Lifecycle
    // =========================================================================

    @Override
    public void init(IAnalyticsCallback backRef) {
        // Set before posting, so the start-up task and its onInit call see the callback.
        mCallback = backRef;
        mPerformance.internal_SetAnalytics(this);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                initOnThread();
            }
        });
    }

    private void initOnThread() {
        // The advertising-id lookup blocks, which is why it runs here on the looper thread;
        // without an ad id the device id falls back to ANDROID_ID, and it stays null if both fail.
        mAdvertisingId = advertisingId();
        mDeviceId = mAdvertisingId != null ? mAdvertisingId : androidId();
        // Loaded before the first record so numbering continues from the value saveState last
        // stored, or starts at 0 on a first launch.
        mSeqNo = mPreferences.getLong(SEQ_NO_KEY, 0);
        if (mUseRevID) {
            // The revenue id is created once and kept in preferences, so later launches reuse it.
            mRevId = mPreferences.getString(REV_ID_KEY, null);
            if (mRevId == null) {
                mRevId = UUID.randomUUID().toString();
                mPreferences.edit().putString(REV_ID_KEY, mRevId).apply();
            }
        }
        StringStore.set(StringStore.Key.ANALYTICS_ID, mDeviceId);
        StringStore.set(StringStore.Key.ANALYTICS_APP_NAME, mAppName);
        StringStore.set(StringStore.Key.ANALYTICS_ENV, mEnvironment);
        StringStore.set(StringStore.Key.REV_ID, mRevId);

        // The flag is set after the install record even when usage sharing drops that record, so
        // APP_INSTALL is attempted only on the first launch.
        if (!mPreferences.getBoolean(APP_INSTALLED_KEY, false)) {
            record("apa", null, "APP", "APP_INSTALL", null, null, null, null);
            mPreferences.edit().putBoolean(APP_INSTALLED_KEY, true).apply();
        }
        if (mTomography) {
            internal_logCpuEvent(mCustomProperties);
        }
        // These records run before startSession, so they carry no sess_id.
        record("evt", "APP_START", "APP", "APP_START", null, null, null, mCustomProperties);
        // The first call passes false because onInit already reports the first session id.
        startSession(false);
        if (mUseRevID) {
            // This only posts a PPS task, which runs after the whole start-up task ends.
            internal_setRevID(mRevId, "USD", false);
        }

        IAnalyticsCallback callback = mCallback;
        if (callback != null) {
            callback.onInit(mEnvironment, mDeviceId, mSessionId, mAppName,
                    ConfigUtil.getString(mCustomProperties, "applicationVersion"), mRevId);
        }
        // Runs after onInit, so the callback does not wait for the geo request.
        lookUpGeoLocation();
        mPerformance.internal_LogLaunchOverhead();
        // Sends the install, start, session and geo records made during start-up.
        mKinesis.flush();
    }

    /**
     * A session id from the session endpoint; records go without one until it is had. The first
     * session's id goes out with onInit.
     */
    private void startSession(boolean notify) {
        // A blocking request that yields null on any failure; resetting the orphan count starts a
        // fresh count for the new session.
        mSessionId = requestSessionId();
        mOrphanEvents = 0;
        StringStore.set(StringStore.Key.SESSION_ID, mSessionId);
        IAnalyticsCallback callback = mCallback;
        // The callback hears only of an id actually obtained.
        if (notify && mSessionId != null && callback != null) {
            callback.onUpdateSessionId();
        }
        record("evt", "SESSION_START", "APP", "SESSION_START", null, null, null, null);
        // Passes the new session id, together with the other ids, to the cache service.
        putCacheServiceData();
    }

    private String requestSessionId() {
        try {
            // String.valueOf sends a null device id as "null" instead of throwing, and both values
            // are URL-encoded, so an app name "My Game" is sent as "My+Game".
            URL url = new URL(mSessionEndpoint + "?s=" + URLEncoder.encode(String.valueOf(mDeviceId), "UTF-8")
                    + "&game_name=" + URLEncoder.encode(mAppName, "UTF-8"));
            NetworkResponse response = NetworkUtils.sendRequest("GET", url, null, null, NETWORK_TIMEOUT_MS);
            // A transport error or any status other than 200 gives null, which callers treat as
            // having no session.
            if (response.throwable != null || response.code != 200) {
                mLog.i("SESSION.ERROR", "c", response.code, "e", response.throwable);
                return null;
            }
            // The id is read from the sessionID field of the JSON body; parse failures fall to the
            // catch below.
            return Common.emptyToNull(ConfigUtil.getString(
                    CollectionUtil.parseJsonObject(new String(response.body, StandardCharsets.UTF_8)), "sessionID"));
        } catch (Exception e) {
            mLog.i("SESSION.ERROR", "e", e);
            return null;
        }
    }

    private void lookUpGeoLocation() {
        // Taken before the request, so req_ts and resp_ts bracket the round trip in milliseconds.
        final long requestTimestamp = System.currentTimeMillis();
        NetworkResponse response = NetworkUtils.sendRequest("GET", mGeoPublishUrl, null, null, NETWORK_TIMEOUT_MS);
        if (response.throwable != null || response.code != 200) {
            mLog.i("GEO.ERROR", "c", response.code, "e", response.throwable);
            return;
        }
        try {
            Map<String, Object> geo = CollectionUtil.parseJsonObject(new String(response.body, StandardCharsets.UTF_8));
            GeoLocation location = new GeoLocation(ConfigUtil.getString(geo, "country"), ConfigUtil.getString(geo, "ip"));
            mGeoLocation = location;
            StringStore.set(StringStore.Key.LOCATION_ISO_CODE, location.isoCountryCode);
            StringStore.set(StringStore.Key.LOCATION_IP_ADDRESS, location.ipAddress);
            // The timestamps are added to the parsed map itself, which then goes out as the
            // record's json_data, with the country code as the record name.
            geo.put("req_ts", requestTimestamp);
            geo.put("resp_ts", System.currentTimeMillis());
            record("geo", location.isoCountryCode, "IP_LOOKUP", null, null, null, null, geo);
        } catch (JSONException | RuntimeException e) {
            mLog.i("GEO.ERROR", "e", e);
        }
    }

    private void putCacheServiceData() {
        // The cache service is optional; when it is null, the ids are not shared this way.
        if (mCacheService != null) {
            mCacheService.putData(mDeviceId, mAppName, mUserId, mRevId, mSessionId, mContext.getPackageName());
        }
    }

    @Override
    public void destroy() {
        // Performance tracking stops at once on the caller's thread.
        mPerformance.destroy();
        // Saving the sequence number and flushing both streams run as a looper task after all
        // earlier-queued events, while the Pinpoint, cache service, StringStore and callback
        // teardown below run immediately on the caller's thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                saveState();
                mKinesis.flush();
                mPps.flush();
            }
        });
        if (mPinpoint != null) {
            mPinpoint.destroy();
        }
        if (mCacheService != null) {
            mCacheService.destroy();
        }
        StringStore.destroy();
        IAnalyticsCallback callback = mCallback;
        if (callback != null) {
            callback.onDestroy();
        }
    }

    @Override
    public void onResume() {
        mPerformance.onResume();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A session restarts only after a pause; the first resume after init finds mPaused
                // false and keeps the start-up session.
                if (mPaused) {
                    mPaused = false;
                    // Passes true so the callback hears of the new session id.
                    startSession(true);
                    mKinesis.flush();
                }
            }
        });
    }

    @Override
    public void onPause() {
        mPerformance.onPause();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Set before the SESSION_STOP record, so that record cannot trigger the orphan
                // session request in record.
                mPaused = true;
                record("evt", "SESSION_STOP", "APP", "SESSION_STOP", null, null, null, null);
                // Stores the sequence number so the next launch continues from it, then sends what
                // is queued.
                saveState();
                mKinesis.flush();
            }
        });
    }

    private void saveState() {
        // Only the sequence number is saved here; the revenue id and the install flag are written
        // where they are made.
        mPreferences.edit().putLong(SEQ_NO_KEY, mSeqNo).apply();
    }

    // =========================================================================
    // Settings
    // =========================================================================

    @Override
    public void setEATargetedMarketing(boolean optedOut) {
        // Opting out stores internalTargetedAds as false, so records posted after this leave out
        // idfa.
        setCustomProperties(CollectionUtil.<String, Object>createMap("internalTargetedAds", !optedOut));
    }

    @Override
    public void shortcircuitEATargetedMarketingOff() {
        // Behaves exactly like a user opting out.
        setEATargetedMarketing(true);
    }

    /**
     * Taken only when the config lets the user id be set at run time.
     */
    @Override
    public void setUserIdentifier(final String userId) {
        // When the config does not allow it, the id is only logged and mUserId keeps its old
        // value.
        if (!mSetUIDFromRtConf) {
            mLog.i("UID.IGNORED", "v", userId);
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                String oldUserId = mUserId;
                // TextUtils.equals treats two nulls as equal, so repeating the current id, or null
                // twice, changes nothing and sends no callback.
                if (TextUtils.equals(oldUserId, userId)) {
                    return;
                }
                mUserId = userId;
                // The cache service gets the new uid before the callback is told.
                putCacheServiceData();
                IAnalyticsCallback callback = mCallback;
                if (callback != null) {
                    callback.onUserIdChanged(oldUserId, userId);
                }
            }
        });
    }

    @Override
    public void setCustomProperties(Map<String, Object> propertyMap) {
        putCustomProperties(propertyMap);
    }

    private void putCustomProperties(Map<String, Object> propertyMap) {
        if (propertyMap != null) {
            for (Map.Entry<String, Object> entry : propertyMap.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    mCustomProperties.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    @Override
    public Map<String, Object> getCustomProperties() {
        // A copy is returned so callers cannot change the stored properties through it.
        return CollectionUtil.shallowClone(mCustomProperties);
    }

    private boolean isCustomPropertySet(String name) {
        // Only an explicit Boolean.FALSE counts as off: a missing key, TRUE or even the string
        // "false" counts as set.
        return !Boolean.FALSE.equals(mCustomProperties.get(name));
    }

    // =========================================================================
    // Player profile service
    // =========================================================================

    @Override
    public void internal_updatePSValue(String value, boolean flush, String sessionId, String userId, String ver,
                                       String category, String catStart, String catEnd) {
        // The session and user ids here come from the caller's arguments, not from this instance's
        // fields.
        Map<String, Object> fields = CollectionUtil.createMap();
        CollectionUtil.putIfNotEmpty(fields, "sess_id", sessionId);
        CollectionUtil.putIfNotEmpty(fields, "uid", userId);
        CollectionUtil.putIfNotEmpty(fields, "ver", ver);
        CollectionUtil.putIfNotEmpty(fields, "cat", category);
        CollectionUtil.putIfNotEmpty(fields, "cat_start", catStart);
        CollectionUtil.putIfNotEmpty(fields, "cat_end", catEnd);
        ppsUpdate(value, fields, flush);
    }

    @Override
    public void internal_setRevID(String externalId, String denomination, boolean flush) {
        Map<String, Object> fields = CollectionUtil.createMap();
        // The given external id goes out as ext_id, next to the revenue id that ppsUpdate adds.
        CollectionUtil.putIfNotEmpty(fields, "ext_id", externalId);
        CollectionUtil.putIfNotEmpty(fields, "den", denomination);
        ppsUpdate("rev_id", fields, flush);
    }

    /**
     * One PPS record: the value name as "n", the revenue id as "req_id" (the stream lets one in
     * every N updates of a name through per player), the PPS app and the given fields.
     */
    private void ppsUpdate(final String name, final Map<String, Object> fields, final boolean flush) {
        // Posted, so mRevId and mDeviceId are read on the looper thread after the start-up task
        // has set them.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONStringer json = new JSONStringer().object();
                    CollectionUtil.putIfNotEmpty(json, "n", name);
                    CollectionUtil.putIfNotEmpty(json, "req_id", mRevId);
                    CollectionUtil.putIfNotEmpty(json, "app_id", mPpsAppId);
                    CollectionUtil.putIfNotEmpty(json, "marketplace", mPpsMarketplace);
                    CollectionUtil.putIfNotEmpty(json, "env", mPpsEnvironment);
                    CollectionUtil.putIfNotEmpty(json, "s", mDeviceId);
                    CollectionUtil.putIfNotEmpty(json, "rev_id", mRevId);
                    // Whole seconds as text, so 12345 ms becomes "12".
                    json.key("ts").value(String.valueOf(System.currentTimeMillis() / 1000));
                    // The caller's fields are written after the fixed keys.
                    CollectionUtil.putAll(json, fields);
                    json.endObject();
                    mPps.saveRecord(mPpsStreamName, json.toString());
                    if (flush) {
                        mPps.flush();
                    }
                } catch (JSONException e) {
                    // A JSON failure is logged and this update is lost.
                    mLog.e("PPS.ERROR", "e", e);
                }
            }
        });
    }

    // =========================================================================
    // Events
    // =========================================================================

    @Override
    public void internal_perfEvent(String type, String scene, String area, String ver, String extraInfo,
                                   Map<String, Object> extra) {
        Map<String, Object> data = CollectionUtil.createMap();
        CollectionUtil.putAll(data, extra);
        CollectionUtil.putIfNotEmpty(data, "src", extraInfo);
        // The perf type becomes the record name, scene, area and ver become st1 to st3, and
        // extraInfo goes into json_data as src.
        post("evt", type, scene, area, ver, null, null, data);
    }

    @Override
    public void internal_logEvent_adImpression(String seat, String exchange, String placement, String adUnit,
                                               BigDecimal price, Long actFlags, Map<String, ?> extra) {
        // The seat is the record name, exchange, placement and adUnit are st1 to st3, the price is
        // v and actFlags is l.
        post("evt", seat, exchange, placement, adUnit, price, actFlags, extra);
    }

    /**
     * A revenue ("mtu") record in cents unless switched off, and a PPS revenue update.
     */
    @Override
    public void internal_trackRevenueInUsd(double amountUsd, String product_id, String store, String paymentName,
                                           Map<String, ?> extra) {
        // The cents value is computed once and used for both the mtu record and the PPS amount.
        long cents = Conversion.usdToCents(amountUsd);
        if (mSendPenguinMTU) {
            post("mtu", null, product_id, store, paymentName, cents, null, extra);
            // The flush is posted after the mtu record's task, so the record is already saved when
            // the flush runs on the same looper.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mKinesis.flush();
                }
            });
        }
        Map<String, Object> fields = CollectionUtil.createMap();
        fields.put("amt", cents);
        CollectionUtil.putIfNotEmpty(fields, "product_id", product_id);
        // mUserId and mSessionId are read here on the caller's thread, at call time.
        CollectionUtil.putIfNotEmpty(fields, "uid", mUserId);
        CollectionUtil.putIfNotEmpty(fields, "sess_id", mSessionId);
        // The PPS revenue update is always sent and flushed, even with mtu records switched off.
        ppsUpdate("revenue", fields, true);
    }

    @Override
    public void logEvent(String category, String action, String label, String sublabel, Long value, Long time,
                         Map<String, ?> extra) {
        // value goes out as v and time as l; internal_logEvent below does the same.
        post("evt", category, action, label, sublabel, value, time, extra);
    }

    @Override
    public void internal_logEvent(String category, String action, String label, String sublabel, Long value,
                                  Long time, Map<String, ?> extra) {
        post("evt", category, action, label, sublabel, value, time, extra);
    }

    /**
     * The device profile, only with tomography on.
     */
    @Override
    public void internal_logCpuEvent(Map<String, ?> extra) {
        if (mTomography) {
            // A cpu record carries only its extra map under json_data.
            post("cpu", null, null, null, null, null, null, extra);
        }
    }

    @Override
    public void internal_pinpointAttribute(String key, String value, String type, Map<String, Object> extra) {
        // Pinpoint attributes go out as events named PINPOINT, with key, value and type as st1 to
        // st3.
        post("evt", "PINPOINT", key, value, type, null, null, extra);
    }

    /**
     * The custom properties at the time of the call decide what is sent.
     */
    private void post(final String eventType, final String name, final String st1, final String st2, final String st3,
                      final Object value, final Long level, Map<String, ?> extra) {
        // The copy keeps later changes to the caller's map out of the queued record.
        final Map<String, ?> extraCopy = CollectionUtil.shallowClone(extra);
        final boolean usageSharing = isCustomPropertySet("usageSharing");
        final boolean targetedAds = isCustomPropertySet("internalTargetedAds");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                record(eventType, name, st1, st2, st3, value, level, extraCopy, usageSharing, targetedAds);
            }
        });
    }

    private void record(String eventType, String name, String st1, String st2, String st3, Object value, Long level,
                        Map<String, ?> extra) {
        // Here the flags are read when the record is built, which suits records made inside looper
        // tasks such as the start-up and session events.
        record(eventType, name, st1, st2, st3, value, level, extra, isCustomPropertySet("usageSharing"),
                isCustomPropertySet("internalTargetedAds"));
    }

    /**
     * Builds and saves one record; runs on the looper's thread. Nothing is recorded while the
     * user does not share usage; the advertising id goes along only while targeted ads are on.
     */
    private void record(String eventType, String name, String st1, String st2, String st3, Object value, Long level,
                        Map<String, ?> extra, boolean usageSharing, boolean targetedAds) {
        // Returning before seq_num is written means dropped records use up no sequence numbers.
        if (!usageSharing) {
            return;
        }
        String record;
        try {
            JSONStringer json = new JSONStringer().object();
            json.key("event_type").value(eventType);
            CollectionUtil.putIfNotEmpty(json, "n", name);
            CollectionUtil.putIfNotEmpty(json, "st1", st1);
            CollectionUtil.putIfNotEmpty(json, "st2", st2);
            CollectionUtil.putIfNotEmpty(json, "st3", st3);
            CollectionUtil.putIfNotNull(json, "v", value);
            CollectionUtil.putIfNotNull(json, "l", level);
            json.key("ts").value(String.valueOf(System.currentTimeMillis() / 1000));
            if (mSendSequenceNumber) {
                // A post-increment: with mSeqNo at 5, this record carries 5 and the next one 6;
                // the counter is persisted only by saveState.
                json.key("seq_num").value(mSeqNo++);
            }
            CollectionUtil.putIfNotEmpty(json, "game_name", mAppName);
            CollectionUtil.putIfNotEmpty(json, "env", mEnvironment);
            // applicationVersion is present only if the caller passed it in the custom properties,
            // for example from AnalyticsData.buildDefault.
            CollectionUtil.putIfNotEmpty(json, "v_maj", ConfigUtil.getString(mCustomProperties, "applicationVersion"));
            CollectionUtil.putIfNotEmpty(json, "v_min", mBuildTag);
            CollectionUtil.putIfNotEmpty(json, "s", mDeviceId);
            if (targetedAds) {
                // The advertising id goes out only while targeted ads are allowed, though s may
                // still hold the same id when the device id came from it.
                CollectionUtil.putIfNotEmpty(json, "idfa", mAdvertisingId);
            }
            CollectionUtil.putIfNotEmpty(json, "uid", mUserId);
            CollectionUtil.putIfNotEmpty(json, "sess_id", mSessionId);
            CollectionUtil.putIfNotEmpty(json, "rev_id", mRevId);
            // The client IP is sent only when enabled and after a successful geo lookup.
            if (mSendClientIp && mGeoLocation != null) {
                CollectionUtil.putIfNotEmpty(json, "client_ip", mGeoLocation.ipAddress);
            }
            // json_data appears only for a non-empty extra map.
            if (extra != null && !CollectionUtil.isEmpty(extra)) {
                json.key("json_data");
                CollectionUtil.writeSanitizedMap(json, extra);
            }
            record = json.endObject().toString();
        } catch (JSONException e) {
            mLog.e("RECORD.ERROR", "e", e);
            return;
        }
        // Saved before the critical check, so a flush sends this record too.
        mKinesis.saveRecord(mStreamName, record);

        // Only name, st1 and st2 are checked, never st3.
        if (isCritical(name) || isCritical(st1) || isCritical(st2)) {
            mKinesis.flush();
        }
        // After too many records without a session, ask for one again.
        if (mSessionId == null && ++mOrphanEvents >= mSessionLimitOrphanEvent && !mPaused) {
            mOrphanEvents = 0;
            mSessionId = requestSessionId();
            if (mSessionId != null) {
                StringStore.set(StringStore.Key.SESSION_ID, mSessionId);
                putCacheServiceData();
                IAnalyticsCallback callback = mCallback;
                if (callback != null) {
                    callback.onUpdateSessionId();
                }
            }
        }
    }

    private boolean isCritical(String name) {
        // A null name is never critical; the lowercasing matches that of the constructor.
        return name != null && mCriticalEvents.contains(name.toLowerCase(Locale.ENGLISH));
    }

    // =========================================================================
    // Performance
    // =========================================================================

    @Override
    public PerfMeasure perfGetValues() {
        // The performance methods pass straight through to the IPerformance given at construction.
        return mPerformance.perfGetValues();
    }

    @Override
    public void perfSampleStart(String name, int performanceFlags, Map<String, ?> options) {
        mPerformance.perfSampleStart(name, performanceFlags, options);
    }

    @Override
    public void perfSampleEnd(String name, Map<String, ?> options) {
        mPerformance.perfSampleEnd(name, options);
    }

    @Override
    public boolean perfSampleAction(String _type, int _mask) {
        return mPerformance.perfSampleAction(_type, _mask);
    }

    // =========================================================================
    // Parameters
    // =========================================================================

    @Override
    public GeoLocation getGeoLocation() {
        // null until a geo lookup succeeds.
        return mGeoLocation;
    }

    @Override
    public String getSessionIdentifier() {
        // null before the start-up task runs, and whenever the session request failed.
        return mSessionId;
    }

    @Override
    public String getAnalyticsApplicationName() {
        return mAppName;
    }

    @Override
    public String getAnalyticsEnvironment() {
        return mEnvironment;
    }

    @Override
    public String getAnalyticsDeviceIdentifier() {
        return mDeviceId;
    }

    @Override
    public String getRevenueIdentifier() {
        return mRevId;
    }

    // =========================================================================
    // Device ids
    // =========================================================================

    private String advertisingId() {
        AnalyticsData.AdvertisingIdInfo info = GoogleAdvertisingIDUtil.getAdvertisingIdInfo(mContext);
        // An empty id counts as none, and the id is uppercased with the English locale so its case
        // does not vary.
        return (info != null && !TextUtils.isEmpty(info.advertisingId))
                ? info.advertisingId.toUpperCase(Locale.ENGLISH) : null;
    }

    private String androidId() {
        try {
            // Any failure gives null; if the advertising id is also missing, the device id stays
            // null.
            String id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            return !TextUtils.isEmpty(id) ? id.toUpperCase(Locale.ENGLISH) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
