/*
 * Passes string values to and from a separately packaged static store that is reached only through
 * reflection, so this class loads and runs even when that store is absent. Callers name entries
 * with the Key enum, and the keys map turns each constant into the string key handed to the
 * reflected get or set. When the store class or method can't be found, reads log and return null
 * and writes are dropped; other failures print a stack trace with the same result.
 */
package csdk.gluiap.kvstore;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class StringStore {

    private static final String gcsClassName = "csdk.glucentralservices.kvstore.StringStore";
    private static final String setMethodName = "set";
    private static final String getMethodName = "get";

    /**
     * Calls the private String overload directly because "*init" is not a Key; destroy does the
     * same with "*destroy".
     */
    public static void init() {
        StringStore.set("*init", "gluiap");
    }

    public static void destroy() {
        StringStore.set("*destroy", "gluiap");
    }

    private static void log(String msg) {
        Log.d("StringStore", msg);
    }

    /**
     * The class and method are looked up again on every call. invoke gets a null receiver, so the
     * target get must be static and take one String. A non-String result lands in the generic
     * catch and yields null.
     */
    private static String get(String key) {
        try {
            Class<?> gcsClass = Class.forName(gcsClassName);
            Method get = gcsClass.getMethod(getMethodName, String.class);

            return (String)get.invoke(null, key);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            StringStore.log("Can't find GCS");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    private static void set(String key, String value) {
        try {
            Class<?> gcsClass = Class.forName(gcsClassName);
            Method set = gcsClass.getMethod(setMethodName, String.class, String.class);

            set.invoke(null, key, value);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            StringStore.log("Can't find GCS");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public enum Key {
        ANALYTICS_ID,
        ANALYTICS_APP_NAME,
        ANALYTICS_ENV,
        REV_ID,
        SESSION_ID,
        USER_ID,
        RECEIPT_ENVIRONMENT,
        LOCATION_IP_ADDRESS,
        LOCALE
    }

    /**
     * Every Key constant has an entry here, so the containsKey checks in get and set fail only for
     * a null key.
     */
    private static final Map<Key, String> keys = new HashMap<Key, String>() {{
        put(Key.ANALYTICS_ID, "AnalyticsID");
        put(Key.ANALYTICS_APP_NAME, "AnalyticsAppName");
        put(Key.ANALYTICS_ENV, "AnalyticsEnvironment");
        put(Key.REV_ID, "RevID");
        put(Key.SESSION_ID, "SessionID");
        put(Key.USER_ID, "IAPUserID");
        put(Key.RECEIPT_ENVIRONMENT, "ReceiptEnvironment");
        put(Key.LOCATION_IP_ADDRESS, "LocationIPAddress");
        put(Key.LOCALE, "IAPLocale");
    }};

    public static String get(Key key) {
        if (!keys.containsKey(key)) {
            StringStore.log("Invalid Key: " + key);
            return null;
        }
        return StringStore.get(keys.get(key));
    }

    public static String getOrDefault(Key key, String def) {
        String value = StringStore.get(key);
        // An empty value counts as missing: a stored "" with def "none" returns "none".
        return value == null || value.isEmpty() ? def : value;
    }

    public static void set(Key key, String value) {
        if (!keys.containsKey(key)) {
            StringStore.log("Invalid Key: " + key);
            return;
        }
        StringStore.set(keys.get(key), value);
    }
}
