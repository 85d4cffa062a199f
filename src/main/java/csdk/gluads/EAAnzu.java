/*
 * Starts and stops the Anzu ad SDK and builds its native ad manager. createAnzu checks the
 * disabled flag and app key, loads the native library and registers a privacy callback. When that
 * callback runs, it hands the activity and application context to the Java Anzu class by
 * reflection, then starts the native SDK with the privacy flags. The static fields isAnzuAvailable
 * and currentContext carry state from that callback to later createAnzu and destroyAnzu calls.
 */
package csdk.gluads;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import csdk.gluads.impl.AdvertisingImpl;
import csdk.gluads.impl.DummyAdvertising;
import csdk.gluads.util.AdvertisingUtil;
import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;
import csdk.gluads.util.Futures;
import csdk.gluads.util.IAction1;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

// Wrapper around the native Anzu SDK (libanzu.so) and its Java part, loaded via reflection.
public class EAAnzu {

    private static void log(String text) {
        Log.d("GluAds: EAAnzu: ", text);
    }

    private static void logNoImpl() {
        log("Can't find com.anzu.sdk.Anzu");
    }

    /**
     * Set only inside the privacy callback, after the reflection step; no shown code sets it back
     * to false.
     */
    private static boolean isAnzuAvailable = false;
    /**
     * Last application context given to Anzu, compared by reference so that SetActivity and
     * SetContext run once per distinct context.
     */
    private static Context currentContext = null;

    public static Future<?> createAnzu(final Callable<Activity> activity, Map<String,Object> config, CustomSettings customSettings, final boolean isTestMode, PrivacyStatus privacyStatus, final AdvertisingImpl advertising) {
        final Map<String, Object> configDisabled = GluAdsFactory.configDisabled(config);
        Map<String, Object> configSdk = ConfigUtil.configSdk(config);
        final String appKey = ConfigUtil.getString(configSdk, "anzu.appKey");
        final Activity activityInstance = Common.call(activity);

        // A null or empty appKey takes this path just like an explicit disabled flag, and the
        // disabled stage is broadcast instead of added.
        if (ConfigUtil.getBoolean(configDisabled, Consts.SDK_ANZU) || TextUtils.isEmpty(appKey)) {
            log("createAnzu failed: disabled or app key is missing");
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(activityInstance, Consts.SDK_ANZU, Consts.SDK_PRIVACY_STAGE_DISABLED, null, advertising);

            return GluAdsFactory.disabledFuture();
        }

        try {
            // Android resolves the name anzu to libanzu.so. On failure, the failed future is
            // returned before any privacy stage is broadcast.
            System.loadLibrary("anzu");
        } catch (final UnsatisfiedLinkError error) {
            log("createAnzu failed: failed to load libanzu.so");
            return Futures.failed(error);
        }

        // The SDK is initialized once the privacy info has been broadcast
        AdvertisingUtil.updatePrivacyInfoAndBroadcast(activityInstance, Consts.SDK_ANZU, Consts.SDK_PRIVACY_STAGE_ADDED, new IAction1<PrivacyStatus>() {
            @Override
            public void apply(PrivacyStatus status) {
                try {
                    Context anzuContext = activityInstance.getApplicationContext();

                    if (currentContext != anzuContext) {
                        Class<?> anzuCls = Class.forName("com.anzu.sdk.Anzu");
                        anzuCls.getMethod("SetActivity", Activity.class).invoke(null, activityInstance);
                        anzuCls.getMethod("SetContext", Context.class).invoke(null, anzuContext);

                        currentContext = anzuContext;
                    }

                    isAnzuAvailable = true;

                    String appId = activityInstance.getApplicationContext().getPackageName();
                    log("createAnzu: initializing Anzu SDK with appId: " + appId + " and appKey: " + appKey);
                    GluAdsNativeBridge.initAnzuSDK(appId, appKey, isTestMode, status.gdprApplies, status.hasConsent, status.underAgeUser, status.ccpaApplies, status.ccpaOptOut);
                } catch(final ClassNotFoundException|NoSuchMethodException exception) {
                    logNoImpl();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }, advertising);

        // Success is returned right away, possibly before the callback runs, so it means only that
        // the library loaded.
        return Futures.successful(Consts.SDK_ANZU);
    }

    public static void destroyAnzu() {
        log("destroy");
        if (!isAnzuAvailable) {
            logNoImpl();
            return;
        }

        GluAdsNativeBridge.destroyAnzuSDK();
    }

    public static IAdvertising createNativeAdManager(final Callable<Activity> activity, Map<String,Object> config, boolean isDebug) {
        final Map<String, Object> configDisabled = ConfigUtil.configDisabled(config);
        if (ConfigUtil.getBoolean(configDisabled, Consts.SDK_ANZU)) {
            log("createNativeAdManager failed: Anzu is disabled");
            return new DummyAdvertising();
        }

        Map<String, Object> configSdk = ConfigUtil.configSdk(config);
        final String urlScheme = ConfigUtil.getString(configSdk, "anzu.urlScheme", "anzu.electronicarts");

        // A true isDebug from the caller wins; otherwise the debug.anzu config value decides,
        // defaulting to false.
        if(!isDebug) {
            isDebug = ConfigUtil.getBoolean(configSdk, "debug.anzu", false);
        }

        try {
            return new EAAnzuNativeAdManager(activity, isDebug, urlScheme);
        } catch (Exception error) {
            // Callers get null, not a DummyAdvertising, when the manager constructor throws.
            return null;
        }
    }
}
