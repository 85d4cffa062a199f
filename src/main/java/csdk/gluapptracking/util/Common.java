/*
 * Groups argument checks that throw IllegalArgumentException, a rethrow helper, null-or-empty
 * tests, random UUID strings and HashMap creation, plus scheduling of runnables on the Android
 * main thread through one Handler bound to the main Looper.
 */
package csdk.gluapptracking.util;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Static helpers shared by the app-tracking code; every member is static and holds no
 * per-instance state.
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
     * Never returns normally; the return type lets callers write "throw Common.propagate(e)".
     * Errors and RuntimeExceptions are rethrown unchanged, and checked exceptions are wrapped.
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

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNullOrEmpty(Object[] list) {
        return list == null || list.length == 0;
    }

    public static String uuid() {
        return UUID.randomUUID().toString();
    }

    public static <K, V> Map<K, V> createMap() {
        return new HashMap<K, V>();
    }

    public static void runOnUIThread(Runnable runnable) {
        require(runnable != null, "runnable == null");
        // On the main thread the runnable runs inline before this returns; from any other thread
        // it is queued and runs later.
        if (Looper.myLooper() == mainLooper) {
            runnable.run();
        } else {
            if (!mainHandler.post(runnable)) {
                throw new IllegalStateException("Failed to post runnable");
            }
        }
    }

    /**
     * Always posts, even from the main thread, so a zero delay still defers the run.
     */
    public static void runOnUIThreadDelayed(Runnable runnable, long delayMillis) {
        require(runnable != null, "runnable == null");
        if (!mainHandler.postDelayed(runnable, delayMillis)) {
            throw new IllegalStateException("Failed to post runnable");
        }
    }
}
