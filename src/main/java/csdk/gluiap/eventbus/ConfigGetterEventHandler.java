/*
 * Asks listeners on the bus for a configuration and hands the first one that arrives to the init
 * callback exactly once. subscribe builds the handler and stores the bus token that publishing and
 * unsubscribing need. requestConfig then publishes a configRequested event carrying the default
 * config and may arm a timeout. Whichever comes first, a reconfigure event in handleEvent or the
 * timeout, calls initOnce, and the mut_initialized flag turns the later path into a no-op.
 */
package csdk.gluiap.eventbus;

import android.text.TextUtils;

import csdk.gluiap.util.Common;
import csdk.gluiap.util.ConfigUtil;
import csdk.gluiap.util.IAction2;

import java.util.Collections;
import java.util.Map;

/**
 * This class encapsulates the logic for subscribing to configuration events and cleaning up once
 * it has been determined that they are no longer necessary.
 */
public class ConfigGetterEventHandler implements GluEventBus.IEventHandler {
  private static final String CHANNEL_SDK = "#csdk.gluIAP";
  private static final String ID_HANDLER = "@csdk.gluIAP.configGetter";

  private final IAction2<String, String> mInitFn;
  private final GluEventBus mEventBus;
  private final String mDefaultConfig;
  /**
   * Set by subscribe only after construction; requestConfig and onDestroy both rely on it, so
   * instances should come from subscribe.
   */
  private Object mToken;
  /**
   * Guarded by this; it flips to true on the first initOnce call and never goes back.
   */
  private boolean mut_initialized;

  private ConfigGetterEventHandler(final GluEventBus eventBus,
                                   final IAction2<String, String> initFn,
                                   final String defaultConfig) {
    this.mEventBus = eventBus;
    this.mInitFn = initFn;
    this.mDefaultConfig = defaultConfig;
  }

  public static ConfigGetterEventHandler subscribe(final GluEventBus eventBus,
                                                   final Object owner,
                                                   final IAction2<String, String> initFn,
                                                   final String defaultConfig) {
    final ConfigGetterEventHandler handler =
      new ConfigGetterEventHandler(eventBus, initFn, defaultConfig);
    handler.mToken = eventBus.subscribe(owner, ID_HANDLER, Collections.singletonList(CHANNEL_SDK), handler);
    return handler;
  }

  /**
   * Inform whoever might be listening that we're missing a configuration
   *
   * @param timeout the time, in milliseconds, until we'll stop waiting for a configuration.
   */
  public void requestConfig(final long timeout) {
    final Map<String, Object> data = Collections.singletonMap("jsonConfig", (Object) mDefaultConfig);
    final GluEventBus.Event event =
      new GluEventBus.Event(CHANNEL_SDK + ".evt", "configRequested", null, data);

    this.mEventBus.publish(this.mToken, event);

    // A timeout of zero or less arms no fallback, so init then waits only on a reconfigure event.
    if (timeout > 0) {
      // With a timeout of 5000, if no reconfigure has arrived after 5 s, init runs with the
      // default config and source "app-timeout". If one did arrive, initOnce skips the call, but
      // the subscription is still dropped.
      Common.runOnUIThreadDelayed(new Runnable() {
        @Override
        public void run() {
          // initialize with the default config if time runs out
          initOnce(mDefaultConfig, "app-timeout");
          onDestroy();
        }
      }, timeout);
    }
  }

  public void onDestroy() {
    this.mEventBus.unsubscribe(mToken);
  }

  @Override
  public void handleEvent(GluEventBus bus, Object owner, String subscriberId,
                          GluEventBus.Event event) throws Exception {
    if (TextUtils.equals(event.channel, CHANNEL_SDK) && TextUtils.equals(event.action, "reconfigure")) {
      String jsonStrPrefs = ConfigUtil.getString(event.data, "jsonConfig");
      final String configSrc;
      // An empty or missing jsonConfig falls back to the default config with source "app".
      // Otherwise the event's own source string is passed along with its config.
      if (! TextUtils.isEmpty(jsonStrPrefs)) {
        configSrc = ConfigUtil.getString(event.data, "source");
      } else {
        jsonStrPrefs = mDefaultConfig;
        configSrc = "app";
      }

      this.initOnce(jsonStrPrefs, configSrc);
      bus.unsubscribe(owner);
    }
  }

  private void initOnce(final String jsonConfig, final String configSrc) {
    final boolean wasInitialized;
    // The flag is read and set under one lock, so a timeout and a reconfigure racing on different
    // threads cannot both see false. The callback itself runs outside the lock.
    synchronized (this) {
      wasInitialized = this.mut_initialized;
      this.mut_initialized = true;
    }

    if (! wasInitialized) {
      this.mInitFn.apply(jsonConfig, configSrc);
    }
  }
}
