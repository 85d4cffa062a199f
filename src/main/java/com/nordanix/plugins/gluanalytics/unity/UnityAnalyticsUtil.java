/*
 * Static adapters that let a Unity caller drive an Analytics instance using only strings and
 * primitives. Each method forwards its arguments unchanged, except that optional numbers arrive as
 * strings and custom properties arrive as one JSON object string, which toMap parses into a map
 * before the call. Results come back the same way: getCustomProperties copies two entries of the
 * returned map into a CustomProperties object. No state is kept between calls, and every method
 * takes the Analytics instance to act on.
 */
package com.nordanix.plugins.gluanalytics.unity;

import android.text.TextUtils;

import com.nordanix.plugins.gluanalytics.Analytics;
import com.nordanix.plugins.gluanalytics.CustomProperties;
import com.nordanix.plugins.gluanalytics.PerfMeasure;
import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.Common;

import java.util.Map;

import org.json.JSONException;

public class UnityAnalyticsUtil {

    /**
     * An empty or null value1 or value2 becomes a null Long, so the event is logged without that
     * value. A string such as "42" becomes 42L. A non-numeric string such as "12a" makes
     * Long.parseLong throw NumberFormatException before anything is logged.
     */
    public static void logEvent(Analytics analytics, String category, String action, String label, String value1, String value2, String customPropertiesJson) {
        analytics.logEvent(
                category,
                action,
                label,
                !TextUtils.isEmpty(value1) ? Long.valueOf(Long.parseLong(value1)) : null,
                !TextUtils.isEmpty(value2) ? Long.valueOf(Long.parseLong(value2)) : null,
                toMap(customPropertiesJson));
    }

    public static void logInAppPurchaseInUsd(Analytics analytics, double price, String currencyCode, String productIdentifier, String itemType, String purchaseKey, long purchaseQty, long purchaseValue, long prefabId, String customPropertiesJson) {
        analytics.logInAppPurchaseInUsd(price, currencyCode, productIdentifier, itemType, purchaseKey, purchaseQty, purchaseValue, prefabId, toMap(customPropertiesJson));
    }

    public static void logTutorialStepCompleted(Analytics analytics, String tutorialName, long planGroupId, String stepName, long stepNum, String customPropertiesJson) {
        analytics.logTutorialStepCompleted(tutorialName, planGroupId, stepName, stepNum, toMap(customPropertiesJson));
    }

    public static void logMissionStarted(Analytics analytics, String missionGroup, String missionName, String category, long missionId, long missionLevel, long elapsedTime, String customPropertiesJson) {
        analytics.logMissionStarted(missionGroup, missionName, category, missionId, missionLevel, elapsedTime, toMap(customPropertiesJson));
    }

    public static void logMissionFailed(Analytics analytics, String missionGroup, String missionName, String category, String resultStatus, long missionId, long missionLevel, long elapsedTime, String customPropertiesJson) {
        analytics.logMissionFailed(missionGroup, missionName, category, resultStatus, missionId, missionLevel, elapsedTime, toMap(customPropertiesJson));
    }

    public static void logMissionCompleted(Analytics analytics, String missionGroup, String missionName, String category, long missionId, long missionLevel, long elapsedTime, String customPropertiesJson) {
        analytics.logMissionCompleted(missionGroup, missionName, category, missionId, missionLevel, elapsedTime, toMap(customPropertiesJson));
    }

    public static void logCurrencySink(Analytics analytics, long amount, String currencyType, String itemId, String itemName, String itemType, String sourceType, String sourceName, long playerFunds, long currencyOnHand, long playerLevel, String customPropertiesJson) {
        analytics.logCurrencySink(amount, currencyType, itemId, itemName, itemType, sourceType, sourceName, playerFunds, currencyOnHand, playerLevel, toMap(customPropertiesJson));
    }

    public static void logCurrencySource(Analytics analytics, long amount, String currencyType, String itemId, String itemName, String itemType, String sourceType, String sourceName, long playerFunds, long currencyOnHand, long playerLevel, String customPropertiesJson) {
        analytics.logCurrencySource(amount, currencyType, itemId, itemName, itemType, sourceType, sourceName, playerFunds, currencyOnHand, playerLevel, toMap(customPropertiesJson));
    }

    public static void logAdvertisementOpportunity(Analytics analytics, String network, String placement, long playerLevel, boolean rewardedAd, String customPropertiesJson) {
        analytics.logAdvertisementOpportunity(network, placement, playerLevel, rewardedAd, toMap(customPropertiesJson));
    }

    public static void perfSampleStart(Analytics analytics, String sampleTypeId, int delay, String customPropertiesJson) {
        analytics.perfSampleStart(sampleTypeId, delay, toMap(customPropertiesJson));
    }

    public static void perfSampleEnd(Analytics analytics, String sampleTypeId, String customPropertiesJson) {
        analytics.perfSampleEnd(sampleTypeId, toMap(customPropertiesJson));
    }

    public static PerfMeasure perfGetValues(Analytics analytics) {
        return analytics.perfGetValues();
    }

    public static boolean perfSampleAction(Analytics analytics, String sampleTypeId, int delay) {
        return analytics.perfSampleAction(sampleTypeId, delay);
    }

    public static void setCustomProperties(Analytics analytics, String customPropertiesJson) {
        analytics.setCustomProperties(toMap(customPropertiesJson));
    }

    /**
     * The map returned by getCustomProperties must not be null. If a key is absent, that field
     * stays null. A value under either key that is not a Boolean throws ClassCastException at the
     * cast.
     */
    public static CustomProperties getCustomProperties(Analytics analytics) {
        Map<String, Object> properties = analytics.getCustomProperties();
        CustomProperties customProperties = new CustomProperties();
        customProperties.usageSharing = (Boolean) properties.get("usageSharing");
        customProperties.internalTargetedAds = (Boolean) properties.get("internalTargetedAds");
        return customProperties;
    }

    /**
     * Returns null for a null or empty string, so callers then pass null custom properties rather
     * than an empty map. Parsing uses the streaming parser in CollectionUtil, so a number without
     * a dot or exponent comes back as Long and any other number as Double. A malformed string is
     * rethrown through Common.propagate, since this method declares no checked exception.
     */
    private static Map<String, Object> toMap(String data) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        try {
            return CollectionUtil.parseJsonObject(data);
        } catch (JSONException e) {
            throw Common.propagate(e);
        }
    }
}
