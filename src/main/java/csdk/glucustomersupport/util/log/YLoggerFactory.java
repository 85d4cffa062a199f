/*
 * Wraps the java.util.logging Logger named after a class in a YLogger.
 */
package csdk.glucustomersupport.util.log;

import java.util.logging.Logger;

public class YLoggerFactory
{
    public static YLogger getLogger(Class<?> cls)
    {
        return new YLogger(Logger.getLogger(cls.getName()));
    }
}
