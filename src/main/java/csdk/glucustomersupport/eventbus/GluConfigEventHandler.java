package csdk.glucustomersupport.eventbus;

import android.text.TextUtils;

import csdk.glucustomersupport.util.ConfigUtil;
import csdk.glucustomersupport.util.GluUtil;
import csdk.glucustomersupport.util.IAction2;

import java.util.Collections;
import java.util.Map;

/**
 * Accepts a config from the event bus.
 * The config gets passed as JSON string to the given IAction2. For internal use only.
 */
public class GluConfigEventHandler implements GluEventBus.IEventHandler {

    // event bus details
    private static final String ID_HANDLER = "@csdk.gluCustomerSupport.configGetter";
    private static final String CHANNEL_SDK = "#csdk.gluCustomerSupport";
    private static final String EVENT_SDK = CHANNEL_SDK + ".evt";

    private final GluEventBus mEventBus;
    private final IAction2<String,String> mInitFn;
    private final String mDefaultConfig;
    private Object mToken;
    private boolean mut_initialized;

    /**
     * Subscribes to the given <code>GluEventBus</code> with the given <code>token</code>.
     *
     * @param eventBus event bus to listen to and publish on
     * @param token token to be used for communication with the event bus.
     * @param initFn action to be applied when the config has been fetched.
     *               First param is the JSON string of the config.
     *               Second param identifies how the config was fetched.
     * @param defaultConfig the default config as JSON string to be used.
     * @return event handler for config
     */
    private static GluConfigEventHandler subscribe(GluEventBus eventBus, Object token,
                                                   IAction2<String,String> initFn,
                                                   String defaultConfig) {
        // The handler must exist before subscribing because it is passed as the callback; the
        // token is only known once subscribe returns.
        GluConfigEventHandler ret = new GluConfigEventHandler(eventBus, initFn, defaultConfig);
        // On the disconnected bus subscribe returns null, so mToken stays null and later publish
        // and unsubscribe calls receive null.
        ret.mToken = eventBus.subscribe(token, ID_HANDLER, Collections.singletonList(CHANNEL_SDK), ret);
        return ret;
    }

    /**
     * Entry to request the Config from the host side.
     *
     * @param defaultConfig the default config as JSON string
     * @param csdkConfig the map of configuration parameters
     * @param callback callback fn invoked when the config has been fetched.
     *                 Does not report errors.
     */
    public static void request(String defaultConfig, Map<String,Object> csdkConfig, IAction2<String,String> callback) {
        // request config update
        boolean disableConfigUpdate = ConfigUtil.getBoolean(csdkConfig, "csdk.gluCustomerSupport.disabled.configUpdate", false);
        double configTimeoutInSec = ConfigUtil.getDouble(csdkConfig, "csdk.gluCustomerSupport.configUpdate.timeoutInSec", 5);
        // Fractional seconds are truncated: 0.0005 s gives 0 ms, and 2.5 s gives 2500 ms. A zero
        // or negative result disables the timeout fallback.
        long configTimeoutInMs = (long) (configTimeoutInSec * 1000);

        GluEventBus eventBus = ConfigUtil.getBoolean(csdkConfig, "csdk.gluCustomerSupport.disabled.eventBus", false)
                ? GluEventBus.DISCONNECTED
                : GluEventBus.SHARED;

        // The callback runs synchronously here with the default config, and no handler is
        // subscribed.
        if(!eventBus.isConnected() || disableConfigUpdate)
            callback.apply(defaultConfig, "APP-NO-EB");
        else
            subscribe(eventBus, GluEventBus.GLOBAL_TOKEN, callback, defaultConfig)
                .requestConfig(configTimeoutInMs);
    }

    /**
     * @param initFn action to be applied when the config has been fetched.
     *               First param is the JSON string of the config.
     *               Second param identifies how the config was fetched.
     * @param defaultConfig default config as JSON string to be used if the host does not send a config.
     */
    private GluConfigEventHandler(GluEventBus eventBus, IAction2<String,String> initFn, String defaultConfig) {
        mEventBus = eventBus;
        mInitFn = initFn;
        mDefaultConfig = defaultConfig;
    }

    /** Requests Config on the event bus and installs a timeout fallback */
    public void requestConfig(long timeoutInMs) {
        // The default config is sent along with the request, so the host can see what the app
        // would use otherwise.
        Map<String, Object> msg = Collections.singletonMap("jsonConfig", (Object) mDefaultConfig);
        GluEventBus.Event msgPayload = new GluEventBus.Event(EVENT_SDK, "configRequested", null, msg);
        mEventBus.publish(mToken, msgPayload);

        // With no timeout, the callback only fires if the host answers with "reconfigure", and the
        // handler stays subscribed until then.
        if(timeoutInMs > 0)
            GluUtil.runOnUIThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    // timed out
                    initOnce(mDefaultConfig, "app-timeout");
                    // The handler unsubscribes even if a reply already arrived; initOnce keeps the
                    // callback from running twice.
                    onDestroy();
                }
            }, timeoutInMs);
    }

    /** Unsubscribes handler from event bus */
    public void onDestroy() {
        mEventBus.unsubscribe(mToken);
    }

    @Override
    public void handleEvent(GluEventBus eventBus, Object token, String listenerId, GluEventBus.Event msgPayload) throws Exception {
        // Only requests go out on the ".evt" channel; replies are expected on the bare SDK
        // channel.
        if(!TextUtils.equals(msgPayload.channel, CHANNEL_SDK)) return;

        String action = msgPayload.action;
        if(TextUtils.equals(action, "reconfigure")) {
            String jsonConfig = ConfigUtil.getString(msgPayload.data, "jsonConfig");
            String source;
            // An empty or missing config in the reply falls back to the default, and the source is
            // then reported as "app".
            if (!TextUtils.isEmpty(jsonConfig)) {
                source = ConfigUtil.getString(msgPayload.data, "source");
            } else {
                source = "app";
                jsonConfig = mDefaultConfig;
            }
            initOnce(jsonConfig, source);
            // The handler unsubscribes after the first reply, so later "reconfigure" events are
            // not seen. A pending timeout still runs but finds it already initialized.
            eventBus.unsubscribe(token);
        }
    }

    /** Calls mInitFn of this instance only once */
    private void initOnce(String jsonConfig, String source) {
        boolean firstTime;
        // The flag is tested and set under a lock so a reply and the timeout racing on different
        // threads cannot both pass.
        synchronized (this) {
            firstTime = !mut_initialized;
            mut_initialized = true;
        }

        // The callback is invoked outside the lock, so a slow callback does not block the other
        // path.
        if(firstTime)
            mInitFn.apply(jsonConfig, source);
    }

}
