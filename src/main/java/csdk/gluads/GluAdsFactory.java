/*
 * Builds the app's advertising from its config and returns it wrapped in a queue. Unless the kill
 * switch is set, it starts ironSource and Anzu and waits for both start futures. When ironSource
 * failed, it reports the privacy stages of the other networks itself. It then registers one
 * handler per ad type on AdvertisingImpl and subscribes the ads event handler to the bus with the
 * queue. Finally it initializes the advertising with callbacks that point the queue at it and
 * announce init or destroy. The Tapjoy offer wall is connected only when a key is configured and
 * Tapjoy is not disabled.
 */
package csdk.gluads;

import android.app.Activity;
import android.text.TextUtils;

import com.tapjoy.TJConnectListener;
import com.tapjoy.Tapjoy;

import csdk.gluads.eventbus.GluAdsEventHandler;
import csdk.gluads.eventbus.GluEventBus;
import csdk.gluads.impl.AdvertisingImpl;
import csdk.gluads.impl.DummyAdvertising;
import csdk.gluads.impl.QueuingAdvertising;
import csdk.gluads.ironsource.EAIronSource;
import csdk.gluads.tapjoy.TapjoyConnectState;
import csdk.gluads.tapjoy.TapjoyOfferWallManager;
import csdk.gluads.util.AdvertisingUtil;
import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;
import csdk.gluads.util.Futures;
import csdk.gluads.util.broadcastmanager.DummyBroadcastManger;
import csdk.gluads.util.broadcastmanager.GluBroadcastManager;
import csdk.gluads.util.broadcastmanager.IBroadcastManger;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Creates the advertising from the app config ("csdk.gluAds"): ironSource LevelPlay for
 * interstitials and rewarded videos, Anzu for native ads and Tapjoy for the offer wall.
 */
public class GluAdsFactory {

    /**
     * The returned advertising queues every call until all ad networks have reported their privacy
     * stage, then hands them on to the real one.
     */
    public IAdvertising createAdvertising(final Callable<Activity> activityGetter, String placements, Map<String, Object> config) {
        Common.require(activityGetter != null, "activityGetter can't be null.");
        // The kill switch returns before the activity is fetched or any SDK is started.
        if (ConfigUtil.getBoolean(config, "csdk.disabled.gluAds")) {
            return new DummyAdvertising();
        }
        final Activity activity = Common.call(activityGetter);
        Map<String, Object> sdk = ConfigUtil.configSdk(config);
        Map<String, Object> disabled = configDisabled(config);
        boolean isDebug = ConfigUtil.getBoolean(sdk, "debug.all", false);

        // Where GluBroadcastManager is unsupported, a do-nothing broadcast manager stands in.
        IBroadcastManger broadcastManager = GluBroadcastManager.isSupported()
                ? GluBroadcastManager.getInstance(activity.getApplicationContext())
                : DummyBroadcastManger.INSTANCE;
        final AdvertisingImpl advertising = new AdvertisingImpl(broadcastManager, activity.getApplicationContext());

        // ironSource first: it reports every network, "anzu" too, and Anzu then replaces that stage
        // with its own.
        Future<?> ironSource = EAIronSource.createIronSource(activityGetter, config, isDebug, null, advertising, true);
        Future<?> anzu = EAAnzu.createAnzu(activityGetter, config, CustomSettings.DEFAULT, isDebug, null, advertising);
        // failure blocks on the future, so this waits until the ironSource start has finished.
        if (failure(ironSource) != null) {
            // Without the mediator its networks are off; init waits for every network's stage.
            for (String network : Consts.SDK_ARRAY_AD_NETWORKS) {
                // ironSource and Anzu are skipped here; every other network is marked disabled so
                // that init is not left waiting for it.
                if (!network.equals(Consts.SDK_IRONSOURCE) && !network.equals(Consts.SDK_ANZU)) {
                    AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, network, Consts.SDK_PRIVACY_STAGE_DISABLED, null, advertising);
                }
            }
            // Only an UnsatisfiedLinkError, which means the Anzu native code could not be linked,
            // marks Anzu unsupported here; other Anzu failures are not reported at this point.
            if (failure(anzu) instanceof UnsatisfiedLinkError) {
                AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, Consts.SDK_ANZU, Consts.SDK_PRIVACY_STAGE_UNSUPPORTED, null, advertising);
            }
        }

        Map<String, IAdvertising> handlers = Common.createMap();
        handlers.put(Consts.ADVERTISEMENT_TYPE_INTERSTITIAL, EAIronSource.createIronSourceInterstitialManager(activityGetter, config, isDebug));
        handlers.put(Consts.ADVERTISEMENT_TYPE_REWARDED_INTERSTITIAL, EAIronSource.createIronSourceRewardedInterstitialManager(activityGetter, config, isDebug));
        // Native ads are created only when Anzu started; otherwise a DummyAdvertising fills the
        // slot so the type still has a handler.
        IAdvertising nativeAds = failure(anzu) == null ? EAAnzu.createNativeAdManager(activityGetter, config, isDebug) : null;
        handlers.put(Consts.ADVERTISEMENT_TYPE_NATIVE_AD, nativeAds != null ? nativeAds : new DummyAdvertising());
        handlers.put(Consts.ADVERTISEMENT_TYPE_OFFER_WALL, createOfferWallManager(activityGetter, activity, sdk, disabled));
        // The handlers are installed before initialize runs.
        advertising.setComponentHandlers(handlers);

        // With "eventBus" set in the disabled config, the handler subscribes to the disconnected
        // bus instead of the shared one.
        GluEventBus eventBus = ConfigUtil.getBoolean(disabled, "eventBus") ? GluEventBus.DISCONNECTED : GluEventBus.SHARED;
        final QueuingAdvertising queue = new QueuingAdvertising();
        // The bus handler is given the queue, not the real advertising, so actions that arrive
        // before init go through the queue.
        final GluAdsEventHandler eventHandler = GluAdsEventHandler.subscribe(eventBus, GluEventBus.GLOBAL_TOKEN, queue);
        advertising.initialize(new Runnable() {
            @Override
            public void run() {
                // The queue is pointed at the real advertising before the "initialized" notice is
                // published.
                queue.delegateTo(advertising);
                eventHandler.onInit();
            }
        }, new Runnable() {
            @Override
            public void run() {
                eventHandler.onDestroy();
            }
        }, eventHandler);
        // Callers get the queue, so their calls made before init are held rather than sent to an
        // uninitialized advertising.
        return queue;
    }

    /**
     * Connects Tapjoy; the offer wall shows once it is connected.
     */
    private static IAdvertising createOfferWallManager(final Callable<Activity> activityGetter, Activity activity,
                                                       Map<String, Object> sdk, Map<String, Object> disabled) {
        String sdkKey = ConfigUtil.getString(sdk, "tapjoy.sdkKey");
        // A Tapjoy kill switch or an empty or missing SDK key gives a do-nothing offer wall.
        if (ConfigUtil.getBoolean(disabled, Consts.SDK_TAPJOY) || TextUtils.isEmpty(sdkKey)) {
            return new DummyAdvertising();
        }
        final LoadingScreen loadingScreen = new LoadingScreen();
        // The loading screen is initialized on the UI thread: inline when already on the main
        // thread, otherwise posted to it.
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                loadingScreen.initialize(activityGetter);
            }
        });
        TapjoyOfferWallManager manager = new TapjoyOfferWallManager(activityGetter,
                Common.mapSSFromConfig(ConfigUtil.getObject(sdk, "tapjoy.offerWallPlacementMapping")),
                ConfigUtil.getString(sdk, "tapjoy.offerWallDefaultPlacementId"), loadingScreen);
        final TapjoyConnectState connectState = new TapjoyConnectState();
        connectState.setListener(manager);
        // The connect state is stored in the shared static CustomSettings.DEFAULT, the same
        // settings object passed to the Anzu start.
        CustomSettings.DEFAULT.tapjoyConnectState = connectState;
        // The state is set to true before connecting, and both success and failure set it to
        // false, so the outcome of the connection is not kept.
        connectState.set(true);
        Tapjoy.connect(activity.getApplicationContext(), sdkKey, null, new TJConnectListener() {
            @Override
            public void onConnectSuccess() {
                connectState.set(false);
            }

            @Override
            public void onConnectFailure() {
                connectState.set(false);
            }
        });
        return manager;
    }

    /**
     * The error of an SDK start's future, or null when the SDK started.
     */
    private static Throwable failure(Future<?> future) {
        // Blocks until the start ends. An ExecutionException yields the SDK's own error, and an
        // interrupt is rethrown through Common.propagate rather than counted as a failure.
        try {
            future.get();
            return null;
        } catch (ExecutionException e) {
            return e.getCause();
        } catch (InterruptedException e) {
            throw Common.propagate(e);
        }
    }

    /**
     * The kill switches read a failed future as "off".
     */
    public static Future<?> disabledFuture() {
        // failure() returns this IllegalStateException, so a switched-off SDK takes the same path
        // as a failed start.
        return Futures.failed(new IllegalStateException("disabled"));
    }

    public static Map<String, Object> configDisabled(Map<String, Object> config) {
        return ConfigUtil.configDisabled(config);
    }
}
