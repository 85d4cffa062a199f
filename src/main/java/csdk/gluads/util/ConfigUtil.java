/*
 * Reads typed settings out of a nested config of maps by dotted path. Every getter resolves the
 * path through getObject, treats a missing or null value as absent and returns its default, and
 * throws IllegalArgumentException when the value has a type it cannot convert. The ads-section
 * helpers at the top build on getMap and getBoolean.
 */
package csdk.gluads.util;

import android.text.TextUtils;

import java.util.Collections;
import java.util.Map;

public class ConfigUtil {
    /**
     * The ads section of the app config ("csdk.gluAds"); empty when the config has none.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> configSdk(Map<String, Object> config) {
        // The path is split on dots, so this reads config["csdk"]["gluAds"], not a key spelled
        // "csdk.gluAds"; the default is the shared immutable empty map, so callers must not write
        // into the result.
        return getMap(config, "csdk.gluAds", Collections.EMPTY_MAP);
    }

    /**
     * The switches of the ads section ("csdk.gluAds.disabled"): one boolean per network or
     * feature, true meaning off; empty when the config has none.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> configDisabled(Map<String, Object> config) {
        // Reads config["csdk"]["gluAds"]["disabled"], three levels down.
        return getMap(config, "csdk.gluAds.disabled", Collections.EMPTY_MAP);
    }

    /**
     * Impression data goes out unless the disabled section switches "impressionData" off.
     */
    public static boolean shouldSendImpressionData(Map<String, Object> configDisabled) {
        // A missing switch counts as false, so impression data is sent by default; a string other
        // than "true" or "false" throws.
        return !getBoolean(configDisabled, "impressionData", false);
    }

    /**
     * A value that holds a "debug" or "release" map gives the one for the build; any other value
     * is used for both.
     */
    public static Object getConfigMapVariant(Map<String, Object> config, String path, boolean debug, Object defaultVal) {
        Object result = getObject(config, path, null);
        if (result == null) {
            return defaultVal;
        }
        // Example: {"debug": {...}, "release": {...}} with debug false returns the release map; a
        // map holding only a debug map, with debug false, returns defaultVal because the release
        // lookup misses.
        if (result instanceof Map && (getObject(result, "debug") instanceof Map || getObject(result, "release") instanceof Map)) {
            return getObject(result, debug ? "debug" : "release", defaultVal);
        }
        return result;
    }

    public static boolean getBoolean(Object cfg, String path) {
        return getBoolean(cfg, path, false);
    }

    public static boolean getBoolean(Object cfg, String path, boolean defaultVal) {
        Object result = getObject(cfg, path, null);
        if (result == null) {
            return defaultVal;
        }
        if (result instanceof Boolean) {
            return (Boolean) result;
        }
        // Strings match case-sensitively, so "TRUE" or "1" throws rather than falling back to the
        // default.
        if (result instanceof String) {
            String strValue = (String) result;
            if (TextUtils.equals(strValue, "true")) {
                return true;
            } else if (TextUtils.equals(strValue, "false")) {
                return false;
            } else {
                throw new IllegalArgumentException("Can't convert string to boolean value: " + strValue + ".");
            }
        }
        throw new IllegalArgumentException("Unsupported type for boolean value: " + result.getClass());
    }

    public static long getLong(Object cfg, String path, long defaultVal) {
        Object result = getObject(cfg, path, null);
        if (result == null) {
            return defaultVal;
        }
        // A fractional number is truncated, e.g. 2.9 gives 2, while the string "2.9" makes
        // parseLong throw NumberFormatException.
        if (result instanceof Number) {
            return ((Number) result).longValue();
        }
        if (result instanceof String) {
            return Long.parseLong((String) result);
        }
        throw new IllegalArgumentException("Unsupported type for long value: " + result.getClass());
    }

    /**
     * Defaults to null.
     */
    public static Integer getInteger(Object cfg, String path) {
        Object result = getObject(cfg, path, null);
        if (result == null) {
            return null;
        }
        // Same conversion as getLong narrowed to int: 3.7 gives 3, and a non-numeric string throws
        // NumberFormatException.
        if (result instanceof Number) {
            return ((Number) result).intValue();
        }
        if (result instanceof String) {
            return Integer.parseInt((String) result);
        }
        throw new IllegalArgumentException("Unsupported type for integer value: " + result.getClass());
    }

    public static int getInteger(Object cfg, String path, int defaultVal) {
        Integer result = getInteger(cfg, path);
        return result != null ? result : defaultVal;
    }

    public static String getString(Object cfg, String path) {
        return getString(cfg, path, (String) null);
    }

    public static String getString(Object cfg, String path, String defaultVal) {
        Object result = getObject(cfg, path, null);
        if (result == null) {
            return defaultVal;
        }
        if (result instanceof String) {
            return (String) result;
        }
        // Scalars are turned into text, e.g. 5 gives "5" and true gives "true"; maps and lists
        // throw.
        if (result instanceof Number || result instanceof Boolean) {
            return result.toString();
        }
        throw new IllegalArgumentException("Unsupported type for string value: " + result.getClass());
    }

    public static Map<String, Object> getMap(Object config, String path) {
        return getMap(config, path, null);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> getMap(Object config, String path, Map<String, Object> defaultVal) {
        Object result = getObject(config, path, null);
        if (result == null) {
            return defaultVal;
        }
        if (result instanceof Map) {
            // The config's own map is returned, not a copy, so changes to it show through the
            // config.
            return (Map<String, Object>) result;
        }
        throw new IllegalArgumentException("Unsupported type for map value: " + result.getClass());
    }

    public static Object getObject(Object config, String path) {
        return getObject(config, path, null);
    }

    /**
     * "a.b" reads config["a"]["b"]; a missing intermediate key gives the default.
     */
    @SuppressWarnings("unchecked")
    public static Object getObject(Object config, String path, Object defaultVal) {
        if (config == null) {
            return defaultVal;
        }
        String[] pathTokens = path.split("\\.");
        Object curNode = config;
        for (String token : pathTokens) {
            if (curNode == null) {
                return defaultVal;
            }
            // Each node reached before the last token must be a Map; a non-map value there throws
            // ClassCastException, while a missing key makes the next step return the default.
            curNode = ((Map<String, Object>) curNode).get(token);
        }
        // A key present with a null value also gives the default.
        return curNode != null ? curNode : defaultVal;
    }
}
