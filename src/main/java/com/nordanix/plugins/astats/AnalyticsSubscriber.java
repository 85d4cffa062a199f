package com.nordanix.plugins.astats;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.nordanix.plugins.astats.util.EventBus;
import com.nordanix.plugins.astats.util.Misc;
import com.nordanix.plugins.astats.util.Subscriber;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subscribes to analytics-related intents and forwards them to the game's analytics implementation.
 */
public class AnalyticsSubscriber implements Subscriber {
	private final Logger mLog = LoggerFactory
			.getLogger(getClass());

	private final AnalyticsImpl mAnalytics;

	/**
	 * Private so instances are only created through subscribe, which also registers them.
	 */
	private AnalyticsSubscriber(AnalyticsImpl analytics) {
		mAnalytics = analytics;
	}

	private static final String ACTION_LOG_EVENT = "com.nordanix.intent.action.LOG_EVENT";
	private static final String ACTION_TRACK_REVENUE = "com.nordanix.intent.action.TRACK_REVENUE";

	/**
	 * Subscribes to analytics intents.
	 * 
	 * @param eventBus
	 *            The event bus to subscribe to.
	 * @param permission
	 *            Passed on to the event bus along with the subscription.
	 * @param analytics
	 *            The analytics implementation to send events to.
	 * @return the new subscriber.
	 */
	public static Subscriber subscribe(EventBus eventBus, Object permission,
			AnalyticsImpl analytics) {
		// Default subscribes to both actions.
		return subscribe(eventBus, permission, analytics, true, true);
	}

	/**
	 * Subscribes to analytics intents.
	 * 
	 * @param eventBus
	 *            The event bus to subscribe to.
	 * @param permission
	 *            Passed on to the event bus along with the subscription.
	 * @param analytics
	 *            The analytics implementation to send events to.
	 * @param logEvent
	 *            Whether to subscribe to LogEvent intents.
	 * @param trackRevenue
	 *            Whether to subscribe to TrackRevenue intents.
	 * @return the new subscriber.
	 */
	public static Subscriber subscribe(EventBus eventBus, Object permission,
			AnalyticsImpl analytics, boolean logEvent, boolean trackRevenue) {
		// With both flags false the filter has no actions and the subscriber receives nothing.
		IntentFilter filter = new IntentFilter();
		if (logEvent) {
			filter.addAction(ACTION_LOG_EVENT);
		}
		if (trackRevenue) {
			filter.addAction(ACTION_TRACK_REVENUE);
		}
		AnalyticsSubscriber subscriber = new AnalyticsSubscriber(analytics);
		eventBus.subscribe(permission, subscriber, filter);
		return subscriber;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// RuntimeExceptions from bad extras are logged here so one malformed intent cannot break
		// the bus delivery.
		try {
			String action = intent.getAction();

			if (ACTION_LOG_EVENT.equals(action)) {
				logEvent(intent);
			} else if (ACTION_TRACK_REVENUE.equals(action)) {
				trackRevenue(intent);
			} else {
				mLog.warn("Unsupported action {}", action);
			}
		} catch (RuntimeException e) {
			String msg = String.format("Failed to handle intent: %s",
					intent != null ? intent.toString() : "<null>");
			mLog.error(msg, e);
		}
	}

	private void trackRevenue(Intent intent) {
		// getExtras() returns null when the intent has no extras; the resulting exception is
		// caught in onReceive.
		Object priceObject = intent.getExtras().get("price-usd");
		double priceUsd;
		if (priceObject == null) {
			// A missing price counts as a zero-value purchase rather than an error.
			priceUsd = 0.0;
		} else if (priceObject instanceof Number) {
			// Accepts any numeric boxed type, e.g. Integer 5 becomes 5.0.
			priceUsd = ((Number) priceObject).doubleValue();
		} else {
			String msg = String.format("Unknown type of price-usd: %s",
					priceObject.getClass().toString());
			throw new IllegalArgumentException(msg);
		}

		String st1 = intent.getStringExtra("st1");
		String st2 = intent.getStringExtra("st2");
		String st3 = intent.getStringExtra("st3");
		Bundle data = intent.getBundleExtra("data");

		mAnalytics.trackRevenueInUsd(priceUsd, st1, st2, st3, Misc.toMap(data));
	}

	private void logEvent(Intent intent) {
		String eventName = intent.getStringExtra("n");
		String st1 = intent.getStringExtra("st1");
		String st2 = intent.getStringExtra("st2");
		String st3 = intent.getStringExtra("st3");
		// hasExtra keeps "absent" (null) distinct from an explicit 0; getIntExtra alone could not
		// tell them apart.
		Integer value = intent.hasExtra("v") ? Integer.valueOf(intent
				.getIntExtra("v", 0)) : null;
		Integer level = intent.hasExtra("l") ? Integer.valueOf(intent
				.getIntExtra("l", 0)) : null;
		Bundle data = intent.getBundleExtra("data");

		mAnalytics.logEvent(eventName, st1, st2, st3, value, level, Misc.toMap(data));
	}
}
