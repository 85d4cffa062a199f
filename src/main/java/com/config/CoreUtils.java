/*
 * Small static helpers for the config code: argument checks, turning checked exceptions into
 * unchecked ones, closing streams without throwing, making maps and getting work onto the Android
 * main thread. None of the methods keeps any state, so they can be called from any thread in any
 * order.
 */
package com.config;

import android.os.Handler;
import android.os.Looper;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class CoreUtils {

    public static void checkArgument(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Returns rather than throws. A RuntimeException comes back unchanged and any other exception
     * becomes the cause of a new RuntimeException, so the caller must write throw wrapException(e)
     * itself.
     */
    public static RuntimeException wrapException(Exception exception) {
        return (exception instanceof RuntimeException) ? (RuntimeException) exception : new RuntimeException(exception);
    }

    /**
     * Never returns normally. A RuntimeException or Error is rethrown as it is, and any other
     * Throwable, such as a checked exception, is wrapped in a RuntimeException.
     */
    public static RuntimeException propagate(Throwable throwable) {
        if (throwable instanceof RuntimeException) {
            throw (RuntimeException) throwable;
        }
        if (throwable instanceof Error) {
            throw (Error) throwable;
        }
        throw new RuntimeException(throwable);
    }

    /**
     * A null argument is ignored and an IOException from close is swallowed; other runtime
     * exceptions still propagate.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static <K, V> Map<K, V> newMap() {
        return new HashMap<K, V>();
    }

    /**
     * Runs at once on the main thread; from any other thread it is posted to the main looper.
     */
    public static void runOnUiThread(Runnable runnable) {
        // Compares loopers, not threads. A thread with no looper gets null here and so takes the
        // posting branch.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
