package csdk.gluads.util.log;

import java.util.logging.Logger;

/**
 * Creates a YLogger over the java.util.logging logger named after the class.
 */
public class YLoggerFactory {
    public static YLogger getLogger(Class<?> cls) {
        return new YLogger(Logger.getLogger(cls.getName()));
    }
}
