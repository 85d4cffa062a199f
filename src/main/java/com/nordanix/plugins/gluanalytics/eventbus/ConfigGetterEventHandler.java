/*
 * Asks for an analytics configuration over the event bus and passes one config to the init
 * callback, taking whichever comes first of a reconfigure reply and an optional timeout. subscribe
 * builds the handler, registers it on the SDK channel and stores the token. requestConfig then
 * publishes a configRequested event carrying the default config and may schedule the fallback.
 * handleEvent and the timeout both end in initOnce, whose lock-guarded flag lets only the first
 * caller run the callback.
 */
package com.nordanix.plugins.gluanalytics.eventbus;

import android.text.TextUtils;

import com.nordanix.plugins.gluanalytics.util.Common;
import com.nordanix.plugins.gluanalytics.util.ConfigUtil;
import com.nordanix.plugins.gluanalytics.util.IAction2;

import java.util.Collections;
import java.util.Map;

public class ConfigGetterEventHandler implements GluEventBus.IEventHandler {

    private static final String CHANNEL_SDK = "#csdk.gluAnalytics";
    private static final String ID_HANDLER = "@csdk.gluAnalytics.configGetter";

    private final GluEventBus mEventBus;
    private final IAction2<String, String> mInitFn;
    private final String mDefaultConfig;
    /**
     * Token returned by the bus at subscribe time, used both as the publish sender and for
     * unsubscribing; the disconnected bus returns null.
     */
    private Object mToken;
    private boolean mInitialized;

    private ConfigGetterEventHandler(GluEventBus eventBus, IAction2<String, String> initFn, String defaultConfig) {
        mEventBus = eventBus;
        mInitFn = initFn;
        mDefaultConfig = defaultConfig;
    }

    public static ConfigGetterEventHandler subscribe(GluEventBus eventBus, Object sender, IAction2<String, String> initFn,
                                                     String defaultConfig) {
        ConfigGetterEventHandler handler = new ConfigGetterEventHandler(eventBus, initFn, defaultConfig);
        // The token is set only after subscribe returns, so requestConfig and onDestroy must be
        // called after this factory.
        handler.mToken = eventBus.subscribe(sender, ID_HANDLER, Collections.singletonList(CHANNEL_SDK), handler);
        return handler;
    }

    public void requestConfig(long defaultTimeout) {
        Map<String, Object> data = Collections.singletonMap(
                "jsonConfig", (Object)mDefaultConfig);
        GluEventBus.Event event = new GluEventBus.Event(
                "#csdk.gluAnalytics.evt",
                "configRequested",
                null,
                data
        );
        mEventBus.publish(mToken, event);
        // With a zero or negative timeout there is no fallback, and the callback runs only if a
        // reconfigure reply arrives.
        if (defaultTimeout > 0) {
            Common.runOnUIThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    // If a reply already ran the callback, this call does nothing and only the
                    // unsubscribe runs.
                    initOnce(mDefaultConfig, "app-timeout");
                    onDestroy();
                }
            }, defaultTimeout);
        }
    }

    public void onDestroy() {
        mEventBus.unsubscribe(mToken);
    }

    @Override
    public void handleEvent(GluEventBus eventBus, Object token, String handlerId, GluEventBus.Event event) throws Exception {
        // Other events on the subscribed channels, such as the disconnected bus's "unsubscribed"
        // event on channel "#me", are ignored.
        if (TextUtils.equals(event.channel, CHANNEL_SDK) && TextUtils.equals(event.action, "reconfigure")) {
            String jsonConfig = ConfigUtil.getString(event.data, "jsonConfig");
            String source;
            // A missing or empty jsonConfig falls back to the default config with source "app";
            // otherwise the source comes from the event.
            if (TextUtils.isEmpty(jsonConfig)) {
                jsonConfig = mDefaultConfig;
                source = "app";
            } else {
                source = ConfigUtil.getString(event.data, "source");
            }
            initOnce(jsonConfig, source);
            eventBus.unsubscribe(token);
        }
    }

    /**
     * The flag is read and set together under the lock, so a reply and a timeout arriving on
     * different threads cannot both initialize; the callback itself runs outside the lock.
     */
    private void initOnce(String jsonConfig, String source) {
        boolean init;
        synchronized (this) {
            init = mInitialized;
            mInitialized = true;
        }
        if (!init) {
            mInitFn.apply(jsonConfig, source);
        }
    }
}
