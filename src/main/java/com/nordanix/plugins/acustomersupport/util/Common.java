/*
 * Static helpers whose only state is a handler bound to the main looper: null-tolerant map lookup
 * and defaulting, HashMaps built from alternating key/value arguments, argument checks that throw
 * IllegalArgumentException, rethrowing checked exceptions unchecked, posting work to the UI
 * thread, null-safe string building and joining, and turning strings into Integer where they
 * parse.
 */
package com.nordanix.plugins.acustomersupport.util;

import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class Common {

    private Common() {

    }

    /**
     * Created when the class loads; runnables posted through it run on the main thread whichever
     * thread posts them.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    public static <T> T call(Callable<T> callable) {
        try {
            return callable.call();
        } catch (Exception e) {
            // propagate always throws, so this throw only satisfies the compiler's need for a
            // return or throw.
            throw propagate(e);
        }
    }

    public static <T, V> V get(Map<T, V> map, T key) {
        return get(map, key, null);
    }

    public static <T, V> V get(Map<T, V> map, T key, V defaultValue) {
        if (map == null || key == null) {
            return defaultValue;
        }

        V val = map.get(key);

        // A key mapped to null returns null, while an absent key returns the default; a null map
        // or key also gives the default.
        return val != null || map.containsKey(key) ? val : defaultValue;
    }

    public static <K, V> Map<K, V> mutmap() {
        return new HashMap<>();
    }

    @SafeVarargs
    public static <T> Map<T, T> mutmap(T... list) {
        // An odd count is rejected; mutmap("a", "1", "b", "2") gives {a=1, b=2}, and a repeated
        // key keeps its later value.
        require((list.length & 1) == 0, "arr.length must be even");

        Map<T, T> map = mutmap();

        for (int i = 0, len = list.length; i < len; i += 2) {
            map.put(list[i], list[i + 1]);
        }

        return map;
    }

    public static <T> T or(T arg, T defaultValue) {
        return arg == null ? defaultValue : arg;
    }

    /**
     * Never returns: Errors and RuntimeExceptions are rethrown as they are, anything else is
     * wrapped in a RuntimeException, and the return type lets callers write throw propagate(e).
     */
    public static RuntimeException propagate(Throwable throwable) {
        if (throwable instanceof Error) {
            throw (Error) throwable;
        }

        if (throwable instanceof RuntimeException) {
            throw (RuntimeException) throwable;
        }

        throw new RuntimeException(throwable);
    }

    public static void require(boolean result) {
        if (!result) {
            throw new IllegalArgumentException();
        }
    }

    public static void require(boolean result, String message) {
        if (!result) {
            throw message != null ? new IllegalArgumentException(message) : new IllegalArgumentException();
        }
    }

    public static void runOnUIThread(final Runnable runnable) {
        require(runnable != null, "runnable == null");

        // post returns false when the main looper is exiting, which is turned into an exception
        // here.
        if (!MAIN_HANDLER.post(runnable)) {
            throw new IllegalStateException("Failed to post runnable");
        }
    }

    public static String str(Object obj) {
        return obj != null ? obj.toString() : "";
    }

    public static String str(Object... objects) {
        StringBuilder b = new StringBuilder();
        for (Object o : objects) {
            b.append(str(o));
        }
        return b.toString();
    }

    public static <T> String stringJoin(Object separator, Iterable<T> iterable) {
        String string = "";

        if (iterable != null) {
            StringBuilder buffer = new StringBuilder();

            boolean first = true;
            // The separator goes only between elements and null elements become empty, so
            // stringJoin(",", "a", null, "b") gives "a,,b"; a null iterable gives "".
            String textSeparator = str(separator);

            for (T obj : iterable) {
                if (!first) {
                    buffer.append(textSeparator);
                }

                first = false;
                buffer.append(str(obj));
            }

            string =  buffer.toString();
        }

        return string;
    }

    @SafeVarargs
    public static <T> String stringJoin(Object separator, T... array) {
        return stringJoin(separator, Arrays.asList(array));
    }

    public static Object toObject(String value) {
        if (value == null) {
            return null;
        }

        // "true" and "false" in any case stay strings rather than becoming Booleans.
        if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
            return value;
        }

        try {
            // "42" becomes Integer 42, while "4.2" or a value past int range fails to parse and
            // comes back as the original string.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return value;
        }
    }
}
