package csdk.glucentralservices.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers shared by central services; every member is static and holds no state.
 */
public class Common {

    /**
     * Always throws and never returns: Errors and RuntimeExceptions are rethrown as they are,
     * checked exceptions are wrapped. The return type lets callers write "throw propagate(e)" so
     * the compiler sees the branch end.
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

    public static <K, V> Map<K, V> createMap() {
        return new HashMap<K, V>();
    }
}
