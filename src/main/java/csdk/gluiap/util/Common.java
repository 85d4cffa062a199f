/*
 * Static helpers used across the billing code: argument checks, unchecked rethrowing, null and
 * empty tests, null-tolerant map reads, and dispatch of runnables to the main thread through one
 * Handler bound to the main Looper. It also has a monotonic millisecond clock, MD5 hex hashing,
 * caller lookup from the stack, and a builder that maps each subscription to the other entries
 * listed with it. The only state is the two main-thread fields, set once when the class loads.
 */
package csdk.gluiap.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

public class Common {

    /**
     * Compared by identity with Looper.myLooper() so runOnUIThread can tell whether the caller is
     * already on the main thread.
     */
    private static final Looper mainLooper = Looper.getMainLooper();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    public static void require(boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException();
        }
    }

    public static void require(boolean condition, String message) {
        if (!condition) {
            throw message != null ? new IllegalArgumentException(message) : new IllegalArgumentException();
        }
    }

    /**
     * Never returns normally: the RuntimeException return type only lets callers write throw
     * propagate(e) so the compiler sees the path end. Errors and unchecked exceptions are rethrown
     * as they are; checked ones are wrapped.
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

    public static <T> T or(T first, T second) {
        if (first != null) {
            return first;
        }
        return second;
    }

    public static String emptyToNull(String value) {
        if (value != null && value.length() <= 0) {
            return null;
        }
        return value;
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNullOrEmpty(Object[] list) {
        return list == null || list.length == 0;
    }

    /**
     * A checked exception from the callable comes out wrapped in RuntimeException by propagate,
     * while unchecked ones pass through unchanged.
     */
    public static <T> T call(Callable<T> callable) {
        try {
            return callable.call();
        } catch (Exception ex) {
            throw propagate(ex);
        }
    }

    public static String uuid() {
        return UUID.randomUUID().toString();
    }

    public static <K, V> Map<K, V> createMap() {
        return new HashMap<K, V>();
    }

    public static <K, V> Map<K, V> shallowClone(Map<K, V> map) {
        if (map == null) {
            return null;
        }

        Map<K, V> clone = createMap();
        clone.putAll(map);
        return clone;
    }

    public static <K, V> V get(Map<K, V> map, K key, V defaultValue) {
        if (map == null || key == null) {
            return defaultValue;
        }
        V value = map.get(key);
        // A null value is ambiguous, so containsKey is consulted only then: a key mapped to null
        // returns null, and a missing key returns defaultValue. A null map or key also gives
        // defaultValue.
        if (value == null && !map.containsKey(key)) {
            return defaultValue;
        }
        return value;
    }

    public static <K, V> V get(Map<K, V> map, K key) {
        return get(map, key, null);
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static void runOnUIThread(Runnable runnable) {
        require(runnable != null, "runnable == null");
        // On the main thread the runnable runs synchronously before this method returns; from any
        // other thread it is queued and runs later.
        if (Looper.myLooper() == mainLooper) {
            runnable.run();
        } else {
            // Handler.post returns false when the main looper is exiting, in which case the
            // runnable would never run.
            if (!mainHandler.post(runnable)) {
                throw new IllegalStateException("Failed to post runnable");
            }
        }
    }

    public static void runOnUIThreadDelayed(Runnable runnable, long delayMillis) {
        require(runnable != null, "runnable == null");
        // Unlike runOnUIThread, this always queues, even when called on the main thread.
        if (!mainHandler.postDelayed(runnable, delayMillis)) {
            throw new IllegalStateException("Failed to post runnable");
        }
    }

    public static long msTimestamp() {
        // System.nanoTime is monotonic but has no fixed origin, so the result only means something
        // as a difference between two calls; 2,500,000,000 ns becomes 2500 ms.
        return System.nanoTime() / (1000 * 1000);
    }

    public static List<String> getList(Bundle bundle, String name, List<String> defaultValue) {
        // Falls back to the given list when the key is missing or not a string list.
        List<String> list = bundle.getStringArrayList(name);
        return list != null ? list : defaultValue;
    }

    public static Exception createError(String method, String message) {
        return new Exception(method + ": " + message);
    }

    /**
     * Given a list of subscription groups, this returns the map(subscription->subscriptions_from_other_groups),
     * which means every subscription in this map should be cancelled before purchasing any of its map value
     *
     * @param subsGroups list of subscription groups
     * @return map of subscriptions where each key subscribes to other subs from other groups
     */
    public static Map<String, Set<String>> buildMapOfSubscriptionGroups(List<Object> subsGroups) {
        // Each inner list is a group, and every non-empty name maps to the set of the other names
        // in its group, merged across every group that lists it. Example: [[a,b],[b,c]] gives
        // a->{b}, b->{a,c}, c->{b}.
        Map<String, Set<String>> result = new HashMap<>();
        if (subsGroups != null) {
            for (int i = 0; i < subsGroups.size(); i++) {
                List<String> subs = (List<String>) subsGroups.get(i);
                if (subs == null || subs.size() == 0) {
                    continue;
                }
                List<Set<String>> subsToRemove = new ArrayList<Set<String>>();
                for (int j = 0; j < subs.size(); j++) {
                    String sub = subs.get(j);
                    if (sub == null || sub.length() == 0) {
                        continue;
                    }
                    // The name goes into the set of every other position, including positions not
                    // reached yet, so a position's set gets earlier names now and later names as
                    // the loop continues.
                    for (int groupId = 0; groupId < subs.size(); groupId++) {
                        if (subsToRemove.size() <= groupId) {
                            subsToRemove.add(new LinkedHashSet<String>());
                        }

                        // Don't add things from the same group
                        if (groupId == j || subs.get(j).equals(subs.get(groupId))) {
                            continue;
                        }

                        subsToRemove.get(groupId).add(sub);
                    }

                    if (result.containsKey(sub)) {
                        // Since we merging body of both subscription groups into one group, then
                        // we need to sync subsToRemove list with what we added to the result, because
                        // another group can modify this new body
                        result.get(sub).addAll(subsToRemove.get(j));
                        // The set already held in result replaces this position's fresh set, so
                        // names at later positions of this group are added straight into it.
                        subsToRemove.set(j, result.get(sub));
                    } else {
                        result.put(sub, subsToRemove.get(j));
                    }
                }
            }
        }
        return result;
    }

    public static String md5(final String s) {
        try {
            // Create MD5 Hash
            if (!isNullOrEmpty(s)) {
                MessageDigest digest = java.security.MessageDigest
                        .getInstance("MD5");
                digest.update(s.getBytes("UTF-8"));
                byte messageDigest[] = digest.digest();

                // Create Hex String
                StringBuilder hexString = new StringBuilder();
                for (int i = 0; i < messageDigest.length; i++)
                    hexString.append(Integer.toHexString(0xFF & messageDigest[i] | 0x100).substring(1, 3));
                return hexString.toString();
            }
        } catch (Exception e) {
        }
        // Reached for null or empty input and for any exception from the digest or encoding, so
        // callers get an empty string rather than an error.
        return "";
    }

    public static String getCaller() {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();

        // Index 4 counts from the frame of the stack-trace call itself, so it lands a few frames
        // above this method; the result has the form Class::method, or is null on a shorter stack.
        if (stackTrace != null && stackTrace.length > 4) {
            return stackTrace[4].getClassName() + "::" + stackTrace[4].getMethodName();
        }
        return null;
    }
}
