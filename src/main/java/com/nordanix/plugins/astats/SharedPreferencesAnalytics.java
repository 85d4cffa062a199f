/*
 * Keeps per-install analytics counters in the given SharedPreferences instead of sending events
 * anywhere. A new session stores the install time once and bumps the overall and per-version run
 * counts, while stopSession adds the seconds since the last startSession to a running total, so
 * startSession must run first. A tutorial step event sets a lasting flag, and each revenue call
 * adds its amount in cents to a lifetime sum. All writes go through apply, so they are saved
 * asynchronously.
 */
package com.nordanix.plugins.astats;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.nordanix.plugins.astats.util.Common;
import com.nordanix.plugins.astats.util.Conversion;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores some analytics data in shared preferences.
 */
public class SharedPreferencesAnalytics implements AnalyticsImpl {
	private final Logger mLog = LoggerFactory
			.getLogger(getClass());

	/** The preferences to track in. */
	private final SharedPreferences mPreferences;
	/** The version code of the app. */
	private final int mVersionCode;

	/** The time the current session started. */
	private long mStartTime;

	/**
	 * Constructs a new shared preferences analytics instance.
	 * 
	 * @param context
	 *            Your context.
	 * @param preferences
	 *            The preferences to track in (e.g. {@code PreferenceManager.getDefaultSharedPreferences(context)}.
	 */
	public SharedPreferencesAnalytics(Context context,
			SharedPreferences preferences) {
		mPreferences = preferences;
		// Read once here, so every run count from this instance goes to the same per-version key.
		mVersionCode = getVersionCode(context);
	}

	private static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// A missing own package is thrown through Common.propagate, so construction fails
			// rather than using a default version code.
			throw Common.propagate(e);
		}
	}

	private static final String PROP_RUN_COUNT = "run-count";
	/**
	 * Suffixed with the version code; for example, version 42 counts under "run-count-42".
	 */
	private static final String PROP_RUN_COUNT_VERSION_X = "run-count-";
	private static final String PROP_TOTAL_SESSION_DURATION = "total-session-duration";
	private static final String PROP_LIFETIME_VALUE_CENTS = "lifetime-value-cents";
	private static final String PROP_TUTORIAL_COMPLETE = "tutorial-complete";
	private static final String PROP_INSTALL_TIMESTAMP = "install-timestamp";

	private void incrementRunCounts(int versionCode) {
		int runCount = mPreferences.getInt(PROP_RUN_COUNT, 0);
		int versionRunCount = mPreferences.getInt(PROP_RUN_COUNT_VERSION_X
				+ versionCode, 0);
		// Both counters are put in one editor, so they are applied together.
		mPreferences.edit().putInt(PROP_RUN_COUNT, runCount + 1)
				.putInt(PROP_RUN_COUNT_VERSION_X + versionCode,
						versionRunCount + 1).apply();
	}

	private void incrementSessionDuration(long duration) {
		long totalDuration = mPreferences
				.getLong(PROP_TOTAL_SESSION_DURATION, 0);
		mPreferences.edit()
				.putLong(PROP_TOTAL_SESSION_DURATION, totalDuration + duration)
				.apply();
	}

	private static long timestamp() {
		// Whole seconds, not milliseconds; the install timestamp and session durations both use
		// this unit.
		return System.currentTimeMillis() / 1000;
	}

	private void trackInstall() {
		long install = mPreferences.getLong(PROP_INSTALL_TIMESTAMP, 0);
		// Zero means "not recorded yet", so only the first new session stores the time and later
		// ones leave it alone.
		if (install == 0) {
			long now = timestamp();
			mLog.debug("{} : {}", PROP_INSTALL_TIMESTAMP, now);
			mPreferences.edit().putLong(PROP_INSTALL_TIMESTAMP, now).apply();
		}
	}

	@Override
	public void startSession(boolean isNewSession) {
		if (isNewSession) {
			// Records the install time only if it hasn't been stored yet.
			trackInstall();

			incrementRunCounts(mVersionCode);
		}

		mStartTime = timestamp();
	}

	@Override
	public void stopSession() {
		// Clamped at zero so a clock set backwards cannot lower the total; for example, a start at
		// 1000 and a stop at 1090 adds 90 seconds.
		incrementSessionDuration(Math.max(0, timestamp() - mStartTime));
	}

	@Override
	public void logEvent(String eventName, String st1, String st2,
			String st3, Integer value, Integer level,
			Map<String, ? extends Object> data) {
		// The flag is set only for this st1/st2 pair and nothing in this class clears it.
		if (TextUtils.equals(st1, "PROG")
				&& TextUtils.equals(st2, "TUTORIAL_STEP_COMPLETED")) {
			mPreferences.edit().putBoolean(PROP_TUTORIAL_COMPLETE, true)
					.apply();
		}
	}

	@Override
	public void trackRevenueInUsd(double amount, String st1, String st2,
			String st3, Map<String, ? extends Object> data) {
		// Summed in whole cents so the stored lifetime value stays a long.
		long delta = Conversion.usdToCents(amount);
		long lifetimeValue = mPreferences.getLong(PROP_LIFETIME_VALUE_CENTS, 0);
		mPreferences.edit()
				.putLong(PROP_LIFETIME_VALUE_CENTS, lifetimeValue + delta)
				.apply();
	}
}
