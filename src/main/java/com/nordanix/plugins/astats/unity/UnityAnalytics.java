/*
 * Lets Unity drive the analytics object using only primitives, strings and string arrays. Each
 * method forwards to the wrapped Analytics and turns the flat udc array into a map with
 * UnityAStatsFactory.toMap, reading it as alternating key and value entries. logEvent and
 * trackRevenueInCents also map empty strings to null. logEvent parses numeric strings, so Unity
 * can express a missing value without nullable ints. The wrapper keeps no state beyond the
 * delegate.
 */
package com.nordanix.plugins.astats.unity;

import android.text.TextUtils;

import com.nordanix.plugins.astats.Analytics;
import com.nordanix.plugins.astats.util.Common;
import com.nordanix.plugins.astats.util.Conversion;

/**
 * Wraps {@link Analytics} in an API that takes plain arrays and strings so it can be called from Unity.
 */
public class UnityAnalytics {
    
    /**
     * Set once in the constructor and used by every method, so passing null makes each later call
     * throw.
     */
    private final Analytics mAnalytics;
    
    public UnityAnalytics(Analytics analytics) {
        super();
        mAnalytics = analytics;
    }
    
    @SuppressWarnings("unused")
    public void destroy() {
        mAnalytics.destroy();
    }
    
    @SuppressWarnings("unused")
    public String getDeviceId() {
        return mAnalytics.getDeviceId();
    }
    
    @SuppressWarnings("unused")
    public String getEnvironment() {
        return mAnalytics.getEnvironment();
    }
    
    @SuppressWarnings("unused")
    public String getGameName() {
        return mAnalytics.getGameName();
    }
    
    @SuppressWarnings("unused")
    public void logCurrencySink(int amount, String currency, String item, String itemType, String store, String storeId,
            String location, int level, int totalCurrency, int totalCurrencyRealMoney, String[] udc) {
        // Strings pass through unchanged here, unlike logEvent, so an empty string reaches
        // Analytics as an empty string rather than null.
        mAnalytics.logCurrencySink(amount, currency, item, itemType, store, storeId, location, level, totalCurrency,
                totalCurrencyRealMoney, UnityAStatsFactory.toMap(udc));
    }
    
    @SuppressWarnings("unused")
    public void logCurrencySource(int amount, String currency, String item, String itemType, String store,
            String storeId, String location, int level, int totalCurrency, int totalCurrencyRealMoney, String[] udc) {
        mAnalytics.logCurrencySource(amount, currency, item, itemType, store, storeId, location, level, totalCurrency,
                totalCurrencyRealMoney, UnityAStatsFactory.toMap(udc));
    }

    @SuppressWarnings("unused")
    public void logEvent(String category, String action, String label, String eventName,
            String value, String level, String[] udc) {
        // A null or empty string becomes null, meaning no value. Otherwise it must parse as a
        // decimal int, so "42" becomes 42, while "4.2" makes parseInt throw NumberFormatException.
        Integer iValue = TextUtils.isEmpty(value) ? null : Integer.parseInt(value);
        Integer iLevel = TextUtils.isEmpty(level) ? null : Integer.parseInt(level);
        // Empty text fields become null as well, so Analytics sees null rather than "" for omitted
        // strings.
        mAnalytics.logEvent(Common.emptyToNull(category), Common.emptyToNull(action), Common.emptyToNull(label),
                Common.emptyToNull(eventName), iValue, iLevel, UnityAStatsFactory.toMap(udc));
    }
    
    @SuppressWarnings("unused")
    public void logInAppPurchaseInCents(int cents, String currency, String itemType, String item, String store,
            int level, int totalCurrency, int totalCurrencyRealMoney, String[] udc) {
        // The amount is forwarded as integer cents. Unlike trackRevenueInCents, no conversion to
        // USD happens here.
        mAnalytics.logInAppPurchaseInCents(cents, currency, itemType, item, store, level,
                totalCurrency, totalCurrencyRealMoney, UnityAStatsFactory.toMap(udc));
    }
    
    @SuppressWarnings("unused")
    public void logInAppPurchaseInUsd(double usd, String currency, String itemType, String item, String store,
            int level, int totalCurrency, int totalCurrencyRealMoney, String[] udc) {
        // The USD amount is passed on as given, with no rounding or conversion.
        mAnalytics.logInAppPurchaseInUsd(usd, currency, itemType, item, store, level, totalCurrency,
                totalCurrencyRealMoney, UnityAStatsFactory.toMap(udc));
    }
    
    @SuppressWarnings("unused")
    public void logMissionCompleted(String storyline, String episode, String scenario, int level,
            int moves, int stars, String[] udc) {
        // Mission and tutorial methods forward their strings unchanged, including empty ones.
        mAnalytics.logMissionCompleted(storyline, episode, scenario, level, moves, stars, UnityAStatsFactory.toMap(udc));
    }
    
    @SuppressWarnings("unused")
    public void logMissionFailed(String storyline, String episode, String scenario, String goal, int level,
            int moves, int objective, String[] udc) {
        mAnalytics.logMissionFailed(storyline, episode, scenario, goal, level, moves, objective,
                UnityAStatsFactory.toMap(udc));
    }
    
    @SuppressWarnings("unused")
    public void logMissionStarted(String storyline, String episode, String scenario, int level, int moves,
            int objective, String[] udc) {
        mAnalytics.logMissionStarted(storyline, episode, scenario, level, moves, objective,
                UnityAStatsFactory.toMap(udc));
    }
    
    @SuppressWarnings("unused")
    public void logTutorialStepCompleted(String tutorial, int stepId, String stepFunction, int level, String[] udc) {
        mAnalytics.logTutorialStepCompleted(tutorial, stepId, stepFunction, level, UnityAStatsFactory.toMap(udc));
    }
    
    @SuppressWarnings("unused")
    public void setUserId(String userId) {
        // The id is passed through as is; an empty string is not turned into null.
        mAnalytics.setUserId(userId);
    }
    
    @SuppressWarnings("unused")
    public void startSession() {
        mAnalytics.startSession();
    }
    
    @SuppressWarnings("unused")
    public void stopSession() {
        mAnalytics.stopSession();
    }
    
    @SuppressWarnings("unused")
    public void trackRevenueInCents(int revenue, String orderId, String productId, String productType, String[] udc) {
        // Cents become dollars by multiplying by 0.01, so 199 becomes about 1.99 as a double.
        // Empty id strings become null before the USD-based call.
        mAnalytics.trackRevenueInUsd(Conversion.centsToUsd(revenue), Common.emptyToNull(orderId),
                Common.emptyToNull(productId), Common.emptyToNull(productType), UnityAStatsFactory.toMap(udc));
    }
    
    
}
