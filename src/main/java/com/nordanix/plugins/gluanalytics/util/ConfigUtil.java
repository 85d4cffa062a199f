/*
 * Typed lookups into a nested configuration built from maps, addressed by dot-separated paths such
 * as "a.b.c". Every getter resolves the path with getObject and returns its default when the path
 * is missing or the value is null. It then converts between compatible types, such as strings to
 * booleans or numbers and numbers or booleans to strings, and throws IllegalArgumentException for
 * a type it cannot use.
 */
package com.nordanix.plugins.gluanalytics.util;

import android.text.TextUtils;

import java.util.List;
import java.util.Map;

public class ConfigUtil {

    /**
     * Only the exact strings "true" and "false" are accepted, so "TRUE" or "1" throw. Unlike
     * getBoolean, the result is boxed and the default may be null.
     */
    public static Boolean getNullableBoolean(Object config, String path, Boolean defaultValue) {
        Object value = getObject(config, path, null);
        if (value == null) {
            return defaultValue;
        } else if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof String) {
            String string = (String) value;
            if (TextUtils.equals(string, "true")) {
                return true;
            } else if (TextUtils.equals(string, "false")) {
                return false;
            } else {
                throw new IllegalArgumentException("Can't convert string to boolean value: " + string + ".");
            }
        } else {
            throw new IllegalArgumentException("Unsupported type for boolean value: " + value.getClass());
        }
    }

    public static boolean getBoolean(Object config, String path) {
        return getBoolean(config, path, false);
    }

    public static boolean getBoolean(Object config, String path, boolean def) {
        Object value = getObject(config, path, null);
        if (value == null) {
            return def;
        } else if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof String) {
            String string = (String) value;
            if (TextUtils.equals(string, "true")) {
                return true;
            } else if (TextUtils.equals(string, "false")) {
                return false;
            }
            throw new IllegalArgumentException("Can't convert string to boolean value: " + string + ".");
        } else {
            throw new IllegalArgumentException("Unsupported type for boolean value: " + value.getClass());
        }
    }

    /**
     * Numbers are truncated by longValue, so 2.9 becomes 2. A string must be a plain integer, or
     * Long.parseLong throws NumberFormatException.
     */
    public static Long getNullableLong(Object config, String path, Long defaultValue) {
        Object value = getObject(config, path, null);
        if (value == null) {
            return defaultValue;
        } else if (value instanceof Number) {
            return ((Number) value).longValue();
        } else if (value instanceof String) {
            return Long.parseLong((String) value);
        } else {
            throw new IllegalArgumentException("Unsupported type for long value: " + value.getClass());
        }
    }

    public static long getLong(Object config, String path) {
        return getLong(config, path, 0);
    }

    public static long getLong(Object config, String path, long def) {
        Object value = getObject(config, path, null);
        if (value == null) {
            return def;
        } else if (value instanceof Number) {
            return ((Number) value).longValue();
        } else if (value instanceof String) {
            return Long.parseLong((String) value);
        } else {
            throw new IllegalArgumentException("Unsupported type for long value: " + value.getClass());
        }
    }

    public static double getDouble(Object map, String path) {
        return getDouble(map, path, 0.0);
    }

    public static double getDouble(Object map, String path, double def) {
        Object value = getObject(map, path, null);
        if (value == null) {
            return def;
        } else if (value instanceof Number) {
            return ((Number) value).doubleValue();
        } else if (value instanceof String) {
            return Double.parseDouble((String) value);
        } else {
            throw new IllegalArgumentException("Unsupported type for double value: " + value.getClass());
        }
    }

    public static String getString(Object config, String path) {
        return getString(config, path, null);
    }

    /**
     * Numbers and booleans are turned into their toString form, so 5L gives "5" and true gives
     * "true". Maps and lists throw.
     */
    public static String getString(Object config, String path, String defaultValue) {
        Object value = getObject(config, path, null);
        if (value == null) {
            return defaultValue;
        } else if (value instanceof String) {
            return (String) value;
        } else if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        } else {
            throw new IllegalArgumentException("Unsupported type for string value: " + value.getClass());
        }
    }

    public static Map<String, Object> getMap(Object config, String path) {
        return getMap(config, path, null);
    }

    /**
     * Returns the stored map itself rather than a copy, so changes the caller makes alter the
     * configuration. The cast does not check that keys are Strings.
     */
    public static Map<String, Object> getMap(Object config, String path, Map<String, Object> defaultValue) {
        Object value = getObject(config, path, null);
        if (value == null) {
            return defaultValue;
        } else if (value instanceof Map<?, ?>) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) value;
            return map;
        } else {
            throw new IllegalArgumentException("Unsupported type for map value: " + value.getClass());
        }
    }

    public static List<Object> getList(Object config, String path) {
        return getList(config, path, null);
    }

    public static List<Object> getList(Object config, String path, List<Object> defaultValue) {
        Object value = getObject(config, path, null);
        if (value == null) {
            return defaultValue;
        } else if (value instanceof List<?>) {
            @SuppressWarnings("unchecked")
            List<Object> list = (List<Object>) value;
            return list;
        } else {
            throw new IllegalArgumentException("Unsupported type for list value: " + value.getClass());
        }
    }

    public static Object getObject(Object config, String path) {
        return getObject(config, path, null);
    }

    /**
     * Each step of the path must land on a Map, or the cast throws ClassCastException. A key
     * present with a null value ends the walk with the default at the next segment. Example:
     * "ads.enabled" on {ads={enabled=true}} gives true, while on {ads=5} it throws
     * ClassCastException.
     */
    public static Object getObject(Object config, String path, Object defaultValue) {
        if (config == null) {
            return defaultValue;
        }
        for (String key : splitPath(path)) {
            if (config != null) {
                Map<?, ?> map = (Map<?, ?>) config;
                if (!map.containsKey(key)) {
                    return defaultValue;
                }
                config = map.get(key);
            } else {
                return defaultValue;
            }
        }
        return config;
    }

    /**
     * The dot is escaped because split takes a regex. Trailing empty segments are dropped, so
     * "a.b." looks up "a" then "b", while "a..b" includes an empty key.
     */
    private static String[] splitPath(String path) {
        return path.split("\\.");
    }

}
