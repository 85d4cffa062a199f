/*
 * Builds the game's standard analytics events and hands each one to an IAnalytics instance through
 * internal_logEvent, internal_logEvent_adImpression or internal_trackRevenueInUsd. Most public
 * methods start a fresh map and copy the caller's extra properties into it. They then add their
 * own keys through the private put helpers and log once with a fixed category and action. The
 * in-app purchase path also records revenue in a second call, and the cross-promotion and
 * purchase-flow methods pass the caller's map straight through. Long.MIN_VALUE marks an absent
 * balance or tutorial step, a negative value marks absent time in game, and such values are left
 * out. The class keeps no state.
 */
package com.nordanix.plugins.gluanalytics;

import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.Common;
import com.nordanix.plugins.gluanalytics.util.Conversion;

import java.util.Locale;
import java.util.Map;

/**
 * Helper methods that build and log the standard analytics events.
 */
public class AnalyticsHelper {
    /**
     * Ad type used both for the ad_type key and for the label slot of every AD_OPPORTUNITY event.
     */
    private static final String REWARDED_AD_TYPE = "rewardedInterstitial";

    // =========================================================================
    // Extension Methods.
    // =========================================================================

    public static void logInAppPurchaseInUsd(IAnalytics analytics,
            double amountInUsd, String iapItemName, String missionId, String missionType, String missionTier,
            long hardCurrency, long softCurrency, long secondsInGame, Map<String, ?> extraProperties) {
        // The caller's properties go in first, then the purchase, mission, balance and time keys
        // are added to the same map.
        Map<String, Object> purchaseAndGameData = CollectionUtil.createMap();
        CollectionUtil.putAll(purchaseAndGameData, extraProperties);
        CollectionUtil.putIfNotEmpty(purchaseAndGameData, "iap_pack", iapItemName);
        putMission(purchaseAndGameData, missionId, missionType, missionTier);
        putBalance(purchaseAndGameData, hardCurrency, softCurrency);
        putSecondsInGame(purchaseAndGameData, secondsInGame);

        // 1. Track in-app-purchase event for data mining
        analytics.internal_logEvent(null, "IAP", "IAP_SUCCESS", null, Conversion.usdToCents(amountInUsd), null,
                purchaseAndGameData);

        // 2. Also emit payer event for revenue analytics
        Map<String, Object> extraData = CollectionUtil.createMap();
        // The second map starts empty instead of reusing purchaseAndGameData, so revenue tracking
        // sees only iap_pack and the four keys below. iap_pack is put here even when the name is
        // null or empty.
        extraData.put("iap_pack", iapItemName);
        // Only these four caller keys are passed on to revenue tracking, each only when its value
        // is non-null. With no extra properties the map holds just iap_pack.
        if (extraProperties != null) {
            CollectionUtil.putIfNotNull(extraData, "amt", extraProperties.get("amt"));
            CollectionUtil.putIfNotNull(extraData, "catalog_amt", extraProperties.get("catalog_amt"));
            CollectionUtil.putIfNotNull(extraData, "ft", extraProperties.get("ft"));
            CollectionUtil.putIfNotNull(extraData, "testPurchase", extraProperties.get("testPurchase"));
        }
        // Revenue gets the dollar amount as given, while the IAP_SUCCESS event above got it
        // through Conversion.usdToCents. Product id, sku and currency code are null here, unlike
        // the broadcast path, which fills them from intent extras.
        analytics.internal_trackRevenueInUsd(amountInUsd, null, null, null, extraData);
    }

    public static void logInAppPurchaseInCents(IAnalytics analytics,
            long amountInCents, String iapItemName, String missionId, String missionType, String missionTier,
            long hardCurrency, long softCurrency, long secondsInGame, Map<String, ?> extraProperties) {
        // Converts to dollars and delegates, so both purchase entry points emit the same pair of
        // calls.
        double amountInUsd = Conversion.centsToUsd(amountInCents);
        logInAppPurchaseInUsd(analytics, amountInUsd, iapItemName, missionId, missionType, missionTier,
                hardCurrency, softCurrency, secondsInGame, extraProperties);
    }

    public static void logTutorialStepCompleted(IAnalytics analytics,
            String tutorialName, long stepIndex, String stepName, long secondsInGame, Map<String, ?> extraProperties) {
        Map<String, Object> extraData = CollectionUtil.createMap();
        CollectionUtil.putAll(extraData, extraProperties);
        // tid joins a zero-padded step index and the tutorial name, e.g. step 7 of "intro" gives
        // "007_intro". Locale.ENGLISH keeps the digits ASCII whatever the device locale, and this
        // put replaces any tid the caller supplied.
        extraData.put("tid", String.format(Locale.ENGLISH, "%03d_%s", stepIndex, tutorialName));
        putSecondsInGame(extraData, secondsInGame);

        // An empty tutorial name becomes null in the first slot. The step index fills the sixth
        // slot unless it is the Long.MIN_VALUE sentinel, in which case null is passed.
        analytics.internal_logEvent(Common.emptyToNull(tutorialName),
                "PROG", "TUTORIAL_STEP_COMPLETED", null,
                null, (stepIndex != Long.MIN_VALUE) ? stepIndex : null,
                extraData);
    }

    public static void logMissionStarted(IAnalytics analytics,
            String missionId, String missionType, String missionTier,
            long hardCurrency, long softCurrency, long secondsInGame, Map<String, ?> extraProperties) {
        // Mission start, failure and completion all go through logMissionResolution and differ
        // only in the action name and, for failures, the reason.
        logMissionResolution(analytics, "MISSION_STARTED", null, missionId, missionType, missionTier,
            hardCurrency, softCurrency, secondsInGame, extraProperties);
    }

    public static void logMissionFailed(IAnalytics analytics,
            String failureReason, String missionId, String missionType, String missionTier,
            long hardCurrency, long softCurrency, long secondsInGame, Map<String, ?> extraProperties) {
        logMissionResolution(analytics, "MISSION_FAILED", failureReason, missionId, missionType, missionTier,
            hardCurrency, softCurrency, secondsInGame, extraProperties);
    }

    public static void logMissionCompleted(IAnalytics analytics,
            String missionId, String missionType, String missionTier,
            long hardCurrency, long softCurrency, long secondsInGame, Map<String, ?> extraProperties) {
        logMissionResolution(analytics, "MISSION_COMPLETED", null, missionId, missionType, missionTier,
            hardCurrency, softCurrency, secondsInGame, extraProperties);
    }

    public static void logCurrencySink(IAnalytics analytics,
            long amount, String currency, String sinkItemName, String sinkItemCategory,
            String missionId, String missionType, String missionTier,
            long hardCurrency, long softCurrency, long secondsInGame, Map<String, ?> extraProperties) {
        Map<String, Object> extraData = CollectionUtil.createMap();
        CollectionUtil.putAll(extraData, extraProperties);
        CollectionUtil.putIfNotEmpty(extraData, "item", sinkItemName);
        CollectionUtil.putIfNotEmpty(extraData, "item_category", sinkItemCategory);
        // cur is written only for currencies other than "hc" and "sc". For example "gems" yields
        // cur=gems and a TC_SINK event, while "hc" yields HC_SINK with no cur key.
        CollectionUtil.putIf(extraData, isTC(currency), "cur", currency);
        putMission(extraData, missionId, missionType, missionTier);
        putBalance(extraData, hardCurrency, softCurrency);
        putSecondsInGame(extraData, secondsInGame);

        // The spent amount is the event value, and the action name tells which kind of currency
        // was spent.
        analytics.internal_logEvent(null, "ECO", currencyToSink(currency), null, amount, null, extraData);
    }

    public static void logCurrencySource(IAnalytics analytics,
            long amount, String currency, String sourceItemName, String sourceItemCategory,
            String missionId, String missionType, String missionTier,
            long hardCurrency, long softCurrency, long secondsInGame, Map<String, ?> extraProperties) {
        Map<String, Object> extraData = CollectionUtil.createMap();
        CollectionUtil.putAll(extraData, extraProperties);
        CollectionUtil.putIfNotEmpty(extraData, "source", sourceItemName);
        CollectionUtil.putIfNotEmpty(extraData, "source_type", sourceItemCategory);
        // Same currency rule as the sink path: null or any other code counts as the third kind and
        // lands in TC_SOURCE.
        CollectionUtil.putIf(extraData, isTC(currency), "cur", currency);
        putMission(extraData, missionId, missionType, missionTier);
        putBalance(extraData, hardCurrency, softCurrency);
        putSecondsInGame(extraData, secondsInGame);

        analytics.internal_logEvent(null, "ECO", currencyToSource(currency), null, amount, null, extraData);
    }

    // =========================================================================
    // Generic Ad Analytics
    // =========================================================================

    public static void logAdvertisementLoaded(IAnalytics analytics,
            String gamePlacement, String adNetwork, boolean success, String adType, String adError, Map<String, ?> extraProperties) {
        Map<String, Object> dataMap = CollectionUtil.createMap();
        CollectionUtil.putAll(dataMap, extraProperties);
        putAdInfo(dataMap, gamePlacement, adNetwork, adType);
        // filled is always present, as the string "1" or "0" rather than a boolean.
        dataMap.put("filled", (success ? "1" : "0"));
        CollectionUtil.putIfNotEmpty(dataMap, "errorCode", adError);

        // Ad events pass the placement as the first argument and the ad type as the label, as well
        // as in the game_placement and ad_type keys.
        analytics.internal_logEvent(gamePlacement, "AD", "AD_REQUEST", adType, null, null, dataMap);
    }

    public static void logAdvertisementShown(IAnalytics analytics,
            String gamePlacement, String adNetwork, String adType, Double revenueInUsd, Map<String, ?> extraProperties) {
        Map<String, Object> dataMap = CollectionUtil.createMap();
        CollectionUtil.putAll(dataMap, extraProperties);
        putAdInfo(dataMap, gamePlacement, adNetwork, adType);

        // Impressions use the dedicated impression call. Revenue is optional and goes through
        // Conversion.usdToCentsInDecimal only when supplied, otherwise null.
        analytics.internal_logEvent_adImpression(gamePlacement, "AD", "AD_IMPRESSION", adType,
                (revenueInUsd != null) ? Conversion.usdToCentsInDecimal(revenueInUsd) : null, null, dataMap);
    }

    public static void logAdvertisementClicked(IAnalytics analytics,
            String gamePlacement, String adNetwork, String adType, Map<String, ?> extraProperties) {
        Map<String, Object> dataMap = CollectionUtil.createMap();
        CollectionUtil.putAll(dataMap, extraProperties);
        putAdInfo(dataMap, gamePlacement, adNetwork, adType);

        analytics.internal_logEvent(gamePlacement, "AD", "AD_CLICKED", adType, null, null, dataMap);
    }

    public static void logAdvertisementShowAttempt(IAnalytics analytics,
            String gamePlacement, String adNetwork, String adType, Map<String, ?> extraProperties) {
        Map<String, Object> dataMap = CollectionUtil.createMap();
        CollectionUtil.putAll(dataMap, extraProperties);
        putAdInfo(dataMap, gamePlacement, adNetwork, adType);

        analytics.internal_logEvent(gamePlacement, "AD", "AD_SHOW_ATTEMPT", adType, null, null, dataMap);
    }

    public static void logAdvertisementDismissed(IAnalytics analytics,
            String gamePlacement, String adNetwork, String adType, Map<String, ?> extraProperties) {
        Map<String, Object> dataMap = CollectionUtil.createMap();
        CollectionUtil.putAll(dataMap, extraProperties);
        putAdInfo(dataMap, gamePlacement, adNetwork, adType);

        analytics.internal_logEvent(gamePlacement, "AD", "AD_DISMISSED", adType, null, null, dataMap);
    }

    public static void logAdvertisementOpportunity(IAnalytics analytics,
            String sourceName, String sourceType, long sourceAmount, boolean missed, Map<String, ?> extraProperties) {
        Map<String, Object> extraData = CollectionUtil.createMap();
        CollectionUtil.putAll(extraData, extraProperties);
        // Opportunities always report the rewarded ad type and a fixed network string, with the
        // source name used as the placement.
        putAdInfo(extraData, sourceName, "moPub", REWARDED_AD_TYPE);
        CollectionUtil.putIfNotEmpty(extraData, "reward_item", sourceType);
        // sourceAmount is a primitive long, so once boxed it is never null and reward_amount is
        // always added, zero included.
        CollectionUtil.putIfNotNull(extraData, "reward_amount", sourceAmount);
        extraData.put("missed", (missed ? "1" : "0"));

        analytics.internal_logEvent(sourceName, "AD", "AD_OPPORTUNITY", REWARDED_AD_TYPE, null, null, extraData);
    }

    // =========================================================================
    // IAP Analytics (infra-structure metrics)
    // =========================================================================

    public static void logInAppPurchaseEvent(IAnalytics analytics, String eventName, Map<String, ?> extraProperties) {
        // Purchase-flow events use a fixed first argument and pass the caller's map on without
        // copying it or adding keys.
        analytics.internal_logEvent("PURCHASE_FLOW", "IAP", eventName, null, null, null, extraProperties);
    }

    // =========================================================================
    // Cross Promotion Analytics
    // =========================================================================

    public static void logCrossPromoBlocked(IAnalytics analytics, String promotionName, String promotionType, Map<String, Object> extraProperties) {
        // Writes adType into the caller's own map rather than a copy, so that map must accept puts
        // and still holds the key afterwards.
        CollectionUtil.putIfNotEmpty(extraProperties, "adType", promotionType);
        analytics.internal_logEvent(promotionName, "SDK", "CROSS_PROMO", "BLOCKED", null, null, extraProperties);
    }

    public static void logCrossPromoShown(IAnalytics analytics, String promotionName, Map<String, ?> extraProperties) {
        analytics.internal_logEvent(promotionName, "SDK", "CROSS_PROMO", "IMPRESSION", null, null, extraProperties);
    }

    public static void logCrossPromoClicked(IAnalytics analytics, String promotionName, Map<String, ?> extraProperties) {
        analytics.internal_logEvent(promotionName, "SDK", "CROSS_PROMO", "CLICKED", null, null, extraProperties);
    }

    // =========================================================================
    // Helper Methods.
    // =========================================================================

    private static void putMission(Map<String, Object> dataMap, String missionId, String missionType, String missionTier) {
        CollectionUtil.putIfNotEmpty(dataMap, "mid", missionId); // Example: level_2, mission_cleared
        CollectionUtil.putIfNotEmpty(dataMap, "mt", missionType); // Example: CASTLE_DEFENSE
        CollectionUtil.putIfNotEmpty(dataMap, "tier", missionTier); // Example: ULTIMATE, ELITE, NORMAL
    }

    private static void putBalance(Map<String, Object> dataMap, long hardCurrency, long softCurrency) {
        // Long.MIN_VALUE is the sentinel for an unknown balance. Zero and all other negative
        // balances are still recorded.
        CollectionUtil.putIf(dataMap, (hardCurrency != Long.MIN_VALUE), "hc", hardCurrency);
        CollectionUtil.putIf(dataMap, (softCurrency != Long.MIN_VALUE), "sc", softCurrency);
    }

    private static void putSecondsInGame(Map<String, Object> dataMap, long secondsInGame) {
        // Time in game is kept only when non-negative, so 0 is logged but -1 leaves tig out.
        CollectionUtil.putIf(dataMap, (secondsInGame >= 0), "tig", secondsInGame);
    }

    private static boolean isHC(String currency) {
        return "hc".equals(currency);
    }

    private static boolean isSC(String currency) {
        return "sc".equals(currency);
    }

    private static boolean isTC(String currency) {
        // Null also counts as the third kind, because neither equals check matches it.
        return !isHC(currency) && !isSC(currency);
    }

    private static String currencyToSink(String currency) {
        if (isHC(currency)) {
            return "HC_SINK";
        } else if (isSC(currency)) {
            return "SC_SINK";
        } else {
            return "TC_SINK";
        }
    }

    private static String currencyToSource(String currency) {
        if (isHC(currency)) {
            return "HC_SOURCE";
        } else if (isSC(currency)) {
            return "SC_SOURCE";
        } else {
            return "TC_SOURCE";
        }
    }

    private static void putAdInfo(Map<String, Object> dataMap, String gamePlacement, String adNetwork, String adType) {
        CollectionUtil.putIfNotEmpty(dataMap, "game_placement", gamePlacement);
        CollectionUtil.putIfNotEmpty(dataMap, "network", adNetwork);
        CollectionUtil.putIfNotEmpty(dataMap, "ad_type", adType);
    }

    private static void logMissionResolution(IAnalytics analytics, String event, String failureReason,
            String missionId, String missionType, String missionTier,
            long hardCurrency, long softCurrency, long secondsInGame, Map<String, ?> extraProperties) {
        Map<String, Object> extraData = CollectionUtil.createMap();
        CollectionUtil.putAll(extraData, extraProperties);
        putMission(extraData, missionId, missionType, missionTier);
        putBalance(extraData, hardCurrency, softCurrency);
        putSecondsInGame(extraData, secondsInGame);

        // An empty failure reason becomes a null label, the same as the started and completed
        // events, which pass null.
        analytics.internal_logEvent(null, "PROG", event, Common.emptyToNull(failureReason), null, null, extraData);
    }
}
