/*
 * Wraps a java.util.logging Logger with short level methods: trace maps to FINEST, debug to FINE,
 * info to INFO, warn to WARNING and error to SEVERE. Each method checks whether its level is
 * loggable before building any text. The message is JSON text with a fixed prefix: an array
 * holding the event name followed by one object built from the parameters. Parameters alternate
 * key and value. When the list has odd length and ends with an Object[], that array is read as
 * more pairs merged into the same object. A Throwable given under key "e" is also passed to the
 * Logger as the record's thrown value.
 */
package csdk.gluads.util.log;

import android.text.TextUtils;

import csdk.gluads.util.Common;
import csdk.gluads.util.JsonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONStringer;

public class YLogger
{
    /**
     * Its configured level decides which of the methods below produce output.
     */
    private final Logger log;

    //region LifeCycle
    public YLogger(Logger log)
    {
        this.log = log;
    }
    //endregion

    //region Public Method
    public void t(String name, Object... plist)
    {
        if(isTraceEnabled()) log.log(Level.FINEST, format(name, plist), findThrowable(plist));
    }

    public void d(String name, Object... plist)
    {
        if (isDebugEnabled()) log.log(Level.FINE, format(name, plist), findThrowable(plist));
    }

    public void i(String name, Object... plist)
    {
        if(isInfoEnabled()) log.log(Level.INFO, format(name, plist), findThrowable(plist));
    }

    public void w(String name, Object... plist)
    {
        if (isWarnEnabled()) log.log(Level.WARNING, format(name, plist), findThrowable(plist));
    }

    public void e(String name, Object... plist)
    {
        if(isErrorEnabled()) log.log(Level.SEVERE, format(name, plist), findThrowable(plist));
    }

    public boolean isTraceEnabled()
    {
        return log.isLoggable(Level.FINEST);
    }

    public boolean isDebugEnabled()
    {
        return log.isLoggable(Level.FINE);
    }

    public boolean isInfoEnabled()
    {
        return log.isLoggable(Level.INFO);
    }

    public boolean isWarnEnabled()
    {
        return log.isLoggable(Level.WARNING);
    }

    public boolean isErrorEnabled()
    {
        return log.isLoggable(Level.SEVERE);
    }
    //endregion

    //region Helper
    private static String format(String name, Object... plist)
    {
        try {
            // Opens the array, writes the name, then opens the object that both the main pairs and
            // the tail pairs are written into.
            JSONStringer s = new JSONStringer().array().value(name);
            appendPlistToJson(s.object(), plist);
            Object[] plistTail = plistTail(plist);
            if (plistTail != null)
                appendPlistToJson(s, plistTail);
            s.endObject().endArray();
            return "#evu" + s.toString();
        }
        catch (JSONException e) {
            // JSONException is checked, so it is passed to Common.propagate and whatever that
            // returns is thrown.
            throw Common.propagate(e);
        }
    }

    private static Throwable findThrowable(Object... plist)
    {
        // Main pairs are searched before the tail, and the first "e" key whose value is a
        // Throwable wins.
        Throwable e = findThrowableNoTail(plist);
        if(e != null)
            return e;

        Object[] plistTail = plistTail(plist);
        if(plistTail != null)
            return findThrowableNoTail(plistTail);

        return null;
    }

    private static Throwable findThrowableNoTail(Object... plist)
    {
        int len = plist.length;
        // Rounds the length down to even, e.g. length 5 gives 4, so pairs (0,1) and (2,3) are read
        // and index 4 is left for the tail.
        int maxIndex = len - len%2;
        for(int i = 0; i < maxIndex; i += 2)
            if(plist[i] instanceof String && TextUtils.equals((String)plist[i],"e"))
                if(plist[i+1] instanceof Throwable)
                    return (Throwable)plist[i+1];

        return null;
    }

    private static Object[] plistTail(Object[] plist)
    {
        int len = plist.length;
        int maxIndex = len - len%2;
        // Example: ("k", 1, new Object[]{"m", 2}) has length 3, so maxIndex is 2 and the array at
        // index 2 is the tail.
        if(maxIndex < len && plist[maxIndex] instanceof Object[])
            return (Object[]) plist[maxIndex];

        return null;
    }

    private static void appendPlistToJson(JSONStringer s, Object[] plist) throws JSONException
    {
        int len = plist.length;
        int maxIndex = len - len%2;
        // Pairs whose key is not a String are skipped rather than failing.
        for(int i = 0; i < maxIndex; i += 2)
            if(plist[i] instanceof String)
                JsonUtil.optKeyValue(s, (String)plist[i], plist[i+1]);
    }
    //endregion
}
