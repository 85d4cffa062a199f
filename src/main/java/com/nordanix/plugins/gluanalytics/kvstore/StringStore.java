/*
 * Reads and writes string settings in the central-services key-value store through reflection, so
 * the plugin runs even when that library is absent. Public get and set map a Key to its stored
 * name and call the private string overloads, which look up the static method on every call. A
 * missing class or method is logged; get then returns null and set does nothing.
 */
package com.nordanix.plugins.gluanalytics.kvstore;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class StringStore {

    public enum Key {
        ANALYTICS_ID,
        ANALYTICS_APP_NAME,
        ANALYTICS_ENV,
        REV_ID,
        SESSION_ID,
        LOCATION_IP_ADDRESS,
        LOCATION_ISO_CODE,
    }

    /**
     * Every Key constant has an entry, so the Invalid Key branches below are reached only for a
     * null key.
     */
    private static final Map<Key, String> keys = new HashMap<Key, String>() {{
        put(Key.ANALYTICS_ID, "AnalyticsID");
        put(Key.ANALYTICS_APP_NAME, "AnalyticsAppName");
        put(Key.ANALYTICS_ENV, "AnalyticsEnvironment");
        put(Key.REV_ID, "RevID");
        put(Key.SESSION_ID, "SessionID");
        put(Key.LOCATION_IP_ADDRESS, "LocationIPAddress");
        put(Key.LOCATION_ISO_CODE, "LocationISOCode");
    }};

    private static final String gcsClassName = "csdk.glucentralservices.kvstore.StringStore";
    private static final String getMethodName = "get";
    private static final String setMethodName = "set";

    /**
     * init and destroy send the special keys *init and *destroy with value gluanalytics through
     * the same reflective set.
     */
    public static void init() { set("*init", "gluanalytics"); }
    public static void destroy() { set("*destroy", "gluanalytics"); }

    private static void log(String msg) { Log.d("StringStore", msg); }

    private static String get(String key) {
        try {
            Class<?> clazz = Class.forName(gcsClassName);
            Method method = clazz.getMethod(getMethodName, String.class);
            return (String) method.invoke(null, key);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            log("Can't find GCS");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String get(Key key) {
        if (!keys.containsKey(key)) {
            log("Invalid Key: " + key);
            return null;
        }

        return get(keys.get(key));
    }

    public static String getOrDefault(Key key, String def) {
        String val = get(key);
        // An empty stored value counts as missing, so both null and "" return def.
        if (val == null || val.isEmpty()) val = def;
        return val;
    }

    private static void set(String key, String value) {
        try {
            Class<?> clazz = Class.forName(gcsClassName);
            Method method = clazz.getMethod(setMethodName, String.class, String.class);
            method.invoke(null, key, value);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            log("Can't find GCS");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void set(Key key, String value) {
        if (!keys.containsKey(key)) {
            log("Invalid Key: " + key);
            return;
        }

        set(keys.get(key), value);
    }
}
