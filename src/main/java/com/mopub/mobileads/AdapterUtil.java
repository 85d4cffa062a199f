/*
 * Resolves per-network configuration for the ad adapters. Debug settings, custom settings and kill
 * switches come from an interstitial's local-extras map or, for rewarded videos, from the global
 * mediation settings registered with MoPubRewardedVideoManager, and each is handed to Common.or
 * with a DEFAULT instance as the fallback. It also builds prefixed loggers, checks an AdColony
 * zone status, reads a kill-switch Future without blocking, and posts debug toasts on the main
 * thread.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.nordanix.plugins.aads.mopub.MoPubRewardedVideoAdManager;
import com.nordanix.plugins.aads.util.Common;
import com.nordanix.plugins.aads.util.log.YLogger;
import com.nordanix.plugins.aads.util.log.YLoggerFactory;
import com.jirbo.adcolony.AdColony;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AdapterUtil {
    @NonNull
    public static DebugSettings debugSettingsForInterstitals(Map<String, Object> localExtras) {
        return Common.or((DebugSettings) Common.get(localExtras, "debug-settings"), DebugSettings.DEFAULT);
    }

    @NonNull
    public static DebugSettings debugSettingsForRewardedVideos() {
        // The global settings may be null, so its field is read only when they are present;
        // otherwise the default is used.
        MoPubRewardedVideoAdManager.VideoAdsMediationSettings settings = MoPubRewardedVideoManager.getGlobalMediationSettings(MoPubRewardedVideoAdManager.VideoAdsMediationSettings.class);
        return Common.or(settings != null ? settings.debugSettings : null, DebugSettings.DEFAULT);
    }

    @NonNull
    public static CustomSettings customSettingsForInterstitals(Map<String, Object> localExtras) {
        return Common.or((CustomSettings) Common.get(localExtras, "custom-settings"), CustomSettings.DEFAULT);
    }

    @NonNull
    public static CustomSettings customSettingsForRewardedVideos() {
        MoPubRewardedVideoAdManager.VideoAdsMediationSettings settings = MoPubRewardedVideoManager.getGlobalMediationSettings(MoPubRewardedVideoAdManager.VideoAdsMediationSettings.class);
        return Common.or(settings != null ? settings.customSettings : null, CustomSettings.DEFAULT);
    }

    public static YLogger getLogger(Class<?> clazz) {
        // Logger names are the prefix plus the simple class name, so ImmersvRewardedVideo logs as
        // "com.nordanix.plugins.aads.-ImmersvRewardedVideo".
        final String LOGGER_PREFIX = "com.nordanix.plugins.aads.-";

        return YLoggerFactory.getLogger(LOGGER_PREFIX + clazz.getSimpleName());
    }

    public static boolean isAdColonyAdZoneValid(String adZoneId) {
        // Only the statuses "active" and "loading" count as valid; any other status, including
        // null, gives false.
        return Arrays.asList(new String[] { "active", "loading" }).contains(AdColony.statusForZone(adZoneId));
    }

    /**
     * Gives true only when the future is non-null, already done and completed without an
     * ExecutionException; the value it holds is not inspected, so normal completion alone enables
     * the feature.
     */
    public static boolean isEnabled(Future<?> state) {
        boolean enabled = false;

        if (state != null && state.isDone()) {
            try {
                // Because isDone is already true, this get returns at once; the zero timeout keeps
                // the call from ever waiting.
                state.get(0, TimeUnit.MILLISECONDS);
                enabled = true;
            } catch (ExecutionException | InterruptedException | TimeoutException e) {
            }
        }

        return enabled;
    }

    @NonNull
    public static KillSwitch killSwitchForInterstitals(Map<String, Object> localExtras) {
        return Common.or((KillSwitch) Common.get(localExtras, "kill-switch"), KillSwitch.DEFAULT);
    }

    @NonNull
    public static KillSwitch killSwitchForRewardedVideos() {
        MoPubRewardedVideoAdManager.VideoAdsMediationSettings settings = MoPubRewardedVideoManager.getGlobalMediationSettings(MoPubRewardedVideoAdManager.VideoAdsMediationSettings.class);
        return Common.or(settings != null ? settings.killSwitch : null, KillSwitch.DEFAULT);
    }

    public static void showDebugMessage(boolean shouldShow, Context context, final String message) {
        if (shouldShow) {
            // The posted runnable holds the application context rather than the one passed in; the
            // context must be non-null whenever shouldShow is true.
            context = context.getApplicationContext();

            // The anonymous Runnable can only capture a final local, and context was reassigned
            // above.
            final Context applicationContext = context;

            Common.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(applicationContext, message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
