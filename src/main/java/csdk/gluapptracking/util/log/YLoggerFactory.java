package csdk.gluapptracking.util.log;

import java.util.logging.Logger;

/**
 * Creates a YLogger over the java.util.logging Logger of the given name; a class gives its full
 * name.
 */
public class YLoggerFactory
{
    public static YLogger getLogger(Class<?> klass)
    {
        return getLogger(klass.getName());
    }

    public static YLogger getLogger(String name)
    {
        return new YLogger(Logger.getLogger(name));
    }
}
