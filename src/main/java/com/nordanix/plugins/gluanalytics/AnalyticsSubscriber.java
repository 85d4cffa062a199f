/*
 * Links an event bus to an IAnalytics instance. subscribe registers a new subscriber for the
 * log-event and track-revenue intent actions. onReceive then unpacks each matching intent's extras
 * into internal_logEvent or internal_trackRevenueInUsd, and any other action is only logged.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.EventBus;
import com.nordanix.plugins.gluanalytics.util.Subscriber;
import com.nordanix.plugins.gluanalytics.util.YLogger;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

/**
 * This subscriber reacts on analytics intent.
 */
public class AnalyticsSubscriber implements Subscriber {
    private static final String ACTION_LOG_EVENT = "com.nordanix.intent.action.LOG_EVENT";
    private static final String ACTION_TRACK_REVENUE = "com.nordanix.intent.action.TRACK_REVENUE";

    private final YLogger mLog = YLogger.create(getClass());

    private final IAnalytics mAnalytics;

    /**
     * Private, so instances come only from subscribe, which also registers them on the bus.
     */
    private AnalyticsSubscriber(IAnalytics analytics) {
        mAnalytics = analytics;
    }

    public static Subscriber subscribe(EventBus bus, UUID token, IAnalytics analytics) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_LOG_EVENT);
        filter.addAction(ACTION_TRACK_REVENUE);

        AnalyticsSubscriber subscriber = new AnalyticsSubscriber(analytics);
        // One filter carries both actions, so a single registration under the given token covers
        // both.
        bus.subscribe(token, subscriber, Collections.singleton(filter));
        return subscriber;
    }

    @Override
    public void onReceive(EventBus bus, Intent intent) {
        String action = intent.getAction();
        if (ACTION_LOG_EVENT.equals(action)) {
            logEvent(intent);
        } else if (ACTION_TRACK_REVENUE.equals(action)) {
            trackRevenue(intent);
        } else {
            // Any other action is logged at info level and then dropped.
            mLog.i("ANALYTICS.BROADCAST.ERROR", "m", "unsupported-action", "v", action);
        }
    }

    // =========================================================================
    // Internal methods
    // =========================================================================

    private static Number getNumber(Bundle extras, String key, Number defaultValue) {
        // Bundle offers no generic number getter, so the raw value is fetched and cast. A stored
        // value that is not a Number makes the cast throw ClassCastException.
        Object valueAsObject = extras.get(key); // NOTE: extras.getNumber() not available
        return (valueAsObject != null) ? (Number) valueAsObject : defaultValue;
    }

    private void logEvent(Intent intent) {
        Bundle extras = intent.getExtras();
        String eventName = intent.getStringExtra("n");
        String category = intent.getStringExtra("st1");
        String action = intent.getStringExtra("st2");
        String label = intent.getStringExtra("st3");
        Number value = getNumber(extras, "v", null);
        Number secondsInGame = getNumber(extras, "l", null);
        // Whatever numeric type arrived is cut to a long, e.g. a double 2.9 becomes 2. Absent
        // extras stay null rather than becoming 0.
        Long valueAsLong = (value != null) ? value.longValue() : null;
        Long secondsInGameAsLong = (secondsInGame != null) ? secondsInGame.longValue() : null;
        Bundle dataAsBundle = intent.getBundleExtra("data");
        // The optional data bundle is turned into a map by CollectionUtil.toMap before it is
        // passed on.
        Map<String, Object> dataAsMap = CollectionUtil.toMap(dataAsBundle);

        mAnalytics.internal_logEvent(eventName, category, action, label, valueAsLong, secondsInGameAsLong, dataAsMap);
    }

    private void trackRevenue(Intent intent) {
        Bundle extras = intent.getExtras();
        // A missing price defaults to 0.0, so revenue is still tracked, with a zero amount.
        Number priceInUsd = getNumber(extras, "price-usd", 0.0d);
        double priceInUsdAsDouble = priceInUsd.doubleValue();
        // Here st1 to st3 carry product id, sku and currency code, whereas for log events they
        // carry category, action and label.
        String productId = intent.getStringExtra("st1");
        String sku = intent.getStringExtra("st2");
        String currencyCode = intent.getStringExtra("st3");
        Bundle dataAsBundle = intent.getBundleExtra("data");
        Map<String, Object> dataAsMap = CollectionUtil.toMap(dataAsBundle);
        mAnalytics.internal_trackRevenueInUsd(priceInUsdAsDouble, productId, sku, currencyCode, dataAsMap);
    }
}
