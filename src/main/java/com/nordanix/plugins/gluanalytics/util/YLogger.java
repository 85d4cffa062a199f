package com.nordanix.plugins.gluanalytics.util;

import android.text.TextUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * A wrapper facility on top of {@link java.util.logging.Logger}.
 * <p>
 * All messages logged via YLogger are marked by well-known prefix, formatted
 * with JSON and encoded into logged message. Any outer code, that wishes to
 * capture these message, should watch for prefix '#evu', and unformat JSON.
 */
public class YLogger {
    private final Logger mLog;

    private YLogger(Logger log) {
        mLog = log;
    }

    /**
     * Returns {@link YLogger} instance for a logger with a given {@code name}.
     */
    public static YLogger create(String name) {
        return new YLogger(java.util.logging.Logger.getLogger(name));
    }

    /**
     * Returns {@link YLogger} instance for a logger with name equivalent to
     * specified class name.
     */
    public static YLogger create(Class<?> cls) {
        return create(cls.getName());
    }

    /**
     * Logs a message with with {@link java.util.logging.Level#FINEST}.
     */
    public void v(String format, Object... data) {
        doLog(Level.FINEST, format, data);
    }

    /**
     * Logs a message with {@link java.util.logging.Level#INFO}.
     */
    public void i(String format, Object... data) {
        doLog(Level.INFO, format, data);
    }

    /**
     * Logs a message with {@link java.util.logging.Level#SEVERE}.
     */
    public void e(String format, Object... data) {
        doLog(Level.SEVERE, format, data);
    }

    /**
     * Returns true if level {@link java.util.logging.Level#FINEST} is loggable.
     */
    public boolean canV() {
        return mLog.isLoggable(Level.FINEST);
    }

    /**
     * Formats message as "#evu[message, { args }]", with the property list
     * tail merged into the same object.
     */
    private static String format(String message, Object... data) {
        try {
            JSONStringer json = new JSONStringer();
            // The output shape is a two-element array of the message and one object holding all
            // the pairs: #evu["msg",{"k":"v"}].
            json.array().value(message).object();

            appendPlistToJson(json, data);
            // An odd trailing Object[] holds extra pairs, which are merged into the same object; a
            // duplicate key there makes JSONStringer throw.
            Object[] plistTail = plistTail(data);
            if (null != plistTail) {
                appendPlistToJson(json, plistTail);
            }

            json.endObject().endArray();
            return "#evu" + json.toString();
        } catch (JSONException e) {
            throw Common.propagate(e);
        }
    }

    /**
     * Finds first throwable in property list.
     */
    private static Throwable findThrowable(Object... data) {
        Throwable result = findThrowableNoTail(data);
        if (null != result) {
            return result;
        }
        Object[] plistTail = plistTail(data);
        if (null != plistTail) {
            return findThrowableNoTail(plistTail);
        }
        return null;
    }

    /**
     * Finds first throwable in an array.
     */
    private static Throwable findThrowableNoTail(Object... data) {
        // An odd trailing element is not a key, so only whole pairs are scanned; with a length of
        // 5, indices 0 and 2 are checked.
        int keys = data.length - (data.length % 2);
        for (int i = 0; i < keys; i += 2) {
            // A key position holding something other than a String is skipped, as the formatter
            // does.
            if (data[i] instanceof String && TextUtils.equals((String)data[i], "e")) {
                Object object = data[i + 1];
                if (object instanceof Throwable) {
                    return (Throwable)object;
                }
            }
        }
        return null;
    }

    /**
     * Finds property list tail - last array element that looks like
     * {@code Object[]}.
     */
    private static Object[] plistTail(Object... data) {
        // A tail exists only when the length is odd and the last element is an Object[]; with a
        // length of 3, data[2] is checked.
        int length1 = data.length, length2 = length1 - (length1 % 2);

        if (length2 < length1) {
            Object object = data[length2];
            if (object instanceof Object[]) {
                return (Object[])object;
            }
        }

        return null;
    }

    /**
     * Appends property list items to JSON object.
     */
    private static void appendPlistToJson(JSONStringer json, Object[] plist)
    throws JSONException {
        int items = plist.length;
        int keys = items - (items % 2);
        for (int i = 0; i < keys; i += 2) {
            Object k = plist[i];
            Object v = plist[i + 1];
            // Pairs whose key is not a String, or whose value is null, are dropped without notice.
            if (k instanceof String && null != v) {
                json.key((String)k).value(v);
            }
        }
    }

    /**
     * Performs logging.
     */
    private void doLog(Level level, String format, Object[] data) {
        // Formatting is skipped when the level is disabled, so arguments cost only their varargs
        // array.
        if (mLog.isLoggable(level)) {
            String message = format(format, data);
            // The first value under the key "e" that is a Throwable is attached to the record, and
            // the tail is checked only when none is found.
            Throwable throwable = findThrowable(data);
            mLog.log(level, message, throwable);
        }
    }
}
