/*
 * Static helpers that log method-entry traces on a YLogger with fixed event names and keys.
 */
package csdk.gluapptracking.util.log;

/**
 * Pre-configured extension methods for logger
 */
public class YLoggers
{
    /**
     * Stack-trace index of the code that called method.
     */
    private static final int CALLER_INDEX = 1;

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
}
