/*
 * Static helpers that log common events on a YLogger with fixed event names and keys: SDK version
 * and configuration, method-entry traces, async begin, end and failure, warnings and errors, and
 * CPU details. Fixed pairs and the caller's pairs are joined by concatArrays into one flat
 * key/value list. The list is passed to YLogger as varargs, so the caller's pairs become top-level
 * pairs. Errors are added under key "e", so YLogger both writes them into the JSON and attaches
 * them as the record's Throwable.
 */
package csdk.gluiap.util.log;

import android.os.Build;

import java.util.Arrays;

/**
 * Pre-configured extension methods for logger
 */
public class YLoggers
{
    /**
     * Stack-trace index of the code that called method.
     */
    private static final int CALLER_INDEX = 1;

    //region Startup
    public static void sdkVersion(YLogger log, String name, String value)
    {
        log.i("SDK.VERSION", "n", name, "v", value);
    }

    public static void sdkConfiguration(YLogger log, String name, Object... plist)
    {
        // Passing plist straight through makes its pairs the top-level pairs of the event.
        log.i("CONFIG.SDK." + name, plist);
    }

    public static void componentConfiguration(YLogger log, String name, Object... plist)
    {
        log.i("CONFIG.COMPONENT." + name, plist);
    }

    public static void sdkConfigurationError(YLogger log, String name, Object... plist)
    {
        log.e("CONFIG.SDK." + name, plist);
    }

    public static void componentConfigurationError(YLogger log, String name, Object... plist)
    {
        log.e("CONFIG.COMPONENT." + name,plist);
    }
    //endregion

    //region Method Enter
    public static void ctor(YLogger log, Object... plist)
    {
        // Here plist is the value of "args", so it becomes one JSON value rather than separate
        // pairs.
        log.t("TRACE.METHOD.INVOKE", "n", "#ctor", "args", plist);
    }

    public static void method(YLogger log,Object... plist)
    {
        // stack index 0 is this method, CALLER_INDEX is its caller
        if(log.isTraceEnabled())
        {
            // The Throwable is created only when trace is enabled, which avoids the stack walk
            // otherwise.
            StackTraceElement[] elements = new Throwable().getStackTrace();
            if(elements.length>CALLER_INDEX)
                log.t("TRACE.METHOD.INVOKE", "n", elements[CALLER_INDEX].getMethodName(), "args", plist);
        }
    }
    //endregion

    //region Async
    public static void warn(YLogger logger, Throwable error, String reason, Object... plist)
    {
        // The error is appended last under "e", where findThrowable will find it.
        logger.w(reason + ".ERROR", concatArrays(plist, new Object[]{"e",error}));
    }

    public static void error(YLogger logger, Throwable error, String reason, Object... plist)
    {
        logger.e(reason + ".ERROR", concatArrays(plist, new Object[]{"e",error}));
    }

    public static void beginAsync(YLogger logger, String name, Object... plist)
    {
        // The "n" pair comes first, then the caller's pairs.
        logger.d("ASYNC.BEGIN", concatArrays(new Object[]{"n",name}, plist));
    }

    public static void endAsync(YLogger logger, String name, Object... plist)
    {
        logger.d("ASYNC.END", concatArrays(new Object[]{"n",name}, plist));
    }

    public static void failAsync(YLogger logger, Throwable error, String name, Object... plist)
    {
        // The pairs are ordered n, the caller's pairs, then e.
        logger.w("ASYNC.ERROR", concatArrays(new Object[]{"n",name}, concatArrays(plist, new Object[]{"e",error})));
    }

    /**
     * If either side is null or empty, the other array itself is returned without copying.
     * Otherwise a new array holds a1 followed by a2, e.g. {"n","x"} and {"k",1} give
     * {"n","x","k",1}.
     */
    private static Object[] concatArrays(Object[] a1, Object[] a2)
    {
        if(a2==null||a2.length==0)
            return a1;

        if(a1==null||a1.length==0)
            return a2;

        Object[] plist = new Object[a1.length+a2.length];
        System.arraycopy(a1, 0, plist, 0, a1.length);
        System.arraycopy(a2, 0, plist, a1.length, a2.length);
        return plist;
    }
    //endregion

    public static void cpuFamily(YLogger log) {
        // os.arch comes from the JVM, and Arrays.toString renders the ABI list as one bracketed,
        // comma-separated string.
        log.i("CPU.FAMILY",
                "ARCH",System.getProperty("os.arch"),
                "SUPPORTED_ABIS", Arrays.toString(Build.SUPPORTED_ABIS));
    }
}
