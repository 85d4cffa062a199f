package com.nordanix.plugins.astats.adjust;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adjust SDK implementation.
 */
public class GluAdjustImpl implements
		GluAdjust {
	private final Logger mLog = LoggerFactory
			.getLogger(getClass());

	private final Context mApplicationContext;
	private final boolean mIsDebug;
	private final String mAppToken;

	private final Map<String, String> mEventNameToToken;

	/**
	 * Constructs an Adjust wrapper.
	 *
	 * @param context          Your context; its application context is kept.
	 * @param debug            Set to {@code true} to use the Adjust sandbox environment.
	 * @param appToken         Your Adjust token for your game.
	 * @param eventNameToToken Maps event names to their Adjust event tokens.
	 */
	public GluAdjustImpl(Context context, boolean debug, String appToken,
						 Map<String, String> eventNameToToken) {
		mLog.trace("ctor({}, {}, {}, {})", context, debug, appToken, eventNameToToken);
		// Keeps the application context so an Activity passed in is not retained.
		mApplicationContext = context.getApplicationContext();
		mIsDebug = debug;
		mAppToken = appToken;

		// Copied so later changes to the caller's map do not affect event lookups.
		mEventNameToToken = new ArrayMap<String, String>();
		mEventNameToToken.putAll(eventNameToToken);
	}

	public void init() {
		mLog.trace("init()");

		// Constructs adjust and start tracking.
        AdjustConfig config = new AdjustConfig(mApplicationContext, mAppToken, mIsDebug ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION);
		Adjust.onCreate(config);
        // Tracking is resumed right away because init itself marks the app as in the foreground.
        Adjust.onResume();

		if (mLog.isDebugEnabled()) {
			// This runs after Adjust.onCreate has already received the config.
			config.setLogLevel(LogLevel.VERBOSE);
		}
	}

	private void logEventImpl(String name, Double priceUsd, String currency) {
		// Events with no configured token are silently dropped.
		String token = mEventNameToToken.get(name);
		if (token != null) {
            AdjustEvent event = new AdjustEvent(token);
            // Revenue is attached only with both an amount and a currency, so plain events pass
            // null and "".
            if (priceUsd != null && !TextUtils.isEmpty(currency)) {
                event.setRevenue(priceUsd, currency);
            }
            Adjust.trackEvent(event);
		}
	}

	@Override
	public void trackRevenueInUsd(double priceUsd) {
		mLog.trace("trackRevenueInUsd({})", priceUsd);
		// Purchases are reported under the event name "purchase"; it needs a token in the map to
		// be sent.
		logEventImpl("purchase", priceUsd, "USD");
	}

    @Override
    public void onPause() {
        mLog.trace("onPause()");
        Adjust.onPause();
    }

    @Override
    public void onResume() {
        mLog.trace("onResume()");
        Adjust.onResume();
    }

	@Override
	public void logEvent(String eventName) {
		mLog.trace("logEvent({})", eventName);
		logEventImpl(eventName, null, "");
	}
}
