package com.nordanix.plugins.gluanalytics.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Static helpers of the analytics package.
 */
public class Common {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static volatile Context sApplicationContext;

    public static void require(boolean condition, String message) {
        if (!condition) {
            throw message != null ? new IllegalArgumentException(message) : new IllegalArgumentException();
        }
    }

    /**
     * Always throws: Errors and RuntimeExceptions as they are, checked exceptions wrapped.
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

    /**
     * Starts a thread with its own looper and returns the looper.
     */
    public static Looper createLooper(String threadName) {
        HandlerThread thread = new HandlerThread(threadName);
        thread.start();
        return thread.getLooper();
    }

    public static void setApplicationContext(Context context) {
        sApplicationContext = context;
    }

    /**
     * Reads a file of the cache folder; null when there is no such file or no context yet.
     */
    public static String loadStringFromCacheFile(String name) {
        Context context = sApplicationContext;
        if (context == null) {
            return null;
        }
        File file = new File(context.getCacheDir(), name);
        try {
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            return null;
        }
    }

    public static void saveStringToCacheFile(String name, String value) {
        Context context = sApplicationContext;
        if (context == null) {
            return;
        }
        try {
            Files.write(new File(context.getCacheDir(), name).toPath(), value.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // the cache is only a hint for the next launch
        }
    }

    public static long packageVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.getLongVersionCode();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Runs inline on the main thread, else posts to it.
     */
    public static void runOnUIThread(Runnable runnable) {
        require(runnable != null, "runnable == null");
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else if (!mainHandler.post(runnable)) {
            throw new IllegalStateException("Failed to post runnable");
        }
    }

    public static void runOnUIThreadDelayed(Runnable runnable, long delayMillis) {
        require(runnable != null, "runnable == null");
        if (!mainHandler.postDelayed(runnable, delayMillis)) {
            throw new IllegalStateException("Failed to post runnable");
        }
    }

    /**
     * @return the UnknownHostException in the cause chain of thr, or null
     */
    public static UnknownHostException unknownHostCause(Throwable thr) {
        for (Throwable t = thr; t != null; t = (t.getCause() != t) ? t.getCause() : null) {
            if (t instanceof UnknownHostException) {
                return (UnknownHostException) t;
            }
        }
        return null;
    }
}
