package csdk.gluiap.util;

import android.text.TextUtils;

import java.util.List;
import java.util.Map;

/**
 * Typed readers over a nested Map config addressed by dotted paths. A missing value or missing
 * path yields the default; a present value of the wrong type throws IllegalArgumentException.
 */
public class ConfigUtil {
    /**
     * Returns the value of config file as a boolean.
     *
     * Will throw an IllegalArgumentException if configuration value can not be converted to a boolean.
     * (e.g., if they are not of a type that we can handle and that we know that isn't true/false as a str).
     * Defaults to false.
     */
    public static boolean getBoolean(Object cfg, String path) {
        return getBoolean(cfg, path, false);
    }

    /**
     * Returns the value of config file as a boolean.
     *
     * Will throw an IllegalArgumentException if configuration value can not be converted to a boolean.
     * (e.g., if they are not of a type that we can handle and that we know that isn't true/false as a str).
     */
    public static boolean getBoolean(Object cfg, String path, boolean defaultVal) {
        Object result = getObject(cfg, path, null);
        if (result == null) {
            return defaultVal;
        }
        if (result instanceof Boolean) {
            return (Boolean) result;
        }
        if (result instanceof String) {
            String strValue = (String) result;
            // When converting from strings, we only accept the string when it is 'true' or 'false'.
            // Any other string values are considered an error usage.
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

    /**
     * Defaults to long 0.
     */
    public static long getLong(Object cfg, String path) {
        return getLong(cfg, path, (long) 0);
    }

    public static long getLong(Object cfg, String path, long defaultVal) {
        Object result = getObject(cfg, path, null);
        if (result == null) {
            return defaultVal;
        }
        if (result instanceof Number) {
            return ((Number) result).longValue();
        }
        if (result instanceof String) {
            // Strings are parsed strictly; a non-numeric string throws NumberFormatException
            // instead of returning the default. Double values are truncated by longValue, so 2.9
            // becomes 2.
            return Long.parseLong((String) result);
        }
        throw new IllegalArgumentException("Unsupported type for long value: " + result.getClass());
    }

    /**
     * Defaults to double value 0.
     */
    public static double getDouble(Object cfg, String path) {
        return getDouble(cfg, path, 0);
    }

    public static double getDouble(Object cfg, String path, double defaultVal) {
        Object result = getObject(cfg, path, null);
        if (result == null) {
            return defaultVal;
        }
        if (result instanceof Number) {
            return ((Number) result).doubleValue();
        }
        if (result instanceof String) {
            // A non-numeric string throws NumberFormatException instead of returning the default.
            return Double.parseDouble((String) result);
        }
        throw new IllegalArgumentException("Unsupported type for double value: " + result.getClass());
    }

    /**
     * Defaults to null.
     */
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
        // Numbers and booleans are stringified, so a config value of 5 is returned as "5".
        if (result instanceof Number || result instanceof Boolean) {
            return result.toString();
        }
        throw new IllegalArgumentException("Unsupported type for string value: " + result.getClass());
    }

    /**
     * Defaults to null.
     */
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
            return (Map<String, Object>) result;
        }
        throw new IllegalArgumentException("Unsupported type for map value: " + result.getClass());
    }

    /**
     * Defaults to null.
     */
    public static List<Object> getList(Object config, String path) {
        return getList(config, path, null);
    }

    @SuppressWarnings("unchecked")
    public static List<Object> getList(Object config, String path, List<Object> defaultVal) {
        Object result = getObject(config, path, null);
        if (result == null) {
            return defaultVal;
        }
        if (result instanceof List) {
            return (List<Object>) result;
        }
        throw new IllegalArgumentException("Unsupported type for list value: " + result.getClass());
    }

    /**
     * Accesses a config object and returns a specific object.
     * <p/>
     * Defaults to null.
     *
     * @param config JSON-like object implemented by Map<String, Object>
     * @param path key for direct child element. Dot delimits hierarchy around nested child elements.
     * @return value inside the config or defaultVal if not found.
     */
    public static Object getObject(Object config, String path) {
        return getObject(config, path, null);
    }

    @SuppressWarnings("unchecked")
    public static Object getObject(Object config, String path, Object defaultVal) {
        if (config == null) {
            return defaultVal;
        }
        // path must be non-null. "a.b" reads config["a"]["b"]. Every node on the way except the
        // last must be a Map, or ClassCastException is thrown.
        String[] pathTokens = splitPath(path);
        Object curNode = config;
        for (String token : pathTokens) {
            // A missing intermediate key returns the default. A missing final key returns null,
            // and the typed getters then turn that null into their own default.
            if (curNode == null) {
                return defaultVal;
            }
            curNode = ((Map<String, Object>) curNode).get(token);
        }
        return curNode;
    }

    private static String[] splitPath(String path) {
        // split takes a regex, so the dot is escaped. Trailing empty tokens are dropped, so "a."
        // reads the same as "a".
        return path.split("\\.");
    }
}
