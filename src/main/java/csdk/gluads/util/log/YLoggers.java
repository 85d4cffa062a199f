package csdk.gluads.util.log;

/**
 * Pre-configured extension methods for logger
 */
public class YLoggers
{
    public static void sdkConfiguration(YLogger log, String name, Object... plist)
    {
        // Passing plist straight through makes its pairs the top-level pairs of the event.
        log.i("CONFIG.SDK." + name, plist);
    }
}
