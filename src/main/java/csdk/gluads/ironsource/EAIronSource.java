/*
 * Sets up ad mediation through the LevelPlay SDK and builds its ad managers from the factory
 * config. createIronSource gives up early with a disabled future if the "ironSource" disabled flag
 * is set, the API level is too low, or the app key is empty. Otherwise it hands AdvertisingUtil
 * one action per network, and only "ironSource" gets the action that pushes privacy metadata and
 * starts LevelPlay. Two static fields are shared state: mDisabledAdapters is rebuilt by each
 * createIronSource call and read by adapterDisabled, and mAdMobTestDeviceID is filled by the init
 * action and read by onAdMobLoadRequest. The two factory methods read placement mappings,
 * frequency and ad unit settings and return a manager, or a DummyAdvertising when the network is
 * disabled.
 */
package csdk.gluads.ironsource;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.facebook.ads.AdSettings;
import com.google.android.gms.ads.RequestConfiguration;
import com.ironsource.adqualitysdk.sdk.IronSourceAdQuality;
import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.LevelPlayConfiguration;
import com.unity3d.mediation.LevelPlayInitError;
import com.unity3d.mediation.LevelPlayInitListener;
import com.unity3d.mediation.LevelPlayInitRequest;
import com.unity3d.mediation.segment.LevelPlaySegment;

import csdk.gluads.Consts;
import csdk.gluads.GluAdsFactory;
import csdk.gluads.IAdvertising;
import csdk.gluads.PrivacyStatus;
import csdk.gluads.impl.AdvertisingImpl;
import csdk.gluads.impl.DummyAdvertising;
import csdk.gluads.util.AdvertisingUtil;
import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;
import csdk.gluads.util.Futures;
import csdk.gluads.util.IAction1;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;
import csdk.gluads.util.log.YLoggers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public class EAIronSource
{
    private static final YLogger log = YLoggerFactory.getLogger(EAIronSource.class);
    /**
     * Stays empty until the init action runs with debug or test ads on, so onAdMobLoadRequest adds
     * no test device before then.
     */
    private static String mAdMobTestDeviceID = "";
    /**
     * Holds adapter class names, not network keys, so lookups in adapterDisabled must use the full
     * class name.
     */
    private static Set<String> mDisabledAdapters;
    /**
     * Only five network keys are mapped; getAdapterClassName returns null for any other key.
     */
    private static Map<String, String> mAdapterNames = new HashMap<>();

    static
    {
        mAdapterNames.put("appLovin", "com.ironsource.adapters.applovin.AppLovinAdapter");
        mAdapterNames.put("facebookAudienceNetwork", "com.ironsource.adapters.facebook.FacebookAdapter");
        mAdapterNames.put("adMob", "com.ironsource.adapters.admob.AdMobAdapter");
        mAdapterNames.put("unityAds", "com.ironsource.adapters.unityads.UnityAdsAdapter");
        mAdapterNames.put("vungle", "com.ironsource.adapters.vungle.VungleAdapter");
    }

    /**
     * Returns a future that completes right away; LevelPlay itself is only initialised when the
     * handed-over "ironSource" action is applied with a privacy status.
     */
    public static Future<?> createIronSource(final Callable<Activity> activity, Map<String, Object> factoryExtraParams, final boolean isDebug, PrivacyStatus privacyStatus, final AdvertisingImpl adv, boolean updateAllAds)
    {
        // A fresh set on each call, so disabled adapters from an earlier call do not carry over.
        mDisabledAdapters = new HashSet<String>();
        // A null privacy status skips this check; an under-age or teen user turns off the appLovin
        // adapter.
        if (privacyStatus != null && (privacyStatus.underAgeUser || privacyStatus.teenUser))
            mDisabledAdapters.add(getAdapterClassName("appLovin"));

        // In this map a true value under a network key means that network is turned off.
        final Map<String, Object> config = ConfigUtil.configDisabled(factoryExtraParams);

        final Activity activityInstance = Common.call(activity);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activityInstance.getApplicationContext());
        // Defaults to the empty string when the key is absent; the value is only logged.
        String gad_rdp = sharedPref.getString("gad_rdp", "");
        log.d("ADMOB RDP at init = ", gad_rdp);
        // Here true means disabled, so the network is broadcast as "disabled" and no init action
        // is registered.
        if(ConfigUtil.getBoolean(config, "ironSource"))
        {
            YLoggers.sdkConfiguration(log, "ironSource", "l", "gluAds", "enabled", false);
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(activityInstance, "ironSource", "disabled", null, adv);
            return GluAdsFactory.disabledFuture();
        }

        // Disable ads if SDK_INT under min API v.
        if (!AdvertisingUtil.isAPIEnabled())
        {
            YLoggers.sdkConfiguration(log, "ironSource", "l", "gluAds", "enabled", false, "DISABLE", "API", "v", Build.VERSION.SDK_INT);
            // With updateAllAds, every network in Consts.SDK_ARRAY_AD_NETWORKS is marked disabled,
            // not just ironSource.
            if (updateAllAds)
            {
                for (String ad : Consts.SDK_ARRAY_AD_NETWORKS)
                {
                    AdvertisingUtil.updatePrivacyInfoAndBroadcast(activityInstance, ad, "disabled", null, adv);
                }
            }
            else
            {
                AdvertisingUtil.updatePrivacyInfoAndBroadcast(activityInstance, "ironSource", "disabled", null, adv);
            }
            return GluAdsFactory.disabledFuture();
        }

        // Update privacy info
        adv.updatePrivacyStage("ironSource", "started");

        Map<String, Object> sdks = ConfigUtil.configSdk(factoryExtraParams);

        // Check for empty appKey
        final String appKey = ConfigUtil.getString(sdks, "ironSource.appKey");
        // The init request is built from this key, so a null or empty key ends setup before any
        // action is registered.
        if (TextUtils.isEmpty(appKey))
        {
            YLoggers.sdkConfiguration(log, "ironSource", "l", "gluAds", "enabled", false, "v", "IronSource AppKey is null or empty");
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(activityInstance, "ironSource", "disabled", null, adv);
            return GluAdsFactory.disabledFuture();
        }

        // Defaults to false; together with isDebug it decides whether the test device ID is
        // captured.
        final boolean enableGoogleTestAds = ConfigUtil.getBoolean(sdks, "ironSource.enableGoogleTestAds", false);

        // Set only by the success callback and reset on failure, so each later apply retries init
        // until a success is reported.
        final AtomicBoolean isIronSourceInitialized = new AtomicBoolean(false);
        // Each apply re-sends every metadata value for the given status, and the values are pushed
        // before the one-time init.
        final IAction1<PrivacyStatus> ironsourceInitAction = new IAction1<PrivacyStatus>() {
            public void apply(PrivacyStatus privacyStatus)
            {
                if (isDebug){
                    LevelPlay.validateIntegration(activityInstance);
                    LevelPlay.setAdaptersDebug(true);
                }

                // Covers teen as well as under-age users. A teen who is not under age gets
                // "AppLovin_AgeRestrictedUser" = "true" and the "Child" segment, but "AdMob_TFCD"
                // = "false".
                boolean childDirected = privacyStatus.underAgeUser || privacyStatus.teenUser;
                LevelPlay.setMetaData("AdMob_TFCD", privacyStatus.underAgeUser ? "true" : "false");
                if(privacyStatus.gdprApplies) {
                    LevelPlay.setMetaData("AdMob_TFUA", privacyStatus.underAgeUser ? "true" : "false");
                }
                LevelPlay.setMetaData("AppLovin_AgeRestrictedUser", childDirected ? "true" : "false");
                if (privacyStatus.underAgeUser) {
                    LevelPlay.setMetaData("DT_IsChild", "true");
                    LevelPlay.setMetaData("DT_COPPA", "true");
                }
                // Consent is set when GDPR applies, or when neither GDPR nor CCPA applies, so only
                // the CCPA-only case leaves consent unset.
                if(privacyStatus.gdprApplies){
                    LevelPlay.setConsent(privacyStatus.hasConsent);
                }
                if(privacyStatus.ccpaApplies)
                    LevelPlay.setMetaData("do_not_sell", Boolean.toString(privacyStatus.ccpaOptOut));
                if(!privacyStatus.gdprApplies && !privacyStatus.ccpaApplies){
                    LevelPlay.setConsent(privacyStatus.hasConsent);
                }
                // Unlike childDirected, this string uses only the under-age flag, so a teen user
                // sends "false" for both keys.
                String childDirectedString = Boolean.toString(privacyStatus.underAgeUser);
                LevelPlay.setMetaData("is_deviceid_optout", childDirectedString);
                LevelPlay.setMetaData("is_child_directed", childDirectedString);
                // Data processing options change only when CCPA applies: an opt-out passes the
                // "LDU" option, otherwise an empty array.
                if(privacyStatus.ccpaApplies) {
                    if(privacyStatus.ccpaOptOut) {
                        AdSettings.setDataProcessingOptions(new String[] {"LDU"}, 0, 0);
                    }else {
                        AdSettings.setDataProcessingOptions(new String[] {});
                    }
                }
                LevelPlay.setMetaData("META_Mixed_Audience", privacyStatus.underAgeUser ? "true" : "false");
                LevelPlay.setMetaData("Mintegral_COPPA", privacyStatus.underAgeUser ? "true" : "false");
                LevelPlay.setMetaData("tapjoy_coppa", privacyStatus.underAgeUser ? "true" : "false");
                LevelPlay.setMetaData("Tapjoy_optOutAdvertisingID", privacyStatus.underAgeUser ? "true" : "false");

                LevelPlay.setMetaData("UnityAds_coppa", privacyStatus.underAgeUser ? "true" : "false");
                LevelPlay.setMetaData("Vungle_coppa", privacyStatus.underAgeUser ? "true" : "false");
                // The segment is only ever set here and never cleared when a later status is not
                // child directed.
                if (childDirected) {
                    LevelPlaySegment segment = new LevelPlaySegment();
                    segment.setSegmentName("Child");
                    LevelPlay.setSegment(segment);
                }
                // After a success has been reported, later applies only refresh the metadata above
                // and do not call init again.
                if(!isIronSourceInitialized.get()) {
                    LevelPlayInitRequest initRequest = new LevelPlayInitRequest.Builder(appKey)
                            .withUserId(privacyStatus.userID)
                            .build();

                    LevelPlayInitListener initListener = new LevelPlayInitListener() {
                        @Override
                        public void onInitFailed(LevelPlayInitError error) {
                            isIronSourceInitialized.set(false);
                        }

                        @Override
                        public void onInitSuccess(LevelPlayConfiguration configuration) {
                            isIronSourceInitialized.set(true);
                        }
                    };
                    LevelPlay.init(activityInstance.getApplicationContext(), initRequest, initListener);
                }
                // Captures the device ID for onAdMobLoadRequest and turns on the test suite
                // metadata.
                if (isDebug||enableGoogleTestAds)
                {
                    mAdMobTestDeviceID = Common.getAdMobTestDeviceID(activityInstance);
                    LevelPlay.setMetaData("is_test_suite","enable");
                }
            }
        };

        // Given to every network other than "ironSource", so broadcasting for them triggers no SDK
        // work.
        IAction1<PrivacyStatus> ironsourceInitNoOpAction = new IAction1<PrivacyStatus>()
        {
            public void apply(PrivacyStatus privacyStatus) {}
        };

        // Each network whose disabled flag is true adds its adapter class name, yet every network
        // is still broadcast as "added".
        for (String network : Consts.SDK_ARRAY_AD_NETWORKS)
        {
            if (ConfigUtil.getBoolean(config, network))
                mDisabledAdapters.add(getAdapterClassName(network));

            AdvertisingUtil.updatePrivacyInfoAndBroadcast
                (
                    activityInstance,
                    network,
                    "added",

                    // Only ironSource gets the init hook, the other networks get a no-op
                    TextUtils.equals(network, "ironSource") ? ironsourceInitAction : ironsourceInitNoOpAction,
                    adv
                );
        }

        // Logs the SDK version only; init is left to the registered action.
        log.d("SDK.VERSION", "ironSource", LevelPlay.getSdkVersion(), "m", "Initialization delayed");
        YLoggers.sdkConfiguration(log, "ironSource", "l", "gluAds", "enabled", true);
        return Futures.successful("ironSource");
    }

    /**
     * Placement mapping, frequency, rewards and flags are read from config. The separator defaults
     * to "," and the ad unit ID to "".
     */
    @SuppressWarnings("unchecked")
    public static IAdvertising createIronSourceRewardedInterstitialManager(Callable<Activity>activity, Map<String, Object> factoryExtraParams, boolean debug)
    {
        Map<String, Object> config = ConfigUtil.configDisabled(factoryExtraParams);
        if(ConfigUtil.getBoolean(config,"ironSource"))
        {
            YLoggers.sdkConfiguration(log, "ironSource", "l", "gluAds", "enabled", false); return new DummyAdvertising();
        }

        Map<String, Object> sdks = ConfigUtil.configSdk(factoryExtraParams);
        Object mappingGenericData = ConfigUtil.getConfigMapVariant(sdks, "ironSource.rewardedInterstitialPlacementMapping", debug, null);
        Map<String, String> placementMapping = Common.mapSSFromConfig(mappingGenericData);
        Map<String, Object> frequency = ConfigUtil.getMap(sdks, "frequency", null);
        String placementRewardSeparator = ConfigUtil.getString(sdks, "ironSource.placementRewardSeparator", ",");
        String adUnitId = ConfigUtil.getString(sdks, "ironSource.rewardedInsterstitialAdUnitId", "");
        Map<String, Object> rewards = ConfigUtil.getMap(sdks, "ironSource.rewards");

        // Both flags default to false when missing.
        boolean isLoadedIgnoreCap = ConfigUtil.getBoolean(config, "isLoadedIgnoreFrequencyCapping" , false);
        boolean globalCapping =  ConfigUtil.getBoolean(config, "globalFrequencyCapping", false);
        return new EAIronSourceRVManager(activity, placementMapping, frequency, placementRewardSeparator, rewards, ConfigUtil.shouldSendImpressionData(config), isLoadedIgnoreCap, globalCapping, adUnitId);
    }

    /**
     * Like the rewarded builder, but without rewards, a reward separator or a global capping flag.
     */
    @SuppressWarnings("unchecked")
    public static IAdvertising createIronSourceInterstitialManager(Callable<Activity>activity, Map<String, Object> factoryExtraParams, boolean debug)
    {
        Map<String, Object> config = ConfigUtil.configDisabled(factoryExtraParams);
        if(ConfigUtil.getBoolean(config,"ironSource"))
        {
            YLoggers.sdkConfiguration(log, "ironSource", "l", "gluAds", "enabled", false); return new DummyAdvertising();
        }

        Map<String, Object> sdks = ConfigUtil.configSdk(factoryExtraParams);
        Object mappingGenericData = ConfigUtil.getConfigMapVariant(sdks, "ironSource.interstitialPlacementMapping", debug, null);
        Map<String, String> placementMapping = Common.mapSSFromConfig(mappingGenericData);
        String adUnitId = ConfigUtil.getString(sdks, "ironSource.interstitialAdUnitId", "");

        Map<String, Object> frequency = ConfigUtil.getMap(sdks, "frequency", null);
        boolean isLoadedIgnoreCap = ConfigUtil.getBoolean(config, "isLoadedIgnoreFrequencyCapping" , false);
        return new EAIronSourceInterstitialManager(activity, placementMapping, frequency, ConfigUtil.shouldSendImpressionData(config), isLoadedIgnoreCap, adUnitId);
    }

    /**
     * Returns the same builder, adding the test device only once the init action has captured a
     * non-empty ID.
     */
    public static RequestConfiguration.Builder onAdMobLoadRequest(RequestConfiguration.Builder builder)
    {
        if (!TextUtils.isEmpty(mAdMobTestDeviceID))
            builder.setTestDeviceIds(Arrays.asList(mAdMobTestDeviceID));
        return builder;
    }

    /**
     * Compares full adapter class names with the set built by the latest createIronSource call.
     */
    public static boolean adapterDisabled(String adapter)
    {
        return mDisabledAdapters.contains(adapter);
    }

    // SDK specific utilities
    private static String getAdapterClassName(String sdkName)
    {
        return mAdapterNames.get(sdkName);
    }

    /**
     * A null or empty ID is ignored, so the ad quality SDK keeps its current user ID.
     */
    public static void setAdQualityUserID(String userID) {
        if (userID != null && userID.length() > 0) {
            IronSourceAdQuality.getInstance().changeUserId(userID);
            log.d("AdQuality setUserID", "ironSource", userID);
        }
    }
}
