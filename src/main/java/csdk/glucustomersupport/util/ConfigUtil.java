/*
 * Reads typed values out of a tree of nested maps, addressed by dot-separated paths such as
 * "a.b.c". Each typed getter asks getObject for the raw value. It returns the caller's default
 * when the path finds nothing, converts what it does find, or throws IllegalArgumentException for
 * a type it cannot convert. The overloads without a default pass false, 0, or null.
 */
package csdk.glucustomersupport.util;

import android.text.TextUtils;

import java.util.List;
import java.util.Map;

public class ConfigUtil {

  public static boolean getBoolean(Object json, String path)
  {
      return getBoolean(json, path, false);
  }

  public static boolean getBoolean(Object json, String path, boolean defaultValue)
  {
      Object v = getObject(json, path, null);
      if (v == null) return defaultValue;
      // A Boolean is returned as is. A String is accepted only as exact lowercase "true" or
      // "false", so "TRUE" or "yes" throws.
      if (v instanceof Boolean) return (Boolean) v;
      if (v instanceof String)
      {
          String s = (String)v;
          if ( TextUtils.equals(s, "true")) return true;
          if ( TextUtils.equals(s, "false")) return false;
          throw new IllegalArgumentException("Can't convert string to boolean value: "+ s + ".");
      }
      throw new IllegalArgumentException("Unsupported type for boolean value: " + v.getClass());
  }

    public static long getLong(Object json, String path)
    {
        return getLong(json, path, 0);
    }

    public static long getLong(Object json, String path, long defaultValue)
    {
        Object v = getObject(json, path, null);
        if (v == null) return defaultValue;
        // A fractional number is truncated by longValue, so Double 1.9 gives 1. A String goes
        // through Long.parseLong, which throws NumberFormatException for "1.5" or "abc".
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof String) return Long.parseLong( (String) v);
        throw new IllegalArgumentException("Unsupported type for long value: " + v.getClass());
    }

    public static double getDouble(Object json, String path)
    {
        return getDouble(json, path, 0d);
    }

    public static double getDouble(Object json, String path, double defaultValue)
    {
        Object v = getObject(json, path, null);
        if (v == null) return defaultValue;
        if (v instanceof Number) return ((Number) v).doubleValue();
        // Double.parseDouble accepts "2", "2.5" and "1e3", and throws NumberFormatException for
        // text that is not a number.
        if (v instanceof String) return Double.parseDouble((String) v);
        throw new IllegalArgumentException("Unsupported type for double value: " + v.getClass());
    }

    public static String getString(Object json, String path)
    {
        return getString(json, path, null);
    }

    public static String getString(Object json, String path, String defaultValue)
    {
        Object v = getObject(json, path, null);
        if (v == null) return defaultValue;
        if (v instanceof String) return (String) v;
        // Numbers and booleans are turned into text with toString, so Long 5 gives "5", Double 5.0
        // gives "5.0" and Boolean true gives "true".
        if ( (v instanceof Number) || (v instanceof Boolean) ) return v.toString();
        throw new IllegalArgumentException("Unsupported type for string value: " + v.getClass());
    }

    public static Map<String,Object> getMap(Object json, String path)
    {
        return getMap(json, path, null);
    }

    public static Map<String,Object> getMap(Object json, String path, Map<String,Object> defaultValue)
    {
        Object v = getObject(json, path, null);
        if (v == null) return defaultValue;
        // The map found in the tree is returned itself, not a copy, so changes to it change the
        // tree.
        if (v instanceof Map) return (Map<String,Object>) v;
        throw new IllegalArgumentException("Unsupported type for map value: " + v.getClass());
    }

    public static List<Object> getList(Object json, String path)
    {
        return getList(json, path, null);
    }

    public static List<Object> getList(Object json, String path, List<Object> defaultValue)
    {
        Object v = getObject(json, path, null);
        if (v == null) return defaultValue;
        if (v instanceof List) return (List<Object>) v;
        throw new IllegalArgumentException("Unsupported type for list value: " + v.getClass());
    }

    public static Object getObject(Object json, String path)
    {
        return getObject(json, path, null);
    }

    /**
     * Walks one key per path segment. For "a.b" on {a:{b:1}} the result is 1. If any level is
     * missing or holds null, the result is defaultValue. If a level that still has segments left
     * is not a Map, for example "a.b" on {a:5}, the cast below throws ClassCastException.
     */
    public static Object getObject(Object jsonRoot, String path, Object defaultValue)
    {
        if (jsonRoot != null)
        {
            for (String jsonKey : splitPath(path))
            {
                // This check runs before each lookup, so a null reached partway down the path ends
                // the walk with the default instead of a cast failure.
                if (jsonRoot == null)
                {
                    return defaultValue;
                }
                Map<String,Object> map = (Map<String,Object>) jsonRoot;
                jsonRoot = map.get(jsonKey);
            }
            return jsonRoot != null ? jsonRoot : defaultValue;
        }

        return defaultValue;
    }

    private static String[] splitPath(String path)
    {
        // split takes a regular expression, so the dot must be escaped; an unescaped "." would
        // match every character. An empty path gives a single empty key.
        return path.split("\\.");
    }
}
