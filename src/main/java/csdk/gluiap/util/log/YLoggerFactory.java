package csdk.gluiap.util.log;

import java.util.logging.Logger;

/**
 * Creates a {@link YLogger} on the java.util.logging Logger named after the class.
 */
public class YLoggerFactory {
    public static YLogger getLogger(Class<?> cls) {
        return new YLogger(Logger.getLogger(cls.getName()));
    }
}
