/*
 * Implements IAnalytics locally by keeping lifetime counters in the given SharedPreferences: the
 * install timestamp, the run count overall and for each version code, total foreground seconds,
 * and lifetime revenue in cents. All other event and performance methods do nothing, and the
 * getters return null or an empty PerfMeasure. init records the install, increments the run counts
 * and starts the session timer through onResume. Each later onPause adds the seconds since the
 * last onResume. Every write goes through apply().
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.nordanix.plugins.gluanalytics.util.Common;
import com.nordanix.plugins.gluanalytics.util.Conversion;
import com.nordanix.plugins.gluanalytics.util.YLogger;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Implementation that stores analytics parameters to SharedPreferences
 * but does not record them to any remote data fields.
 */
public class SharedPreferencesAnalytics implements IAnalytics {
    private static final String PROP_INSTALL_TIMESTAMP = "install-timestamp";
    private static final String PROP_RUN_COUNT = "run-count";
    /**
     * The per-version key is this prefix followed by the version code, so version 42 uses
     * "run-count-42".
     */
    private static final String PROP_RUN_COUNT_VERSION_X = PROP_RUN_COUNT + "-";
    private static final String PROP_TOTAL_SESSION_DURATION = "total-session-duration";
    private static final String PROP_LIFETIME_VALUE_CENTS = "lifetime-value-cents";

    private final YLogger mLog;
    private final SharedPreferences mPreferences;
    private final long mVersionCode;
    /**
     * Epoch seconds at the last onResume; onPause measures the session length from this value.
     */
    private long mStartTime;

    public SharedPreferencesAnalytics(Context context, SharedPreferences preferences) {
        this.mLog = YLogger.create(getClass());
        this.mPreferences = preferences;
        this.mVersionCode = Common.packageVersionCode(context);
    }

    @Override
    public void init(IAnalyticsCallback backRef) {
        // Order matters: the install time and run counts are written first, and then onResume
        // starts the timer that the first onPause will measure.
        trackInstall();
        incrementRunCounts(mVersionCode);
        onResume();
    }

    @Override
    public void destroy() {
    }

    @Override
    public void setEATargetedMarketing(boolean optedOut) {
    }

    @Override
    public void shortcircuitEATargetedMarketingOff() {
    }

    @Override
    public void setUserIdentifier(String userId) {
    }

    @Override
    public void setCustomProperties(Map<String, Object> propertyMap) {
    }

    @Override
    public Map<String, Object> getCustomProperties() {
        return null;
    }

    @Override
    public void internal_updatePSValue(String value, boolean flush,
                                       String sessionId, String userId, String ver,
                                       String category, String catStart, String catEnd) {
    }

    @Override
    public void internal_setRevID(String externalId, String denomination, boolean flush) {
    }

    @Override
    public void perfSampleStart(String name, int measurements, Map<String, ?> extra) {
    }

    @Override
    public void perfSampleEnd(String name, Map<String, ?> extra) {
    }

    @Override
    public boolean perfSampleAction(String _type, int _mask) {
        return false;
    }

    @Override
    public void internal_perfEvent(String type, String scene, String area, String ver, String extraInfo, Map<String, Object> extra) {
    }

    @Override
    public void internal_logEvent_adImpression(String seat, String exchange, String placement, String adUnit, BigDecimal price, Long actFlags, Map<String, ?> extra) {
    }

    @Override
    public void internal_trackRevenueInUsd(double amountUsd, String product_id, String store, String paymentName, Map<String, ?> extra) {
        // Converts the amount to cents and adds it to the stored total, which starts at 0; for
        // example, a stored 500 plus an amount that converts to 199 gives 699.
        long amountCents = Conversion.usdToCents(amountUsd);
        long cumulativeCents = mPreferences.getLong(PROP_LIFETIME_VALUE_CENTS, 0);
        mPreferences.edit().putLong(PROP_LIFETIME_VALUE_CENTS, cumulativeCents + amountCents).apply();
    }

    @Override
    public void logEvent(String category, String action, String label, String sublabel, Long value, Long time, Map<String, ?> extra) {
    }

    @Override
    public void internal_logEvent(String category, String action, String label, String sublabel, Long value, Long time, Map<String, ?> extra) {
    }

    @Override
    public void internal_logCpuEvent(Map<String, ?> extra) {
    }

    @Override
    public void internal_pinpointAttribute(String key, String value, String type, Map<String, Object> extra) {
    }

    @Override
    public void onResume() {
        mStartTime = timestamp();
    }

    @Override
    public void onPause() {
        // Math.max clamps a negative elapsed time, such as after the wall clock moved backwards,
        // to 0 so the stored total never decreases.
        incrementSessionDuration(Math.max(0, timestamp() - mStartTime));
    }

    @Override
    public PerfMeasure perfGetValues() {
        // A new zeroed measure is returned on every call.
        return new PerfMeasure();
    }

    @Override
    public GeoLocation getGeoLocation() {
        return null;
    }

    private static long timestamp() {
        // Integer division truncates to whole seconds, so a session under one second adds 0.
        return System.currentTimeMillis() / 1000;
    }

    private void trackInstall() {
        long timestamp = mPreferences.getLong(PROP_INSTALL_TIMESTAMP, 0);
        // A stored 0 means "never recorded", so only the first init writes the install time and
        // later runs keep it.
        if (timestamp == 0) {
            timestamp = timestamp();
            mLog.i("LIFECYCLE.INSTALL.TIMESTAMP", "v", timestamp);
            mPreferences.edit().putLong(PROP_INSTALL_TIMESTAMP, timestamp).apply();
        }
    }

    private void incrementSessionDuration(long duration) {
        long cumulativeDuration = mPreferences.getLong(PROP_TOTAL_SESSION_DURATION, 0);
        mPreferences.edit().putLong(PROP_TOTAL_SESSION_DURATION, cumulativeDuration + duration).apply();
    }

    /**
     * Both counters are incremented in one editor and applied together; for example, run-count 4
     * and run-count-42 1 become 5 and 2.
     */
    private void incrementRunCounts(long versionCode) {
        int runCount = mPreferences.getInt(PROP_RUN_COUNT, 0);
        int runCountForVersion = mPreferences.getInt(PROP_RUN_COUNT_VERSION_X + versionCode, 0);
        mPreferences.edit()
                .putInt(PROP_RUN_COUNT, runCount + 1)
                .putInt(PROP_RUN_COUNT_VERSION_X + versionCode, runCountForVersion + 1)
                .apply();
    }
}
