package csdk.glucentralservices.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

/**
 * Convinient util functions to access value in config file.
 */
public class ConfigUtil {
    /**
     * Gets boolean value from given path in the dict tree structure, it would returns false if the
     * value in the path doesn't exist.
     * @param map Dict tree structure.
     * @param path Path to the boolean value.
     * @return Boolean value at the path, or false if it doesn't exist.
     */
    public static boolean getBoolean(@Nullable Object map, @NonNull String path) {
        return getBoolean(map, path, false);
    }

    /**
     * Gets boolean value from given path in the dict tree structure, it would returns defaultValue if the
     * value in the path doesn't exist.
     * @param map Dict tree structure.
     * @param path Path to the boolean value.
     * @return Boolean value at the path, or defaultValue if it doesn't exist.
     */
    public static boolean getBoolean(@Nullable Object map, @NonNull String path, boolean defaultValue) {
        Object value = getObject(map, path);
        if (value != null) {
            if (value instanceof Boolean) {
                return (Boolean) value;
            } else if (value instanceof String) {
                final String boolString = (String) value;
                if (TextUtils.equals(boolString, "true")) {
                    return true;
                } else if (TextUtils.equals(boolString, "false")) {
                    return false;
                } else {
                    throw new IllegalArgumentException("Can't convert string to boolean value: " + boolString + ".");
                }
            } else {
                throw new IllegalArgumentException("Unsupported type for boolean value: " + value.getClass());
            }
        }
        return defaultValue;
    }

    /**
     * Gets long value from given path in the dict tree structure, it would returns 0 if the
     * value in the path doesn't exist.
     * @param map Dict tree structure.
     * @param path Path to the long value.
     * @return Long value at the path, or 0 if it doesn't exist.
     */
    public static long getLong(@Nullable Object map, @NonNull String path) {
        return getLong(map, path, 0L);
    }

    /**
     * Gets long value from given path in the dict tree structure, it would returns defaultValue if the
     * value in the path doesn't exist.
     * @param map Dict tree structure.
     * @param path Path to the long value.
     * @return Long value at the path, or defaultValue if it doesn't exist.
     */
    public static long getLong(@Nullable Object map, @NonNull String path, long defaultValue) {
        Object value = getObject(map, path);
        if (value != null) {
            if (value instanceof Number) {
                return ((Number) value).longValue();
            } else if (value instanceof String) {
                return Long.parseLong((String) value);
            } else {
                throw new IllegalArgumentException("Unsupported type for long value: " + value.getClass());
            }
        }
        return defaultValue;
    }

    /**
     * Gets double value from given path in the dict tree structure, it would returns 0.0 if the
     * value in the path doesn't exist.
     * @param map Dict tree structure.
     * @param path Path to the double value.
     * @return Double value at the path, or 0.0 if it doesn't exist.
     */
    public static double getDouble(@Nullable Object map, @NonNull String path) {
        return getDouble(map, path, 0.0);
    }

    /**
     * Gets double value from given path in the dict tree structure, it would returns defaultValue if the
     * value in the path doesn't exist.
     * @param map Dict tree structure.
     * @param path Path to the double value.
     * @return Double value at the path, or defaultValue if it doesn't exist.
     */
    public static double getDouble(@Nullable Object map, @NonNull String path, double defaultValue) {
        Object value = getObject(map, path);
        if (value != null) {
            if (value instanceof Number) {
                return ((Number) value).doubleValue();
            } else if (value instanceof String) {
                return Double.parseDouble((String) value);
            } else {
                throw new IllegalArgumentException("Unsupported type for double value: " + value.getClass());
            }
        }
        return defaultValue;
    }

    /**
     * Gets String object from given path in the dict tree structure, returns null is it doesn't exist.
     * Note that if value is primitive types like Number or boolean, it will convert them to String.
     * For other value types, it will throw exception.
     * @param map Dict tree structure.
     * @param path Path to the string value.
     * @return String object at the path, null is it doesn't exist.
     */
    @Nullable
    public static String getString(@Nullable Object map, @NonNull String path) {
        return getString(map, path, null);
    }

    /**
     * Gets String object from given path in the dict tree structure, defaultValue is it doesn't exist.
     * Note that if value is primitive types like Number or boolean, it will convert them to String.
     * For other value types, it will throw exception.
     * @param map Dict tree structure.
     * @param path Path to the string value.
     * @return String object at the path, defaultValue is it doesn't exist
     */
    @Nullable
    public static String getString(@Nullable Object map, @NonNull String path, @Nullable String defaultValue) {
        Object value = getObject(map, path);
        if (value != null) {
            if (value instanceof String) {
                return (String) value;
            } else if (value instanceof Number || value instanceof Boolean) {
                return value.toString();
            } else {
                throw new IllegalArgumentException("Unsupported type for string value: " + value.getClass());
            }
        }
        return defaultValue;
    }

    /**
     * Gets map from given path in the dict tree structure, returns null is it doesn't exist.
     * @param map Dict tree structure.
     * @param path Path to the string value.
     * @return Map object at the path, null is it doesn't exist.
     */
    @SuppressWarnings("unchecked")
    @Nullable
    public static Map<String, Object> getMap(@Nullable Object map, @NonNull String path) {
        return getMap(map, path, null);
    }

    /**
     * Gets map from given path in the dict tree structure, otherwise returns defaultValue if it doesn't exist.
     * @param map Dict tree structure.
     * @param path Path to the string value.
     * @return Map object at the path, otherwise returns defaultValue if it doesn't exist.
     */
    @SuppressWarnings("unchecked")
    @Nullable
    public static Map<String, Object> getMap(@Nullable Object map, @NonNull String path, @Nullable Map<String, Object> defaultValue) {
        Object value = getObject(map, path);
        if (value != null) {
            if (value instanceof Map) {
                return (Map<String, Object>) value;
            } else {
                throw new IllegalArgumentException("Unsupported type for map value: " + value.getClass());
            }
        }
        return defaultValue;
    }

    /**
     * Gets list from given path in the dict tree structure, returns null is it doesn't exist.
     * @param map Dict tree structure.
     * @param path Path to the string value.
     * @return List object at the path, null is it doesn't exist.
     */
    @SuppressWarnings("unchecked")
    public static List<Object> getList(@Nullable Object map, @NonNull String path) {
        return getList(map, path, null);
    }

    /**
     * Gets list from given path in the dict tree structure, otherwise returns defaultValue if it doesn't exist.
     * @param map Dict tree structure.
     * @param path Path to the string value.
     * @return List object at the path, otherwise returns defaultValue if it doesn't exist.
     */
    @SuppressWarnings("unchecked")
    @Nullable
    public static List<Object> getList(@Nullable Object map, @NonNull String path, @Nullable List<Object> defaultValue) {
        Object value = getObject(map, path);
        if (value != null) {
            if (value instanceof List) {
                return (List<Object>) value;
            } else {
                throw new IllegalArgumentException("Unsupported type for list value: " + value.getClass());
            }
        }
        return defaultValue;
    }

    /**
     * Gets Object from given path in the dict tree structure, it would returns null if the
     * value in the path doesn't exist.
     * @param map Dict tree structure.
     * @param path Path to the object.
     * @return Object at the path, or null if it doesn't exist.
     */
    public static Object getObject(@Nullable Object map, @NonNull String path) {
        return getObject(map, path, null);
    }

    /**
     * Gets Object from given path in the dict tree structure. Returns defaultValue if the map or an
     * intermediate element of the path is missing.
     * @param map Dict tree structure.
     * @param path Path to the object.
     * @return Object at the path, or defaultValue if the path can't be followed.
     */
    @SuppressWarnings("unchecked")
    @Nullable
    public static Object getObject(@Nullable Object map, @NonNull String path, @Nullable Object defaultValue) {
        if (map == null) {
            return defaultValue;
        }
        Object elem = map;
        // An empty path splits to a single empty key, so it looks up "" in the root map.
        for (String key : splitPath(path)) {
            if (elem == null) {
                return defaultValue;
            }
            Map<String, Object> cc = (Map<String, Object>) elem;
            elem = cc.get(key);
        }
        return elem;
    }

    /**
     * Splits key paths separated by '.' into pieces
     */
    @NonNull
    private static String[] splitPath(@NonNull String path) {
        // The argument is a regex, so the dot must be escaped. Trailing empty pieces are dropped,
        // so "a.b." splits the same as "a.b".
        return path.split("\\.");
    }
}
