/*
 * Builds the in-app purchase service in two steps: createInAppPurchase hands back a
 * QueuingInAppPurchase at once, and initFn later makes it delegate to a fresh InAppPurchaseImpl
 * built from a JSON config. Config flags choose a DummyInAppPurchase, the shared or disconnected
 * event bus, and whether a config update is asked for over the bus first. createImpl sets up
 * server validation from the config, calls init, then subscribes the impl to the bus the factory
 * chose.
 */
package csdk.gluiap;

import android.app.Activity;

import csdk.gluiap.eventbus.ConfigGetterEventHandler;
import csdk.gluiap.eventbus.GluEventBus;
import csdk.gluiap.eventbus.GluIAPEventHandler;
import csdk.gluiap.gvs.InAppPurchaseValidation;
import csdk.gluiap.impl.DummyInAppPurchase;
import csdk.gluiap.impl.InAppPurchaseImpl;
import csdk.gluiap.impl.QueuingInAppPurchase;
import csdk.gluiap.kvstore.StringStore;
import csdk.gluiap.util.Common;
import csdk.gluiap.util.ConfigUtil;
import csdk.gluiap.util.IAction2;
import csdk.gluiap.util.JsonUtil;
import csdk.gluiap.util.log.YLogger;
import csdk.gluiap.util.log.YLoggerFactory;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;

/**
 * Factory class to create the {@link IInAppPurchase} instance from the CAF json config
 * (<code>{"csdk":{"gluIAP":{...}}}</code>) for a store channel: "google" (or null), "amazon" or
 * "udp".
 */
public class GluIAPFactory {
    private final YLogger mLog = YLoggerFactory.getLogger(getClass());

    public GluIAPFactory() {
    }

    /**
     * Returns a queuing instance at once. The real one is built with the remote config delivered
     * over the event bus, or with the given config when the request times out or there is no bus.
     */
    public IInAppPurchase createInAppPurchase(final Callable<Activity> activityProvider, final String channelName,
                                              final Map<String, Object> config) {
        // This check comes before StringStore.init and any bus use, so a disabled service touches
        // neither.
        if (ConfigUtil.getBoolean(config, "csdk.disabled.gluIAP")) {
            return new DummyInAppPurchase();
        }

        // Must run before initFn, because createImpl reads USER_ID from the StringStore and initFn
        // can run synchronously a few lines below.
        StringStore.init();

        final GluEventBus eventBus;
        if (ConfigUtil.getBoolean(config, "csdk.gluIAP.disabled.eventBus", false)) {
            eventBus = GluEventBus.DISCONNECTED;
        } else {
            eventBus = GluEventBus.SHARED;
        }

        final QueuingInAppPurchase inAppPurchase = new QueuingInAppPurchase();

        // Each call parses the config text, builds a new impl and hands it to the same queuing
        // object through delegateTo.
        IAction2<String, String> initFn = new IAction2<String, String>() {
            @Override
            public void apply(String jsonConfig, String source) {
                // Upper-casing with Locale.US keeps the logged source independent of the device
                // locale; a null source is logged as null.
                mLog.i("CONFIG.RECONFIGURE", "sdk", "GluIAP", "source", source != null ? source.toUpperCase(Locale.US) : null);
                Map<String, Object> newConfig;
                try {
                    newConfig = JsonUtil.parseJsonObject(jsonConfig);
                } catch (JSONException e) {
                    throw Common.propagate(e);
                }
                inAppPurchase.delegateTo(createImpl(activityProvider, channelName,
                        newConfig != null ? newConfig : config, eventBus));
            }
        };

        // The caller's map is serialized once and is both the config for the direct path and the
        // text handed to the subscriber.
        String jsonConfig = JsonUtil.toJson(config);
        if (!eventBus.isConnected() || ConfigUtil.getBoolean(config, "csdk.gluIAP.disabled.configUpdate", false)) {
            initFn.apply(jsonConfig, "APP-NO-EB");
        } else {
            // Seconds become milliseconds, e.g. 2.5 gives 2500 and an absent key gives the default
            // 3.0, so 3000; the cast drops any fraction of a millisecond.
            long timeoutInMillis = (long) (1000.0 * ConfigUtil.getDouble(config, "csdk.gluIAP.configUpdate.timeoutInSec", 3.0));
            ConfigGetterEventHandler.subscribe(eventBus, GluEventBus.GLOBAL_TOKEN, initFn, jsonConfig).requestConfig(timeoutInMillis);
        }

        return inAppPurchase;
    }

    private InAppPurchaseImpl createImpl(Callable<Activity> activityProvider, String store, Map<String, Object> config,
                                         GluEventBus eventBus) {
        // The provider is called here even when the config holds an applicationId, because the
        // default argument is evaluated before getString runs.
        String applicationId = ConfigUtil.getString(config, "csdk.gluIAP.iapValidation.applicationId",
                Common.call(activityProvider).getPackageName());
        InAppPurchaseValidation validation = new InAppPurchaseValidation(applicationId,
                ConfigUtil.getString(config, "csdk.gluIAP.iapValidation.endpoint"),
                ConfigUtil.getString(config, "csdk.gluIAP.iapValidation.subscriptionEndpoint"),
                store,
                ConfigUtil.getLong(config, "csdk.gluIAP.iapValidation.timeout", 10));

        // Analytics, revenue and session ids are read from the StringStore first, and later set
        // through the event bus.
        InAppPurchaseImpl impl = new InAppPurchaseImpl(activityProvider, StringStore.get(StringStore.Key.USER_ID),
                null, null, null, null, null, validation, store, config);
        // The impl is initialized before it is subscribed, and the handler that subscribe returns
        // is stored on the impl.
        impl.init();
        impl.setEventHandler(GluIAPEventHandler.subscribe(eventBus, GluEventBus.GLOBAL_TOKEN, impl));
        return impl;
    }
}
