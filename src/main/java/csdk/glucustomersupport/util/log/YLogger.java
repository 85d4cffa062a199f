/*
 * Wraps a java.util.logging Logger. The message is JSON text with a fixed prefix: an array
 * holding the event name followed by one object built from the parameters. Parameters alternate
 * key and value. When the list has odd length and ends with an Object[], that array is read as
 * more pairs merged into the same object. A Throwable given under key "e" is also passed on as
 * the record's thrown value.
 */
package csdk.glucustomersupport.util.log;

import android.text.TextUtils;

import csdk.glucustomersupport.util.GluUtil;
import csdk.glucustomersupport.util.JsonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONStringer;

public class YLogger
{
    private final Logger log;

    public YLogger(Logger log)
    {
        this.log = log;
    }

    public void i(String name, Object... plist)
    {
        if (log.isLoggable(Level.INFO)) log.log(Level.INFO, format(name, plist), findThrowable(plist));
    }

    public static String format(String name, Object... plist)
    {
        try {
            JSONStringer s = new JSONStringer().array().value(name);
            appendPlistToJson(s.object(), plist);
            Object[] plistTail = plistTail(plist);
            if (plistTail != null)
                appendPlistToJson(s, plistTail);
            s.endObject().endArray();
            return "#evu" + s.toString();
        }
        catch (JSONException e) {
            throw GluUtil.propagate(e);
        }
    }

    public static Throwable findThrowable(Object... plist)
    {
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
        if(maxIndex < len && plist[maxIndex] instanceof Object[])
            return (Object[]) plist[maxIndex];

        return null;
    }

    private static void appendPlistToJson(JSONStringer s, Object[] plist) throws JSONException
    {
        int len = plist.length;
        int maxIndex = len - len%2;
        for(int i = 0; i < maxIndex; i += 2)
            if(plist[i] instanceof String)
                JsonUtil.optKeyValue(s, (String)plist[i], plist[i+1]);
    }
}
