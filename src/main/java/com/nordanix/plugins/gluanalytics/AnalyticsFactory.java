/*
 * Builds an Analytics facade from a JSON config string. It either returns an inert instance when
 * the config disables the SDK, or it assembles a list of IAnalytics backends: a GluAnalytics
 * implementation first, plus an optional SharedPreferences one. It connects them to an event bus
 * and a local broadcast bus, then initializes Firebase either right away with the given config or
 * later with a config delivered over the event bus. createGluAnalyticsImpl reads the
 * csdk.gluAnalytics section to derive the environment, stream names, storage directories,
 * recorders and performance sampling. The constructor must run first, because it fixes the
 * application context that every later step uses.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.TextUtils;

import com.nordanix.plugins.gluanalytics.eventbus.ConfigGetterEventHandler;
import com.nordanix.plugins.gluanalytics.eventbus.GluAnalyticsEventHandler;
import com.nordanix.plugins.gluanalytics.eventbus.GluEventBus;
import com.nordanix.plugins.gluanalytics.kvstore.StringStore;
import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.Common;
import com.nordanix.plugins.gluanalytics.util.ConfigUtil;
import com.nordanix.plugins.gluanalytics.util.DummyEventBus;
import com.nordanix.plugins.gluanalytics.util.EventBus;
import com.nordanix.plugins.gluanalytics.util.IAction2;
import com.nordanix.plugins.gluanalytics.util.JsonUtil;
import com.nordanix.plugins.gluanalytics.util.LocalBroadcastManagerEventBus;
import com.nordanix.plugins.gluanalytics.util.YLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONException;

/**
 * Factory class to create {@link com.nordanix.plugins.gluanalytics.Analytics} instance
 */
public class AnalyticsFactory {
    /**
     * SharedPreferences key for the app-launch counter that decides, in non-development builds, on
     * which launches performance monitoring actually runs (see the tick logic in
     * createGluAnalyticsImpl).
     */
    private static final String SPKEY_APP_LAUNCH_TICK = "AppLaunchSampleTick";

    private final YLogger mLog = YLogger.create(getClass());
    /**
     * Holds the application context rather than the caller's context, so the factory never keeps
     * an Activity alive.
     */
    private final Context mApplicationContext;

    /**
     * Null-object parameter source, used when the SDK is disabled and when the first backend does
     * not implement IAnalyticsParametersGetter. Every method returns null, so Analytics must cope
     * with null values.
     */
    private static class DummyAnalyticsParametersGetters implements IAnalyticsParametersGetter {
        @Override
        public String getAnalyticsApplicationName() {
            return null;
        }

        @Override
        public String getAnalyticsEnvironment() {
            return null;
        }

        @Override
        public String getAnalyticsDeviceIdentifier() {
            return null;
        }

        @Override
        public String getSessionIdentifier() {
            return null;
        }

        @Override
        public String getRevenueIdentifier() {
            return null;
        }

        @Override
        public Map<String, Object> getCustomProperties() {
            return null;
        }
    }

    /**
     * Static, so it is created once when the class initializes and shared by every factory and
     * every object built from it. The random UUID suffix keeps the thread name distinct. It drives
     * the analytics recorder and GluAnalytics itself.
     */
    private final static Looper sSharedLooper = Common.createLooper("glu-analytics-" + UUID.randomUUID());
    /**
     * Separate looper for the player-profile-service recorder, so its work does not queue behind
     * the main analytics stream.
     */
    private final static Looper sSharedLooperPps = Common.createLooper("glu-analytics-pps-" + UUID.randomUUID());

    /**
     * Constructor
     *
     * @param context Application context
     */
    public AnalyticsFactory(Context context) {
        // Checked before getApplicationContext so a null argument fails with this message instead
        // of a NullPointerException.
        Common.require(context != null, "context == null");
        mApplicationContext = context.getApplicationContext();
        // Publishes the same application context through Common as process-wide state.
        Common.setApplicationContext(mApplicationContext);
        mLog.i("SDK.VERSION", "n", "GluAnalytics",
                "v", "7.6.0-256b3b8");
    }

    /**
     * Create {@link Analytics} object from CAF json config
     * <p>Json config file include <b>build</b> section for build specific params and <b>csdk</b> section with configuration content for gluAnalytics. Example:
     * <pre>{@code
     * {
     *     "build": {
     *         "buildTag": "Google Play",
     *         "debug": true,
     *         "development": true,
     *         "moduleConfig": {}
     *     },
     *     "csdk": {
     *         "gluAnalytics": {
     *             "amazonAws": {
     *                 "cognito": {
     *                     "accountId": "YOUR_ACCOUNT_ID",
     *                     "identityPoolId": "YOUR:COGNITO-IDENTITY-POOL",
     *                     "unauthRoleArn": "arn:aws:iam::YOUR_ACCOUNT_ID:role/Cognito_kinesisandroidpoolAuth_DefaultRole",
     *                     "region": "us-east-1"
     *                 },
     *                 "kinesis": {
     *                     "streamName": "kinesis_stream_name"
     *                 }
     *             },
     *             "crittercismKey": "YOUR_CRITTERCISM_KEY",
     *             "gluAnalytics": {
     *                 "applicationName": "KB2",
     *                 "criticalEvents": [
     *                     "transaction"
     *                 ]
     *             }
     *         }
     *     }
     * }
     * }</pre>
     *
     * @param jsonConfig CAF json config
     * @return Initialized instance of {@link Analytics}.
     */
    public Analytics createAnalytics(String jsonConfig, Map<String, Object>  customProperties) {
        // A null config is rejected here, and malformed JSON is rethrown unchecked through
        // Common.propagate, so this method throws rather than returning null.
        Common.require(jsonConfig != null, "jsonConfig can't be null.");

        Map<String, Object> config;
        String jsonConfigSerialized;
        try {
            config = CollectionUtil.parseJsonObject(jsonConfig);
            // Re-serializes the parsed map, so the config later sent over the event bus is
            // normalized JSON and not the caller's raw text.
            jsonConfigSerialized = JsonUtil.toJson(config);
        } catch (JSONException e) {
            throw Common.propagate(e);
        }

        // Kill switch: when csdk.disabled.gluAnalytics is true the facade gets no backends, the
        // dummy getter and a null local event bus. Its callback ignores every call, and no stores,
        // recorders or bus subscriptions are created.
        if (ConfigUtil.getBoolean(config, "csdk.disabled.gluAnalytics")) {
            Analytics analytics = new Analytics(Collections.<IAnalytics>emptyList(),
                    new DummyAnalyticsParametersGetters(), null, mApplicationContext);
            analytics.init(new IAnalyticsCallback() {
                @Override
                public void onDestroy() {
                }

                @Override
                public void onInit(String environment, String deviceIdentifier, String sessionIdentifier,
                                   String applicationName, String applicationVersion, String revenueIdentifier) {
                }

                @Override
                public void recordAnalyticsRequest(String flavorName, String identifier, String analytics, String customData, String klass,
                                                   String method, String all) {
                }

                @Override
                public void onUserIdChanged(String newUserId, String oldUserId) {
                }

                @Override
                public void internalTargetedAdsChanged(boolean targeted) {
                }

                @Override
                public void setPushToken(String token) {
                }

                @Override
                public void onUpdateSessionId() {

                }
            });
            // Still called with null config and handler, so the disabled Analytics passes through
            // the same initialization step as the enabled path.
            analytics.internal_firebaseInitialize(null, null);
            return analytics;
        } else {
            StringStore.init();

            GluEventBus eventBus;
            // Defaults to false. A disabled bus yields DISCONNECTED, whose isConnected() check
            // below sends control down the local-config path.
            if (ConfigUtil.getBoolean(config, "csdk.gluAnalytics.disabled.eventBus", false)) {
                eventBus = GluEventBus.DISCONNECTED;
            } else {
                eventBus = GluEventBus.SHARED;
            }

            // The context-derived defaults are built first and the caller's customProperties are
            // added through CollectionUtil.putAll. createGluAnalyticsImpl reads applicationVersion
            // and preInitTime from this merged map.
            Map<String, Object> allCustomProperties = AnalyticsData.buildDefault(mApplicationContext);
            CollectionUtil.putAll(allCustomProperties, customProperties);

            List<IAnalytics> list = new ArrayList<IAnalytics>();

            // Throws through Common.require on an empty applicationName or AWS property. It throws
            // IllegalArgumentException for an environment other than PROD or QA, or for an
            // unparseable geo URL. The main backend is always first in the list.
            IAnalytics gluAnalytics = createGluAnalyticsImpl(config, allCustomProperties, eventBus);
            list.add(gluAnalytics);

            // Optional second backend writing to the "glushared" preferences file; off unless the
            // flag is true.
            if (ConfigUtil.getBoolean(config, "csdk.gluAnalytics.sharedPreferencesAnalytics.enabled")) {
                SharedPreferences preferences = mApplicationContext.getSharedPreferences("glushared", Context.MODE_PRIVATE);
                list.add(new SharedPreferencesAnalytics(mApplicationContext, preferences));
            }

            final Analytics analytics;

            IAnalyticsParametersGetter analyticsParametersGetter;
            // Lets the facade read session, device and revenue identifiers from the main backend
            // when it provides them, otherwise from the null-returning dummy.
            if (gluAnalytics instanceof IAnalyticsParametersGetter) {
                analyticsParametersGetter = (IAnalyticsParametersGetter) gluAnalytics;
            } else {
                analyticsParametersGetter = new DummyAnalyticsParametersGetters();
            }

            EventBus localEventBus;
            // Uses a LocalBroadcastManager-backed bus only when that class is supported, otherwise
            // a no-op bus.
            if (LocalBroadcastManagerEventBus.isSupported()) {
                localEventBus = LocalBroadcastManagerEventBus.getInstance(mApplicationContext);
            } else {
                localEventBus = DummyEventBus.INSTANCE;
            }

            analytics = new Analytics(list, analyticsParametersGetter, localEventBus, mApplicationContext);
            // The handler is subscribed with the global token before init and is also passed to
            // init as the Analytics callback, so it serves as both the bus subscriber and the
            // facade's callback. The rev SDK version comes from an asset file.
            final GluAnalyticsEventHandler eventHandler = GluAnalyticsEventHandler.subscribe(eventBus, GluEventBus.GLOBAL_TOKEN, analytics, getRevSDKVersion(mApplicationContext));
            analytics.init(eventHandler);

            boolean isConfigUpdateDisabled = ConfigUtil.getBoolean(config, "csdk.gluAnalytics.disabled.configUpdate", false);

            // Seconds converted to milliseconds and truncated by the cast: the default 3.0 gives
            // 3000 ms, and 0.25 gives 250 ms.
            long timeoutInMillis = (long) (1000.0 * ConfigUtil.getDouble(config, "csdk.gluAnalytics.configUpdate.timeoutInSec", 3.0));

            // Without a connected bus, or with config updates disabled, Firebase is initialized
            // synchronously from the local config and no remote config is requested.
            if (!eventBus.isConnected() || isConfigUpdateDisabled) {
                mLog.i("CONFIG.RECONFIGURE", "sdk", "GluAnalytics", "source", "APP-NO-EB");
                analytics.internal_firebaseInitialize(config, eventHandler);
                return analytics;
            }

            // Receives a JSON config string and a source label. A parse error is rethrown
            // unchecked inside the callback, and a null parse result falls back to the original
            // local config.
            IAction2<String, String> configAction = new IAction2<String, String>() {
                @Override
                public void apply(String s, String source) {
                    // Locale.US keeps the upper-casing of the source label independent of the
                    // device locale.
                    mLog.i("CONFIG.RECONFIGURE", "sdk", "GluAnalytics", "source", source != null ? source.toUpperCase(Locale.US) : null);
                    Map<String, Object> newConfig;
                    try {
                        newConfig = CollectionUtil.parseJsonObject(s);
                    } catch (JSONException e) {
                        throw Common.propagate(e);
                    }
                    if (newConfig != null) {
                        analytics.internal_firebaseInitialize(newConfig, eventHandler);
                    } else {
                        analytics.internal_firebaseInitialize(config, eventHandler);
                    }
                }
            };

            // In this branch Firebase initialization happens inside configAction, not before
            // returning. The serialized local config travels with the subscription, and the
            // request uses the computed timeout.
            ConfigGetterEventHandler.subscribe(eventBus, GluEventBus.GLOBAL_TOKEN, configAction, jsonConfigSerialized).requestConfig(timeoutInMillis);

            return analytics;
        }
    }

    /**
     * Keys read from gluAnalyticsConfig are relative to csdk.gluAnalytics. Keys read from config,
     * such as build.* and csdk.gluAnalytics.disabled.*, use full paths.
     */
    private IAnalytics createGluAnalyticsImpl(Map<String, Object> config, Map<String, Object> customProperties, GluEventBus eventBus) {
        Map<String, Object> gluAnalyticsConfig = ConfigUtil.getMap(config, "csdk.gluAnalytics");

        // The name sits one level deeper, at csdk.gluAnalytics.gluAnalytics.applicationName,
        // matching the nested section in the createAnalytics example.
        String applicationName = ConfigUtil.getString(gluAnalyticsConfig, "gluAnalytics.applicationName");
        Common.require(!TextUtils.isEmpty(applicationName), "GluAnalytics applicationName can't be empty.");

        long maxSingleSessionEventCounter = ConfigUtil.getLong(gluAnalyticsConfig, "gluAnalytics.sessionLimitOrphanEvent", 3);
        List<Object> criticalEvents = ConfigUtil.getList(gluAnalyticsConfig, "gluAnalytics.criticalEvents", null);

        // The check below applies to the resulting values, defaults included. authRoleArn has a
        // null default and is not checked.
        AwsProperties awsProperties = new AwsProperties(
                // separate 'cognito' section
                ConfigUtil.getString(gluAnalyticsConfig, "amazonAws.cognito.accountId", "000000000000"),
                ConfigUtil.getString(gluAnalyticsConfig, "amazonAws.cognito.identityPoolId", "us-east-1:00000000-0000-0000-0000-000000000000"),
                ConfigUtil.getString(gluAnalyticsConfig, "amazonAws.cognito.unauthRoleArn", "arn:aws:iam::000000000000:role/Cognito_kinesisandroidpoolAuth_DefaultRole"),
                ConfigUtil.getString(gluAnalyticsConfig, "amazonAws.cognito.authRoleArn", null),
                ConfigUtil.getString(gluAnalyticsConfig, "amazonAws.cognito.region", "us-east-1"));

        Common.require(!TextUtils.isEmpty(awsProperties.accountId) && !TextUtils.isEmpty(awsProperties.identityPoolId)
                        && !TextUtils.isEmpty(awsProperties.unauthenticatedRoleArn) && !TextUtils.isEmpty(awsProperties.region),
                "Some AWS properties are missing");

        // build.development picks the default environment (QA or PROD) and the
        // performance-sampling mode further down.
        boolean isDevelopment = ConfigUtil.getBoolean(config, "build.development");

        String environment = ConfigUtil.getString(gluAnalyticsConfig, "gluAnalytics.environment", isDevelopment ? "QA" : "PROD");

        String streamNameKinesisAws, streamNameKinesisPps;
        // Environment matching is case-sensitive and accepts only PROD and QA, each selecting its
        // own default stream names. Any other value, for example "prod", throws.
        if (TextUtils.equals(environment, "PROD")) {
            streamNameKinesisAws = "glu_mobile_kinesis_prod";
            streamNameKinesisPps = "revtech_pps_update_prod";
        } else if (TextUtils.equals(environment, "QA")) {
            streamNameKinesisAws = "glu_mobile_kinesis_qa";
            streamNameKinesisPps = "revtech_pps_update_qa";
        } else {
            throw new IllegalArgumentException("unsupported environment: " + environment);
        }

        String endpointGeoPublish = ConfigUtil.getString(gluAnalyticsConfig, "endpoint.geoPublish", "https://prod.geo.example/geoservice/v2/publishdetailed");
        // An explicit amazonAws.kinesis.streamName overrides the environment's default stream.
        String streamName = ConfigUtil.getString(gluAnalyticsConfig, "amazonAws.kinesis.streamName", streamNameKinesisAws);
        String sharedPreferencesName = ConfigUtil.getString(gluAnalyticsConfig, "gluAnalytics.sharedPreferencesName", "glu-analytics");
        String kinesisDirectory = ConfigUtil.getString(gluAnalyticsConfig, "amazonAws.kinesis.directory", "glukinesis");
        // Megabytes to bytes: the default 5 gives 5 × 1048576 = 5242880. The limit is applied only
        // to the PPS recorder.
        long kinesisMaxStorageSizeInBytes = ConfigUtil.getLong(gluAnalyticsConfig, "amazonAws.kinesis.maxStorageSizeInMB", 5l) * (1024 * 1024);

        String endpointSessionId = ConfigUtil.getString(gluAnalyticsConfig, "endpoint.sessionID", "https://prd1.session.example");
        String streamPlayerProfileService = ConfigUtil.getString(gluAnalyticsConfig, "playerProfileService.kinesisStreamName", streamNameKinesisPps);

        String playerProfileServiceAppId = ConfigUtil.getString(gluAnalyticsConfig, "playerProfileService.applicationId", null);
        String playerProfileServiceMarketplace = ConfigUtil.getString(gluAnalyticsConfig, "playerProfileService.marketplace", "GooglePlay");
        String playerProfileServiceKinesisDirectory = ConfigUtil.getString(gluAnalyticsConfig, "playerProfileService.kinesisDirectory", "glukinesis-pps");
        // Defaults to PROD regardless of the analytics environment chosen above.
        String playerProfileServiceEnvironment = ConfigUtil.getString(gluAnalyticsConfig, "playerProfileService.environment", "PROD");

        String buildTag = ConfigUtil.getString(config, "build.buildTag");

        URL geoPublishDetailedURL;
        try {
            // Parsed eagerly, so a bad geoPublish endpoint fails construction instead of failing
            // at first use.
            geoPublishDetailedURL = new URL(endpointGeoPublish);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Failed to parse geo url", e);
        }

        // One credentials object is shared by both recorders.
        final KinesisSharedCognito kinesisCognito = new KinesisSharedCognito(mApplicationContext, awsProperties);

        SharedPreferences sharedPreferences = mApplicationContext.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);

        // Each recorder stores its data under its own directory name, and this check rejects a
        // config that gives both the same one.
        Common.require(!TextUtils.equals(kinesisDirectory, playerProfileServiceKinesisDirectory), "Kinesis directories must be different");

        final IRecordStream kinesisRecorder = KinesisRecorderStream.create(mApplicationContext, "analytics", sSharedLooper, kinesisCognito, kinesisDirectory);
        // The PPS recorder is created and configured even when PPS ends up disabled below.
        final IRecordStream kinessisRecorderPps = KinesisRecorderStream.create(mApplicationContext, "pps", sSharedLooperPps, kinesisCognito, playerProfileServiceKinesisDirectory);
        kinessisRecorderPps.setMaxStorageSize(kinesisMaxStorageSizeInBytes);

        // A cached remote config file takes precedence over the given config for PPS frequencies.
        // A cache that fails to parse is ignored.
        String recordTypesFrequencyJson = Common.loadStringFromCacheFile("gasdkrmtcfg");
        Map<String, Object> recordTypesFrequencyConfig = null;
        if (recordTypesFrequencyJson != null) {
            try {
                recordTypesFrequencyConfig = CollectionUtil.parseJsonObject(recordTypesFrequencyJson);
            } catch (Exception e) {
                // an unreadable cached config falls back to the given config
            }
        }

        // When the cache parses, both the frequency list and the default frequency (otherwise 1)
        // come from it alone, with no merge with the given config.
        kinessisRecorderPps.setRecordsFrequencyList(ConfigUtil.getMap(recordTypesFrequencyConfig != null ? recordTypesFrequencyConfig : config, "csdk.gluAnalytics.ppsEvents.frequencyList"),
                ConfigUtil.getLong(recordTypesFrequencyConfig != null ? recordTypesFrequencyConfig : config, "csdk.gluAnalytics.ppsEvents.defaultFrequency", 1));

        IRecordStream ppsStreamRecorder;
        // A disable flag or a missing or empty applicationId swaps in a dummy recorder.
        // GluAnalytics then never receives the real PPS recorder.
        if (ConfigUtil.getBoolean(config, "csdk.gluAnalytics.disabled.playerProfileService", false) ||
                TextUtils.isEmpty(playerProfileServiceAppId)) {
            ppsStreamRecorder = new DummyRecorderStream();
        } else {
            ppsStreamRecorder = kinessisRecorderPps;
        }

        // These flags are inverted: the disabled.* keys default to false, so both features are on
        // unless the config disables them.
        boolean sendPenguinMTU = !ConfigUtil.getBoolean(config, "csdk.gluAnalytics.disabled.sendPenguinMTU", false);
        boolean useRevID = !ConfigUtil.getBoolean(config, "csdk.gluAnalytics.disabled.revID", false);

        // True until something stores appinstalled=true in these preferences, since this method
        // only reads that key.
        boolean isAppInstalled = !sharedPreferences.getBoolean("appinstalled", false);
        boolean isAppUpdated = false;
        // An update is reported only when both the stored and the current version are non-empty
        // and differ. A first run (stored "") reports false.
        String previousVersion = sharedPreferences.getString("previousVersion", "");
        String applicationVersion = ConfigUtil.getString(customProperties, "applicationVersion");
        if (!TextUtils.isEmpty(previousVersion) && !TextUtils.isEmpty(applicationVersion)) {
            isAppUpdated = !applicationVersion.equals(previousVersion);
        }
        // Written on every launch, so the next launch compares against this one. A null
        // applicationVersion removes the key, which makes the next comparison report no update.
        sharedPreferences.edit().putString("previousVersion", applicationVersion).apply();

        double preInitTime = ConfigUtil.getDouble(customProperties, "preInitTime", 0.0);

        boolean disabledPerfomanceMonitoring = ConfigUtil.getBoolean(config, "csdk.gluAnalytics.disabled.performance", false);

        IPerformance perf;
        if (disabledPerfomanceMonitoring) {
            perf = new GluPerformanceDummy();
        } else {
            // Development builds default to 1/30, production to 1.0.
            double samplePercent = ConfigUtil.getDouble(config, "csdk.gluAnalytics.performance.sampleInterval", isDevelopment ? 1.0 / 30.0 : 1.0);
            double targetFrameRate = ConfigUtil.getDouble(config, "csdk.gluAnalytics.performance.targetFrameRate", 30.0);
            long defaultInterval = ConfigUtil.getLong(config, "csdk.gluAnalytics.performance.intervalByAppLaunchProdOnly", 10);
            if (isDevelopment) {
                /*build for QA and DEV*/
                perf = new GluPerformance(mApplicationContext, samplePercent, targetFrameRate, isDevelopment, preInitTime, isAppInstalled, isAppUpdated);
            } else {
                /*build for PROD: sample only once every few app launches*/
                int tick = sharedPreferences.getInt(SPKEY_APP_LAUNCH_TICK, 0);
                // With the default interval 10, the first launch reads tick 0, samples and stores
                // 1. The next ten launches read 1 to 10, use the dummy and store 2 to 11, and the
                // launch that reads 11 samples again and resets to 1. This samples one launch in
                // eleven. An interval of 0 samples every launch.
                if (tick != 0 && tick <= defaultInterval) {
                    perf = new GluPerformanceDummy();
                    tick++;
                } else {
                    perf = new GluPerformance(mApplicationContext, samplePercent, targetFrameRate, isDevelopment, preInitTime, isAppInstalled, isAppUpdated);
                    tick = 1;
                }
                // Persisted with apply() on every production launch, so the counter survives
                // restarts.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt(SPKEY_APP_LAUNCH_TICK, tick);
                editor.apply();
            }
        }

        // Defaults to disabled=true, so UID from the runtime config is off unless the config sets
        // the flag to false.
        boolean setUIDFromRtConf = !ConfigUtil.getBoolean(config, "csdk.gluAnalytics.disabled.setUIDFromRTConf", true);
        CacheService cacheService = null;
        // Resolves to csdk.gluAnalytics.disabled.cacheService. Its default of true leaves
        // cacheService null unless it is explicitly enabled.
        boolean disableCacheService = ConfigUtil.getBoolean(gluAnalyticsConfig, "disabled.cacheService", true);
        if (!disableCacheService) {
            String bundleId = mApplicationContext.getPackageName();
            String cacheServiceUrl = ConfigUtil.getString(gluAnalyticsConfig, "endpoint.cacheService", "https://prod-rest.ccs.example/api/v1/putData");
            // The timeout is named in seconds and defaults to 1500.
            long cacheServiceTimeoutSec = ConfigUtil.getLong(gluAnalyticsConfig, "cacheService.timeoutInSec", 1500L);
            cacheService = new CacheService(bundleId, cacheServiceUrl, cacheServiceTimeoutSec);
        }

        // Like the UID flag, tomography is off unless disabled.tomography is explicitly false.
        boolean isTomographyEnabled = !ConfigUtil.getBoolean(config, "csdk.gluAnalytics.disabled.tomography", true);


        // Shares sSharedLooper with the analytics recorder, so both post work to the same thread.
        GluAnalytics gluAnalytics = new GluAnalytics(mApplicationContext, sSharedLooper, applicationName,
                environment, buildTag, customProperties,
                geoPublishDetailedURL, endpointSessionId, sharedPreferences, kinesisRecorder, streamName,
                ppsStreamRecorder, streamPlayerProfileService, playerProfileServiceAppId,
                playerProfileServiceMarketplace, playerProfileServiceEnvironment,
                perf, maxSingleSessionEventCounter, useRevID, setUIDFromRtConf, isTomographyEnabled, sendPenguinMTU, criticalEvents,
                cacheService, false, true);

        // Uses the same bus the facade uses, which is DISCONNECTED when the event bus is disabled.
        gluAnalytics.enablePinpoint(eventBus);

        return gluAnalytics;
    }

    /**
     * Returns "" when the asset is missing or unreadable, but returns null when the file loads
     * without a revSDKVersion key. The stream is closed in finally, and close errors are ignored.
     */
    private static String getRevSDKVersion(Context context) {
        InputStream in = null;
        try {
            Properties properties = new Properties();
            in = context.getAssets().open("revsdk.properties");
            properties.load(in);
            return properties.getProperty("revSDKVersion");
        } catch (Exception e) {
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
