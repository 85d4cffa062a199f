/*
 * Static entry point that records the application context, optionally a platform environment and
 * callbacks, and starts a background lookup of the Google advertising id. Each init overload ends
 * in init(Context, boolean), which replaces the advertising future, runs it on a new thread and
 * moves run-count values from the ajt preferences into glushared. The advertising getters block on
 * that future, and the lifetime-value accessors use applicationContext, so init must run before
 * them.
 */
package com.nordanix.plugins.ajavatools;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class AJavaTools
{
    public static Context applicationContext;

    private static final XLogger sLog = XLoggerFactory.getXLogger(AJavaTools.class);
    private static final String VERSION = "2.10.1";
    private static final String GLU_SHARED_PREFS = "glushared";
    private static final String LTV_PROPERTY = "lifetime-value-cents";

    public static void init(boolean debug) {
        // Uses the Unity player's current activity and leaves platformEnvironment as it was.
        init(UnityPlayer.currentActivity, debug);
    }

    public static void init(AJavaToolsPlatformEnvironment environ, AJavaToolsCallbacks cb, boolean debug)
    {
        platformEnvironment = environ;
        callbacks = cb;

        // Environment and callbacks are stored before the shared init, so getContextVar and
        // getActivityVar already return the environment's activity.
        init(environ.getCurrentActivity().getApplicationContext(), debug);
    }

    public static void init(Context context, boolean debug) {
        // didInit only suppresses repeated version logging; every call still rebuilds the
        // advertising future, starts a new thread and reruns the migration.
        if (!didInit) {
            sLog.info("AJavaTools Version: {}", VERSION);
        }

        sLog.entry(context, debug);
        applicationContext = context.getApplicationContext();

        // The advertising client is reached by reflection, so if its class is absent the future
        // fails with ClassNotFoundException instead of this class failing to load.
        sAdvertisingIdClientFuture = new FutureTask<>(new Callable<AdvertisingInfo>() {
            @Override
            public AdvertisingInfo call() throws Exception {
                Class<?> aidc = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
                Method m = aidc.getMethod("getAdvertisingIdInfo", Context.class);
                Object aidcInfoObj = m.invoke(null, AJavaTools.applicationContext);
                Class<?> aidcInfo = aidcInfoObj.getClass();
                m = aidcInfo.getMethod("getId");
                Object o = m.invoke(aidcInfoObj);
                String advertisingId = (String)o;
                m = aidcInfo.getMethod("isLimitAdTrackingEnabled");
                boolean optedOut = (Boolean)m.invoke(aidcInfoObj);
                return new AdvertisingInfo(advertisingId, optedOut);
            }
        });
        new Thread(sAdvertisingIdClientFuture).start();

        didInit = true;
        migrateRunCount(applicationContext);
    }

    public static Context getContextVar()
    {
        // Prefers the environment's current activity when an environment was passed to init;
        // otherwise falls back to UnityPlayer.currentActivity.
        return (platformEnvironment != null) ?
                platformEnvironment.getCurrentActivity() :
                UnityPlayer.currentActivity;
    }

    public static Activity getActivityVar()
    {
        return (platformEnvironment != null) ?
                platformEnvironment.getCurrentActivity() :
                UnityPlayer.currentActivity;
    }

    public static String getAdvertisingId()
    {
        return getAdvertisingIdClientInfo().advertisingId;
    }

    public static boolean getAdvertisingIdOptOutFlag()
    {
        return getAdvertisingIdClientInfo().userOptedOutFromAdvertising;
    }

    private static AdvertisingInfo getAdvertisingIdClientInfo() {
        AdvertisingInfo info;
        try {
            // Blocks the caller until the background lookup finishes; any exception, from the
            // lookup or from a future that init never created, yields an empty id and an opt-out
            // flag of false.
            info = sAdvertisingIdClientFuture.get(); // wait for completion; may fail - catch exception
        }
        catch (Exception ex) {
            sLog.warn("Failed to get advertising info", ex);
            info = new AdvertisingInfo("", false);
        }

        return info;
    }

    public static void setLifetimeValue(int lifetimeValueInCents) {
        // Stored as a long though passed as an int; getLifetimeValue casts it back, so any value
        // written here reads back unchanged.
        applicationContext.getSharedPreferences(GLU_SHARED_PREFS, Context.MODE_PRIVATE)
                .edit().putLong(LTV_PROPERTY, lifetimeValueInCents).apply();
    }

    public static int getLifetimeValue() {
        // Reads 0 when nothing has been stored.
        int ltv = (int)applicationContext.getSharedPreferences(GLU_SHARED_PREFS, Context.MODE_PRIVATE)
            .getLong(LTV_PROPERTY, 0);

        return ltv;
    }

    private static void migrateRunCount(Context context) {
        String versionCode = String.valueOf(new AJTGameInfo(context, null).getVersionCode());
        Map<String,String> migrateKeys = new HashMap<>();
        migrateKeys.put("runcount", "run-count");
        migrateKeys.put("runcount-" + versionCode, "run-count-" + versionCode);

        SharedPreferences src = context.getSharedPreferences("ajt", Context.MODE_PRIVATE);
        SharedPreferences dst = context.getSharedPreferences(GLU_SHARED_PREFS, Context.MODE_PRIVATE);

        // Maps each old key to a new key, e.g. runcount-312 to run-count-312 for version code 312.
        // A new value of 0 counts as not yet migrated: the old value (0 if absent) is copied over
        // and the old key removed. A non-zero new value is left alone and the old key kept.
        for (Map.Entry<String,String> kv : migrateKeys.entrySet()) {
            int sharedValue = dst.getInt(kv.getValue(), 0);
            if (sharedValue == 0) {
                int oldValue = src.getInt(kv.getKey(), 0);
                sLog.debug("Shared storage {} : {}", kv.getValue(), oldValue);
                dst.edit().putInt(kv.getValue(), oldValue).apply();
                src.edit().remove(kv.getKey()).apply();
            }
        }
    }

    public static AJavaToolsPlatformEnvironment getPlatformEnvironment()
    {
        return platformEnvironment;
    }

    public static AJavaToolsCallbacks getCallbacks() {
        return callbacks;
    }

    private static boolean didInit = false;
    private static AJavaToolsPlatformEnvironment platformEnvironment;
    private static AJavaToolsCallbacks callbacks;
    private static FutureTask<AdvertisingInfo> sAdvertisingIdClientFuture;
}
