package com.nordanix.plugins.astats;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.util.ArrayMap;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps all default data to standard field values.
 */
public class AnalyticsData {
	/**
	 * Outsiders shouldn't instantiate this class.
	 */
	private AnalyticsData() {
	}

	/**
	 * Keys are fixed numeric field IDs, not ordinals; gaps and out-of-order values are
	 * intentional, so existing numbers must not be renumbered or reused.
	 */
	public static final int ROOTED_DEVICE = 0;
	public static final int PACKAGE_VERSION_NAME = 10;
	public static final int PACKAGE_VERSION_CODE = 11;
	public static final int ANDROID_ID = 70;
	public static final int LOCALE_COUNTRY_CODE = 50;
	public static final int LOCALE_LANGUAGE_CODE = 60;
	public static final int OS_VERSION = 30;
	public static final int DEVICE_MODEL = 20;
	public static final int DEVICE_MANUFACTURER = 22;
	public static final int DEVICE_PRODUCT_NAME = 24;
	public static final int CARRIER_NAME = 100;
	public static final int SIM_COUNTRY_CODE = 110;
	public static final int NETWORK_COUNTRY_CODE = 120;
	public static final int PLUGIN_VERSION = 130;
	public static final int SHORT_PLUGIN_VERSION = 140;
	public static final int BUILD_TAG = 150;
	public static final int DEVICE_TIER = 160;
	public static final int DEVICE_TIER_FALLBACK = 170;
	public static final int USER_ID = 180;
	public static final int GPU_VENDOR = 190;
	public static final int GPU_RENDERER = 200;
	public static final int CPU_CORES_COUNT = 210;

	/** "1" if the Glu debug marker directory exists on external storage, "0" otherwise. */
	public static final int GLU_DEVICE = 40;
	public static final int ADVERTISING_ID = 90;
	public static final int ADVERTISING_OPTED_OUT = 92;

	private static final Logger sLog = LoggerFactory.getLogger(AnalyticsData.class);

	/**
	 * Constructs the default data map.
	 * 
	 * @param context
	 *            The context from which you wish to retrieve data about the device.
	 * @return The default data that we supply with each event.
	 */
	public static Map<Integer, String> buildDefault(Context context) {
		Map<Integer, String> s = new ArrayMap<Integer, String>();

		// Package version.
		try {
			// Both version fields come from the same lookup; if it throws, neither is stored and
			// the map simply lacks both keys.
			s.put(PACKAGE_VERSION_NAME, context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
			s.put(PACKAGE_VERSION_CODE, String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode));
		} catch (PackageManager.NameNotFoundException e) {
			sLog.error("Failed to get package version", e);
		}

		// Unique device ID.
		try {
			// Any failure here is logged and swallowed so one unavailable field never blocks the
			// rest of the map.
			s.put(ANDROID_ID, Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
		} catch (Exception e) {
			sLog.error("Failed to get android ID", e);
		}

		// Locale.
		s.put(LOCALE_COUNTRY_CODE, Locale.getDefault().getCountry());
		s.put(LOCALE_LANGUAGE_CODE, Locale.getDefault().getLanguage());

		// Phone carrier and SIM card.
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Devices without telephony may return no manager; then all three carrier fields are left
		// out rather than stored as null.
		if (telephonyManager != null) {
			s.put(NETWORK_COUNTRY_CODE, telephonyManager.getNetworkCountryIso());
			s.put(SIM_COUNTRY_CODE, telephonyManager.getSimCountryIso());
			s.put(CARRIER_NAME, telephonyManager.getNetworkOperatorName());
		}

		// OS version.
		s.put(OS_VERSION, Build.VERSION.RELEASE);

		// Device model.
		s.put(DEVICE_MODEL, Build.MODEL);
		s.put(DEVICE_MANUFACTURER, Build.MANUFACTURER);
		s.put(DEVICE_PRODUCT_NAME, Build.PRODUCT);

		// Glu developer mode.
		File developerDirectory = new File(Environment.getExternalStorageDirectory(), ".gludebug");
		// Only presence of the directory matters; its contents are never read.
		String appDebugEnabled = developerDirectory.exists() ? "1" : "0";
		s.put(GLU_DEVICE, appDebugEnabled);

		// Plugin version.
		final String VERSION_NAME = "2.16.4";
		s.put(PLUGIN_VERSION, VERSION_NAME);
		// Keeps the leading run of digits and dots, e.g. "2.16.4-beta" gives "2.16.4"; with no
		// leading digit nothing is stored.
		Matcher matcher = Pattern.compile("^[\\d\\.]+").matcher(VERSION_NAME);
		if (matcher.find()) {
			s.put(SHORT_PLUGIN_VERSION, matcher.group());
		}

		// Null and empty values collected above are dropped here, so callers see a key only when
		// it has real content.
		return cleanEmpty(s);
	}

	/**
	 * Cleans out all empty strings.
	 * 
	 * @param input
	 *            The map to clean out.
	 * @return a clean map.
	 */
	private static Map<Integer, String> cleanEmpty(Map<Integer, String> input) {
		// Builds a new map instead of removing from the input while iterating over it.
		Map<Integer, String> result = new ArrayMap<Integer, String>();
		for (Map.Entry<Integer, String> p : input.entrySet()) {
			// TextUtils.isEmpty treats both null and "" as empty.
			if (!TextUtils.isEmpty(p.getValue())) {
				result.put(p.getKey(), p.getValue());
			}
		}
		return result;
	}
}
