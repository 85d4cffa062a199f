/*
 * Builds an app tracking object that forwards calls to SDK wrappers chosen by config.
 * createAppTracking returns a QueuingAppTracking at once and later hands it a real implementation
 * through initFn. That happens right away from the app's own config, or once central services
 * answer a config request on the event bus. createImpl creates a handler for each SDK sub-section
 * present, routes privacy updates to every handler, subscribes the event handler, and calls init
 * last. The runtime config passed to createAppTracking still supplies values such as userID when
 * the SDK config comes from the bus.
 */
package csdk.gluapptracking;

import android.app.Activity;

import csdk.gluapptracking.eventbus.GluAppTrackingConfigEventHandler;
import csdk.gluapptracking.eventbus.GluAppTrackingEventHandler;
import csdk.gluapptracking.eventbus.GluEventBus;
import csdk.gluapptracking.impl.AppTrackingImpl;
import csdk.gluapptracking.impl.GluFirebase;
import csdk.gluapptracking.impl.GluForwardPushToken;
import csdk.gluapptracking.impl.GluSingular;
import csdk.gluapptracking.impl.QueuingAppTracking;
import csdk.gluapptracking.util.Common;
import csdk.gluapptracking.util.ConfigUtil;
import csdk.gluapptracking.util.IAction1;
import csdk.gluapptracking.util.IAction3;
import csdk.gluapptracking.util.JsonUtil;
import csdk.gluapptracking.util.log.YLogger;
import csdk.gluapptracking.util.log.YLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Factory class to create {@link IGluAppTracking} instances.
 * <p>The config holds a <b>csdk.gluAppTracking</b> section with one sub-section per SDK id of
 * {@link Consts} to run. Central services may replace it (<code>reconfigure</code>); the config
 * given here stays the runtime config, which also holds the <code>userID</code>. Example:
 * <pre>{@code
 * {
 *     "build": { "debug": false },
 *     "userID": "player-1",
 *     "csdk": {
 *         "gluAppTracking": {
 *             "disabled": { "eventBus": false, "configUpdate": false, "customPrivacyFlags": false },
 *             "configUpdate": { "timeoutInSec": 5 },
 *             "singular": {
 *                 "apiKey": "KEY", "apiSecret": "SECRET", "notificationService": "fcm",
 *                 "sendUserID": true, "sendRevID": true, "eventExclusionList": ["tutorial_step"],
 *                 "logAdRevenue": true, "logZeroRevenue": false, "reportRevenueInUSD": false,
 *                 "trackIapRevenue": true, "iapReceiptEnvironment": "production", "iapValidationEndpoint": "https://gvs.example",
 *                 "trackWebStoreRevenue": false, "trackOfferWallRevenue": false,
 *                 "limitedDataSharing": false, "passFBAppID": false, "collectOAID": false
 *             },
 *             "firebase": { "eventExclusionList": [] },
 *             "forwardPushToken": {}
 *         }
 *     }
 * }
 * }</pre>
 */
public class GluAppTrackingFactory {
    /**
     * Prefix for the dotted config paths read below, such as CONFIG_SECTION +
     * ".disabled.eventBus".
     */
    private static final String CONFIG_SECTION = "csdk." + Consts.SDK_GLU_APPTRACKING;

    private final YLogger mLog = YLoggerFactory.getLogger(getClass());
    private final Activity mActivity;

    public GluAppTrackingFactory(Activity activity) {
        // The activity is needed later by GluSingular and AppTrackingImpl, so a null one is
        // rejected up front.
        Common.require(activity != null, "activity == null");
        mActivity = activity;
    }

    /**
     * Returns at once; calls are queued until the config has arrived (or timed out) and the SDKs
     * are started.
     */
    public IGluAppTracking createAppTracking(final String appId, Map<String, Object> config) {
        // A null config becomes an empty map, so the lookups below and the JSON default config
        // always have a map to work on.
        final Map<String, Object> runTimeConfig = config != null ? config : Common.<String, Object>createMap();
        final QueuingAppTracking appTracking = new QueuingAppTracking();

        // DISCONNECTED is chosen when disabled.eventBus is true; if the chosen bus reports not
        // connected, the local-config branch below runs.
        final GluEventBus eventBus = ConfigUtil.getBoolean(runTimeConfig, CONFIG_SECTION + ".disabled.eventBus", false)
                ? GluEventBus.DISCONNECTED
                : GluEventBus.SHARED;

        // The single place where an implementation is built: it parses the JSON config, builds the
        // SDK handlers and plugs the result into the queue, and its checked JSONException is
        // rethrown unchecked through propagate.
        IAction3<String, String, Map<String, Object>> initFn = new IAction3<String, String, Map<String, Object>>() {
            @Override
            public void apply(String jsonConfig, String source, Map<String, Object> rtConfig) {
                mLog.i("CONFIG.RECONFIGURE", "sdk", "GluAppTracking", "appId", appId, "source", source);
                try {
                    appTracking.delegateTo(createImpl(eventBus, JsonUtil.parseJsonObject(jsonConfig), rtConfig));
                } catch (JSONException e) {
                    throw Common.propagate(e);
                }
            }
        };

        // The app's own config, serialized, is what initFn receives on the local path and what the
        // config handler is given alongside the request.
        String defaultConfig = JsonUtil.toJson(runTimeConfig);
        // Seconds become milliseconds with a default of 5, so 2.5 gives 2500 ms; the cast drops
        // any fraction of a millisecond.
        long timeoutInMs = (long) (1000 * ConfigUtil.getDouble(runTimeConfig, CONFIG_SECTION + ".configUpdate.timeoutInSec", 5));

        // With no connected bus, or with configUpdate disabled, initFn runs synchronously with the
        // app's config and is tagged with source "app-no-eb".
        if (!eventBus.isConnected() || ConfigUtil.getBoolean(runTimeConfig, CONFIG_SECTION + ".disabled.configUpdate", false)) {
            initFn.apply(defaultConfig, "app-no-eb", runTimeConfig);
        } else {
            // Otherwise the config handler is subscribed and asked for config within the timeout,
            // and initFn is called from there later.
            GluAppTrackingConfigEventHandler.subscribe(eventBus, GluEventBus.GLOBAL_TOKEN, initFn, defaultConfig, runTimeConfig)
                    .requestConfig(timeoutInMs);
        }
        return appTracking;
    }

    private IGluAppTracking createImpl(GluEventBus eventBus, Map<String, Object> config, Map<String, Object> runTimeConfig) {
        // config here may be the one sent by central services; runTimeConfig is still the app's
        // own config.
        Map<String, Object> appTrackingConfig = ConfigUtil.getMap(config, CONFIG_SECTION);
        final Map<String, IGluAppTracking> handlers = Common.createMap();

        // Each SDK is switched on only by the presence of its sub-section; a missing section
        // leaves it out of handlers.
        Map<String, Object> singularConfig = ConfigUtil.getMap(appTrackingConfig, Consts.SDK_SINGULAR);
        GluSingular singular = null;
        if (singularConfig != null) {
            // userID comes from runTimeConfig, so a replaced config keeps the app's user id, while
            // build.debug is read from the config passed in.
            singular = new GluSingular(mActivity,
                    ConfigUtil.getString(singularConfig, "apiKey"),
                    ConfigUtil.getString(singularConfig, "apiSecret"),
                    ConfigUtil.getBoolean(config, "build.debug", false),
                    ConfigUtil.getBoolean(singularConfig, "sendRevID", false),
                    ConfigUtil.getString(singularConfig, "notificationService", Consts.FIREBASE_CLOUD_MESSAGING),
                    ConfigUtil.getList(singularConfig, "eventExclusionList"),
                    ConfigUtil.getBoolean(singularConfig, "logAdRevenue", false),
                    ConfigUtil.getBoolean(singularConfig, "logZeroRevenue", false),
                    ConfigUtil.getBoolean(singularConfig, "sendUserID", false),
                    ConfigUtil.getString(runTimeConfig, "userID"),
                    ConfigUtil.getString(singularConfig, "iapReceiptEnvironment"),
                    ConfigUtil.getString(singularConfig, "iapValidationEndpoint"),
                    ConfigUtil.getBoolean(singularConfig, "trackIapRevenue", false),
                    ConfigUtil.getBoolean(singularConfig, "trackWebStoreRevenue", false),
                    ConfigUtil.getBoolean(singularConfig, "trackOfferWallRevenue", false),
                    ConfigUtil.getBoolean(singularConfig, "reportRevenueInUSD", false),
                    ConfigUtil.getBoolean(singularConfig, "limitedDataSharing", false),
                    ConfigUtil.getBoolean(singularConfig, "passFBAppID", false),
                    ConfigUtil.getBoolean(singularConfig, "collectOAID", false));
            // Handlers are keyed by SDK id, so each SDK has at most one handler.
            handlers.put(Consts.SDK_SINGULAR, singular);
        }

        Map<String, Object> firebaseConfig = ConfigUtil.getMap(appTrackingConfig, Consts.SDK_FIREBASE);
        if (firebaseConfig != null) {
            handlers.put(Consts.SDK_FIREBASE, new GluFirebase(ConfigUtil.getList(firebaseConfig, "eventExclusionList")));
        }

        // Only the presence of this section counts, so an empty object switches it on.
        if (ConfigUtil.getMap(appTrackingConfig, Consts.SDK_FORWARD_PUSH_TOKEN) != null) {
            handlers.put(Consts.SDK_FORWARD_PUSH_TOKEN, new GluForwardPushToken());
        }

        // Privacy status built from custom properties goes to every handler.
        List<IAction1<PrivacyStatus>> privacyStatusUpdateHandlers = new ArrayList<>();
        // Each listener captures its own final handler, so one privacy update reaches every
        // handler created above.
        for (final IGluAppTracking handler : handlers.values()) {
            privacyStatusUpdateHandlers.add(new IAction1<PrivacyStatus>() {
                @Override
                public void apply(PrivacyStatus status) {
                    handler.internal_updatePrivacyStatus(status);
                }
            });
        }

        // disabled.customPrivacyFlags is read inside the SDK section, not from the top of the
        // config.
        AppTrackingImpl impl = new AppTrackingImpl(mActivity, handlers, privacyStatusUpdateHandlers,
                ConfigUtil.getBoolean(appTrackingConfig, "disabled.customPrivacyFlags", false));
        // The event handler routes bus events to impl, so it can only be subscribed once impl
        // exists; impl receives it at init.
        GluAppTrackingEventHandler eventHandler = GluAppTrackingEventHandler.subscribe(eventBus, GluEventBus.GLOBAL_TOKEN, impl);

        // Ad revenue and IAP events are wired to Singular only when its section was present.
        if (singular != null) {
            singular.handleAdRevenueEvents(eventBus);
            singular.handleIAPEvents(eventBus);
        }

        // init runs last, after every subscription is in place.
        impl.init(eventHandler);
        return impl;
    }
}
