/*
 * Collects app, locale, carrier, OS and device facts into one property map, and separately reads
 * the advertising id through reflection. The two static methods do not depend on each other.
 * buildDefault survives a failed package lookup and only loses the version keys.
 * getAdvertisingIdInfo turns every failure into a null result.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.nordanix.plugins.gluanalytics.util.YLogger;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * The default custom properties: what is known about the app and the device.
 */
public class AnalyticsData {
    private static final YLogger sLog = YLogger.create(AnalyticsData.class);

    /**
     * Only static members are used, and the private constructor keeps the class from being
     * instantiated.
     */
    private AnalyticsData() {
    }

    /**
     * The advertising id and whether the user limits ad tracking.
     */
    public static class AdvertisingIdInfo {
        public final String advertisingId;
        public final boolean limitAdTrackingEnabled;

        public AdvertisingIdInfo(String advertisingId, boolean limitAdTrackingEnabled) {
            this.advertisingId = advertisingId;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }
    }

    /**
     * Empty values are left out; usageSharing and internalTargetedAds start as true.
     */
    public static Map<String, Object> buildDefault(Context context) {
        Map<String, Object> data = new HashMap<String, Object>();
        try {
            // Flags of 0 ask for no extra package details; a lookup failure only leaves out the
            // two version keys and is logged as an error.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            data.put("applicationVersion", info.versionName);
            // Stored as text, so a version code of 42 becomes "42".
            data.put("applicationBuild", String.valueOf(info.getLongVersionCode()));
        } catch (Exception e) {
            sLog.e("DATA.ERROR", "m", "package-version", "e", e);
        }
        data.put("localeCountry", Locale.getDefault().getCountry());
        data.put("localeLanguage", Locale.getDefault().getLanguage());
        // getSystemService can return null when the service is absent, and then the carrier key is
        // simply left out.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            data.put("carrier", telephonyManager.getNetworkOperatorName());
        }
        data.put("osVersion", Build.VERSION.RELEASE);
        data.put("deviceModel", Build.MODEL);
        data.put("deviceManufacturer", Build.MANUFACTURER);
        data.put("usageSharing", Boolean.TRUE);
        data.put("internalTargetedAds", Boolean.TRUE);

        // Removing through the values iterator drops the whole entry: null values and empty
        // strings go, so a carrier name of "" removes the carrier key, while the two booleans
        // always stay.
        for (Iterator<Object> it = data.values().iterator(); it.hasNext(); ) {
            Object value = it.next();
            if (value == null || (value instanceof String && TextUtils.isEmpty((String) value))) {
                it.remove();
            }
        }
        return data;
    }

    /**
     * Asks Google Play services' advertising-id client, when the app has it; null when it can't
     * be had. Blocks: not for the main thread.
     */
    public static AdvertisingIdInfo getAdvertisingIdInfo(Context context) {
        try {
            // The client class is found by name, so there is no compile-time dependency; when it
            // is absent, ClassNotFoundException ends in the catch below.
            Class<?> client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Object info = client.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
            Method getId = info.getClass().getMethod("getId");
            Method isLimitAdTrackingEnabled = info.getClass().getMethod("isLimitAdTrackingEnabled");
            // A null from isLimitAdTrackingEnabled fails on unboxing and, like any other Throwable
            // here, also ends in the catch and a null result.
            return new AdvertisingIdInfo((String) getId.invoke(info), (Boolean) isLimitAdTrackingEnabled.invoke(info));
        } catch (Throwable t) {
            sLog.i("DATA.ADID", "m", "not-available", "e", t.getMessage());
            return null;
        }
    }
}
