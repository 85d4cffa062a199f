/*
 * Gets the app-tracking configuration over the event bus and runs the init callback with it at
 * most once. subscribe creates the handler, registers it on the SDK channel and stores the token
 * that requestConfig then uses to publish a request carrying the default config. Either a
 * reconfigure reply or the timeout firing hands a config string and its source to initFn.
 * Whichever comes second finds the flag already set and skips initFn. Both paths end by
 * unsubscribing.
 */
package csdk.gluapptracking.eventbus;

import android.text.TextUtils;

import csdk.gluapptracking.util.Common;
import csdk.gluapptracking.util.ConfigUtil;
import csdk.gluapptracking.util.IAction3;

import java.util.Collections;
import java.util.Map;

public class GluAppTrackingConfigEventHandler implements GluEventBus.IEventHandler {
    private static final String CHANNEL_SDK = "#csdk.gluAppTracking";
    private static final String ID_HANDLER = "@csdk.gluAppTracking.configGetter";

    private final GluEventBus mEventBus;
    private final String mDefaultConfig;
    private final IAction3<String, String, Map<String, Object>> mInitFn;
    private final Map<String, Object> mRunTimeConfig;

    private Object mToken;
    /**
     * Set under the lock on this the first time initOnce runs, and never reset.
     */
    private boolean mut_initialized;

    private GluAppTrackingConfigEventHandler(
            GluEventBus gluEventBus,
            IAction3<String, String, Map<String, Object>> initFn,
            String defaultConfig,
            Map<String, Object> runTimeConfig) {
        mEventBus = gluEventBus;
        mInitFn = initFn;
        mDefaultConfig = defaultConfig;
        mRunTimeConfig = runTimeConfig;
    }

    public static GluAppTrackingConfigEventHandler subscribe(
            GluEventBus gluEventBus,
            Object identifier,
            IAction3<String, String, Map<String, Object>> initFn,
            String defaultConfig,
            Map<String, Object> runTimeConfig) {
        // Create the handler

        GluAppTrackingConfigEventHandler handler = new GluAppTrackingConfigEventHandler(gluEventBus, initFn, defaultConfig, runTimeConfig);

        // Subscribe for the config event

        handler.mToken = gluEventBus.subscribe(identifier, ID_HANDLER, Collections.singletonList(CHANNEL_SDK), handler);

        // Return the actual impl

        return handler;
    }

    /**
     * With a timeout of zero or less there is no fallback, and init waits for a reply. The
     * fallback still runs after a reply has arrived, but initOnce then skips initFn.
     */
    public void requestConfig(long timeout) {
        // Request configuration

        Map<String, Object> data = Collections.singletonMap("jsonConfig", (Object) mDefaultConfig);
        GluEventBus.Event getConfigEvent = new GluEventBus.Event("#csdk.gluAppTracking.evt", "configRequested", null, data);
        mEventBus.publish(mToken, getConfigEvent);

        // If no reply arrives before the timeout, fall back to the default config

        if (timeout > 0) {
            Common.runOnUIThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    initOnce(mDefaultConfig, "app-timeout");
                    onDestroy();
                }
            }, timeout);
        }
    }

    public void onDestroy() {
        mEventBus.unsubscribe(mToken);
    }

    @Override
    public void handleEvent(GluEventBus gluEventBus, Object token, String identifier, GluEventBus.Event event) throws Exception {
        // Anything other than a reconfigure action on the SDK channel is ignored. This includes
        // the unsubscribed event the disconnected bus sends at subscribe time, whose channel is
        // #me.
        if (!TextUtils.equals(event.channel, CHANNEL_SDK) || !TextUtils.equals(event.action, "reconfigure")) {
            return;
        }

        String responseString = ConfigUtil.getString(event.data, "jsonConfig");
        String responseSource;

        // An empty jsonConfig falls back to the default. For example, data {jsonConfig: "",
        // source: "server"} runs initFn with mDefaultConfig and source "app".
        if (!TextUtils.isEmpty(responseString)) {
            responseSource = ConfigUtil.getString(event.data, "source");
        } else {
            responseString = mDefaultConfig;
            responseSource = "app";
        }

        initOnce(responseString, responseSource);

        gluEventBus.unsubscribe(token);
    }

    /**
     * Reads and sets the flag in one synchronized block, so when a reply and the timeout race on
     * different threads only one caller sees false. initFn itself runs outside the lock.
     */
    private void initOnce(String jsonConfig, String source) {
        // This we only want to once, and to be multi threaded safe too, so setting under 'this'

        final boolean wasInited;

        synchronized (this) {
            wasInited = mut_initialized;
            mut_initialized = true;
        }

        if (!wasInited) {
            mInitFn.apply(jsonConfig, source, mRunTimeConfig);
        }
    }
}
