/*
 * Reads typed values out of a nested config of maps addressed by dot-separated paths. Every typed
 * getter goes through getObject, which walks the path one segment at a time. The getter then casts
 * the found value, or returns the caller's default when the value is missing or null.
 */
package csdk.gluapptracking.util;

import java.util.List;
import java.util.Map;

/**
 * Utility functions for handling a nested hierarchy of primitive values, maps, lists and arrays
 */
public class ConfigUtil {

    public static boolean getBoolean(Object config, String key) {
        return getBoolean(config, key, false);
    }

    public static boolean getBoolean(Object config, String key, boolean defaultValue) {
        Object value = getObject(config, key);
        // The value is cast, not converted. A non-Boolean stored here, such as the string "true",
        // throws ClassCastException.
        return value != null ? (Boolean) value : defaultValue;
    }

    public static long getLong(Object config, String key) {
        return getLong(config, key, 0);
    }

    public static long getLong(Object config, String key, long defaultValue) {
        Object value = getObject(config, key);
        // Any Number is accepted and narrowed, so a parsed Double 2.9 returns 2 and a Long 5
        // returns 5.
        return value != null ? ((Number) value).longValue() : defaultValue;
    }

    public static double getDouble(Object config, String key) {
        return getDouble(config, key, 0.0);
    }

    public static double getDouble(Object config, String key, double defaultValue) {
        Object value = getObject(config, key);
        return value != null ? ((Number) value).doubleValue() : defaultValue;
    }

    public static String getString(Object config, String key) {
        return getString(config, key, null);
    }

    public static String getString(Object config, String key, String defaultValue) {
        Object value = getObject(config, key);
        return value != null ? (String) value : defaultValue;
    }

    public static Map<String, Object> getMap(Object config, String key) {
        return getMap(config, key, null);
    }

    public static Map<String, Object> getMap(Object config, String key, Map<String, Object> defaultValue) {
        Object value = getObject(config, key);
        return value != null ? (Map<String, Object>) value : defaultValue;
    }

    public static List<Object> getList(Object config, String key) {
        return getList(config, key, null);
    }

    public static List<Object> getList(Object config, String key, List<Object> defaultValue) {
        Object value = getObject(config, key);
        return value != null ? (List<Object>) value : defaultValue;
    }

    public static Object getObject(Object config, String key) {
        return getObject(config, key, null);
    }

    /**
     * Example: key "a.b" on {a: {b: 7}} returns 7, while on {a: {}} or {x: 1} it returns
     * defaultValue. key must be non-null because it is split before use.
     */
    public static Object getObject(Object config, String key, Object defaultValue) {
        Object result = defaultValue;
        Object current = config;
        if (config != null) {
            for (String p : splitPath(key)) {
                if (current == null) {
                    return defaultValue;
                }
                // Each intermediate level must be a Map. A list or primitive in the middle of the
                // path throws ClassCastException instead of returning the default.
                current = ((Map<String, Object>) current).get(p);
            }
            // A null config returns the default, and so does a null found at the final level.
            result = current != null ? current : defaultValue;
        }
        return result;
    }

    private static String[] splitPath(String path) {
        // The dot is escaped because split takes a regex, and an unescaped dot would match every
        // character.
        return path.split("\\.");
    }
}
