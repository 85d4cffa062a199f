package csdk.glucustomersupport;

import android.app.Activity;

import csdk.glucustomersupport.eventbus.GluConfigEventHandler;
import csdk.glucustomersupport.eventbus.GluEventBus;
import csdk.glucustomersupport.eventbus.GluEventHandler;
import csdk.glucustomersupport.impl.GluDummyImpl;
import csdk.glucustomersupport.impl.GluHelpshift;
import csdk.glucustomersupport.impl.GluImplWrapper;
import csdk.glucustomersupport.util.ConfigUtil;
import csdk.glucustomersupport.util.IAction2;
import csdk.glucustomersupport.util.JsonUtil;
import csdk.glucustomersupport.util.StringStore;
import csdk.glucustomersupport.util.log.YLogger;
import csdk.glucustomersupport.util.log.YLoggerFactory;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Creates customer support from the CSDK config (<code>{"csdk":{"gluCustomerSupport":{...}}}</code>).
 * The returned object queues its calls until the config has come from the host over the event bus
 * (or the request timed out) and the Helpshift implementation is built.
 */
public class GluFactory {
    private final YLogger mLog = YLoggerFactory.getLogger(getClass());

    /**
     * @param activity provides the activity Helpshift shows its screens on
     * @param token push token to register once consent is known, or null
     * @param config CSDK config, also sent to the host as the default config
     */
    public IGluCustomerSupport createCustomerSupport(final Callable<Activity> activity, String token, final Map<String, Object> config) {
        if (ConfigUtil.getBoolean(config, "csdk.disabled.gluCustomerSupport", false))
            return new GluDummyImpl();

        StringStore.init();

        final GluEventBus eventBus = ConfigUtil.getBoolean(config, "csdk.gluCustomerSupport.disabled.eventBus", false)
                ? GluEventBus.DISCONNECTED
                : GluEventBus.SHARED;
        final GluImplWrapper wrapper = new GluImplWrapper();
        if (token != null)
            wrapper.setPushToken(token);

        GluConfigEventHandler.request(config != null ? JsonUtil.toJson(config) : null, config, new IAction2<String, String>() {
            @Override
            public void apply(String jsonConfig, String source) {
                mLog.i("CONFIG.RECONFIGURE", "sdk", "GluCustomerSupport", "source", source);
                Map<String, Object> newConfig = JsonUtil.toMap(jsonConfig);
                if (newConfig == null)
                    newConfig = config;

                GluHelpshift impl = new GluHelpshift(activity, newConfig,
                        ConfigUtil.getMap(newConfig, "csdk.gluCustomerSupport.helpshift"));
                impl.init(GluEventHandler.subscribe(eventBus, GluEventBus.GLOBAL_TOKEN, impl));
                wrapper.setImpl(impl);
            }
        });
        return wrapper;
    }
}
