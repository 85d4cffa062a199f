package com.config;

import android.os.Handler;
import android.os.Looper;

public class CoreUtils {

    public static void checkArgument(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    public static RuntimeException wrapException(Exception exception) {
        return (exception instanceof RuntimeException) ? (RuntimeException) exception : new RuntimeException(exception);
    }

    /**
     * Runs at once on the main thread; from any other thread it is posted to the main looper.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
