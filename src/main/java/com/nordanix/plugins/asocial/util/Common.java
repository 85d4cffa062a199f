/*
 * Static helpers for argument checks, rethrowing exceptions, posting work to Android's main
 * thread, null-tolerant string conversion and lookups, joining and splitting lists into parts. The
 * helpers share no state, and most of them treat null input as empty or return a fallback instead
 * of throwing.
 */
package com.nordanix.plugins.asocial.util;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Common {

    public static void require(boolean condition) {
        if (!condition) throw new IllegalArgumentException();
    }

    public static void require(boolean condition, String message) {
        if (!condition) {
            // With a null message the exception is thrown without a detail message.
            throw (message != null ? new IllegalArgumentException(message) : new IllegalArgumentException());
        }
    }

    /**
     * Every branch throws, so the declared return value is never produced; it lets callers write
     * "throw propagate(e)" where the compiler needs a throw.
     */
    public static RuntimeException propagate(Throwable exception) {
        if (exception instanceof Error) {
            throw (Error) exception;
        } else if (exception instanceof RuntimeException) {
            throw (RuntimeException) exception;
        } else {
            throw new RuntimeException(exception);
        }
    }

    public static void runOnUIThread(Runnable runnable) {
        Common.require(runnable != null, "runnable == null");
        Handler handler = new Handler(Looper.getMainLooper());
        // post only queues the runnable, which runs later on the main thread; a false result means
        // the main looper would not accept it.
        if (!handler.post(runnable)) {
            throw new IllegalStateException("Failed to post runnable");
        }
    }

    public static String str(Object obj) {
        return obj != null ? obj.toString() : "";
    }

    /**
     * Null arguments add nothing, e.g. str("x", null, 3) gives "x3".
     */
    public static String str(Object... objects) {
        StringBuilder sb = new StringBuilder();
        for (Object obj : objects) {
            sb.append(str(obj));
        }
        return sb.toString();
    }

    public static Class cls(Object obj) {
        return obj != null ? obj.getClass() : null;
    }

    public static <T, V> V get(Map<T, V> map, T key) {
        return get(map, key, null);
    }

    public static <T, V> V get(Map<? extends T, ? extends V> map, T key, V fallback) {
        // A null map or key gives the fallback without touching the map.
        if (map == null || key == null) return fallback;
        V value = map.get(key);
        if (value != null) return value;
        // a null value may still be explicitly mapped to the key
        return map.containsKey(key) ? value : fallback;
    }

    public static <T> T get(T[] array, int i) {
        // An out-of-range index or null array gives null instead of throwing.
        return array != null && i >= 0 && i < array.length ? array[i] : null;
    }

    public static <T> String stringJoin(Object separator, Iterable<T> iterable) {
        if (iterable != null) {
            StringBuilder sb = new StringBuilder();
            // A null separator becomes "", and null items become "", e.g. ", " over [a, null, c]
            // gives "a, , c".
            String sep = str(separator);
            boolean first = true;
            for (T item : iterable) {
                if (!first) sb.append(sep);
                sb.append(str(item));
                first = false;
            }
            return sb.toString();
        } else {
            return "";
        }
    }

    @SafeVarargs
    public static <T> String stringJoin(Object separator, T... objects) {
        return stringJoin(separator, Arrays.asList(objects));
    }

    public static <T> List<List<T>> partition(List<T> list, int partitionSize) {
        // Null, empty or a size of zero or less gives an immutable empty list.
        if (list == null || list.isEmpty() || partitionSize <= 0) return Collections.emptyList();
        List<List<T>> result = new ArrayList<>();
        for (int i = 0; i < list.size(); i += partitionSize) {
            // Each part is a subList view of the input, not a copy, e.g. 5 items with size 2 give
            // [0,2), [2,4) and [4,5).
            result.add(list.subList(i, Math.min(i + partitionSize, list.size())));
        }
        return result;
    }

    public static <T> T or(T first, T fallback) {
        return first != null ? first : fallback;
    }
}
