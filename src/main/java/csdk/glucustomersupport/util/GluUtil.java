/*
 * Static helpers: argument checks, rethrowing any Throwable as unchecked, creating and copying
 * HashMaps, posting work through a Handler bound to the main Looper, and tagged debug logging.
 * call uses propagate so a Callable can be used without checked exceptions, and runOnUIThread is
 * what GluTaskQueue uses for its UI tasks.
 */
package csdk.glucustomersupport.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import csdk.glucustomersupport.util.log.YLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class GluUtil
{
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void require(boolean b)
    {
        if(!b)
        {
            throw  new IllegalArgumentException();
        }
    }

    public static void require(boolean b, String message)
    {
        if(!b)
        {
            if (message != null)
            {
                throw new IllegalArgumentException(message);
            }
            throw new IllegalArgumentException();
        }
    }

    /**
     * Always throws and never returns. The RuntimeException return type lets callers write "throw
     * propagate(e)" so the compiler sees that path end. Errors and RuntimeExceptions are rethrown
     * unchanged; checked exceptions are wrapped in a RuntimeException.
     */
    public static RuntimeException propagate(Throwable e)
    {
        if (e instanceof Error)
        {
            throw (Error) e;
        }
        else if (e instanceof RuntimeException)
        {
            throw (RuntimeException) e;
        } else
        {
            throw new RuntimeException(e);
        }
    }

    public static String emptyToNull(String s)
    {
        // Only a zero-length string becomes null. Null stays null and whitespace such as " " is
        // returned unchanged.
        return (s != null) && (s.length() <= 0) ? null : s;
    }

    public static <T> T call(Callable<T> callable)
    {
        try
        {
            return callable.call();
        } catch (Exception e)
        {
            throw propagate(e);
        }
    }

    public static <K,V> Map<K,V> createMap()
    {
        return new HashMap<K,V>();
    }

    /**
     * Makes a new HashMap with the same entries. The key and value objects themselves are shared
     * with the source.
     */
    public static <K,V> Map<K,V> shallowClone(Map<K,V> map)
    {
        if (map == null) return null;
        Map<K,V> copyMap = createMap();
        copyMap.putAll(map);
        return copyMap;
    }

    public static void runOnUIThread(Runnable runnable) {
        require(runnable != null, "runnable == null");
        // Handler.post returns false when the main looper is exiting; that case is turned into an
        // exception rather than dropping the runnable silently.
        if (!mainHandler.post(runnable)) {
            throw new IllegalStateException("Failed to post runnable");
        }
    }

    public static void runOnUIThreadDelayed(Runnable runnable, long delay) {
        require(runnable != null, "runnable == null");
        // delay is in milliseconds, as Handler.postDelayed expects.
        if (!mainHandler.postDelayed(runnable, delay)) {
            throw new IllegalStateException("Failed to post runnable");
        }
    }

    public static void log(boolean debug, String template, Object... args)
    {
        // When debug is false nothing is formatted, so callers can pass their arguments without
        // paying for formatting.
        if (debug)
        {
            Log.d("GluCustomerSupport", YLogger.format(template, args), YLogger.findThrowable(args));
        }
    }
}
