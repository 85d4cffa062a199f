package csdk.gluads.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Static helpers shared by the ads code; every member is static and holds no per-instance state.
 */
public class Common {

    private static final Looper mainLooper = Looper.getMainLooper();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void require(boolean condition, String message) {
        if (!condition) {
            throw message != null ? new IllegalArgumentException(message) : new IllegalArgumentException();
        }
    }

    /**
     * Always throws and never returns: Errors and RuntimeExceptions are rethrown as they are,
     * checked exceptions are wrapped. The return type lets callers write "throw propagate(e)".
     */
    public static RuntimeException propagate(Throwable thr) {
        if (thr instanceof Error) {
            throw (Error) thr;
        } else if (thr instanceof RuntimeException) {
            throw (RuntimeException) thr;
        } else {
            throw new RuntimeException(thr);
        }
    }

    public static String emptyToNull(String value) {
        if (value != null && value.length() <= 0) {
            return null;
        }
        return value;
    }

    public static <T> T call(Callable<T> callable) {
        try {
            return callable.call();
        } catch (Exception ex) {
            throw propagate(ex);
        }
    }

    public static String uuid() {
        return UUID.randomUUID().toString();
    }

    public static <K, V> Map<K, V> createMap() {
        return new HashMap<K, V>();
    }

    public static <K, V> Map<K, V> shallowClone(Map<K, V> map) {
        if (map == null) {
            return null;
        }

        Map<K, V> clone = createMap();
        clone.putAll(map);
        return clone;
    }

    public static <K, V> V get(Map<K, V> map, K key, V defaultValue) {
        if (map == null || key == null) {
            return defaultValue;
        }
        V value = map.get(key);
        if (value == null && !map.containsKey(key)) {
            return defaultValue;
        }
        return value;
    }

    public static <K, V> V get(Map<K, V> map, K key) {
        return get(map, key, null);
    }

    public static void runOnUIThread(Runnable runnable) {
        require(runnable != null, "runnable == null");
        if (Looper.myLooper() == mainLooper) {
            runnable.run();
        } else {
            if (!mainHandler.post(runnable)) {
                throw new IllegalStateException("Failed to post runnable");
            }
        }
    }

    /**
     * Reads a map stored as JSON under the key; a missing or unreadable value gives a new empty
     * map. The result is always mutable.
     */
    public static Map<String, Object> loadMap(SharedPreferences prefs, String key) {
        String json = prefs.getString(key, null);
        if (json != null) {
            try {
                Map<String, Object> map = JsonUtil.parseJsonObject(json);
                if (map != null) {
                    return map;
                }
            } catch (Exception e) {
                // an unreadable value starts over empty
            }
        }
        return createMap();
    }

    public static void saveMap(SharedPreferences prefs, String key, Map<String, Object> map) {
        prefs.edit().putString(key, JsonUtil.toJson(map)).apply();
    }

    /**
     * A config map of names to names; entries with null values are skipped and any other config
     * value gives an empty map.
     */
    public static Map<String, String> mapSSFromConfig(Object config) {
        Map<String, String> result = createMap();
        if (config instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) config).entrySet()) {
                if (entry.getValue() != null) {
                    result.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
                }
            }
        }
        return result;
    }

    /**
     * AdMob's test device id of this device: the upper-case MD5 hex of its ANDROID_ID.
     */
    public static String getAdMobTestDeviceID(Activity activity) {
        String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(androidId.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format(Locale.US, "%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
