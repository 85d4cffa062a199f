/*
 * Converts JSON text, Android Bundles and org.json objects into plain HashMaps, ArrayLists,
 * Strings, Numbers and Booleans, and serializes Java values back to JSON text. Text parsing goes
 * through Api11, a lenient streaming JsonReader. toSimpleJavaTypes recursively rebuilds Bundles,
 * org.json values, iterables and arrays. value picks a writing strategy by runtime type, with
 * tagged fallback forms for maps with non-string keys, throwables and other objects. Api1 parses
 * with org.json instead and then converts the result with toSimpleJavaTypes.
 */
package csdk.glucustomersupport.util;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

@SuppressWarnings("unchecked")
public class JsonUtil
{
  public static Map<String, Object> parseJsonObject(String json)
    throws JSONException
  {
    return Api11.parseJsonObject(json);
  }

  public static List<Object> parseJsonList(String json)
    throws JSONException
  {
    return Api11.parseJsonArray(json);
  }

  public static Map<String, Object> toMap(Bundle b)
  {
    return (Map<String, Object>) toSimpleJavaTypes(b);
  }

  public static Map<String, Object> toMap(JSONObject jo)
  {
    return (Map<String, Object>) toSimpleJavaTypes(jo);
  }

  public static Map<String, Object> toMap(String jo)
  {
      // A null or empty string returns null instead of failing. Malformed JSON arrives as a
      // RuntimeException that wraps the JSONException.
      if (TextUtils.isEmpty(jo)) return null;
      try {
          return parseJsonObject(jo);
      } catch (JSONException e) {
          throw GluUtil.propagate(e);
      }
  }

  public static List<Object> toList(JSONArray ja)
  {
    return (List<Object>) toSimpleJavaTypes(ja);
  }

  public static List<Object> toList(String json)
  {
      if (TextUtils.isEmpty(json)) return null;
      try {
          return parseJsonList(json);
      } catch (JSONException e) {
          throw GluUtil.propagate(e);
      }
  }

  /**
   * For example, a map {"a": [1, true]} becomes the text {"a":[1,true]}. A JSONException is
   * rethrown unchecked.
   */
  public static String toJson(Object value)
  {
    JSONStringer r = new JSONStringer();
    try
    {
      value(r, value);
    }
    catch (JSONException e)
    {
      throw GluUtil.propagate(e);
    }
    return r.toString();
  }

  /**
   * A null value leaves out both key and value, unlike value(), which writes JSON null.
   */
  public static void optKeyValue(JSONStringer writer, String key, Object value)
    throws JSONException
  {
    if (value == null) {
      return;
    }
    writer.key(key);
    value(writer, value);
  }

  /**
   * The order of checks matters. ISerializableJsonObject comes first, so an object that is also a
   * Map or Iterable writes itself. Map comes before Iterable. Strings fall under CharSequence.
   * Anything that no earlier check matches ends up as a {"str": ...} wrapper.
   */
  public static void value(JSONStringer writer, Object value) throws JSONException
  {
    if (value == null) {
      writer.value(value);
    } else if ((value instanceof ISerializableJsonObject)) {
      writer.object();
      ((ISerializableJsonObject)value).write(writer);
      writer.endObject();
    } else if (((value instanceof Number)) || ((value instanceof Boolean)) || ((value instanceof CharSequence)) || ((value instanceof Character))) {
      writer.value(value);
    } else if ((value instanceof Map)) {
      serializeMap(writer, (Map)value);
    } else if ((value instanceof Iterable)) {
      serializeIterable(writer, (Iterable)value);
    } else if (value.getClass().isArray()) {
      serializeArray(writer, value);
    } else if ((value instanceof Throwable)) {
      serializeThrowable(writer, (Throwable)value);
    } else {
      serializeDefaultObject(writer, value);
    }
  }

    private static void serializeMap(JSONStringer writer, Map<?, ?> map)
    throws JSONException
  {
    // A single key that is not a CharSequence, such as Integer 1, switches the whole map to the
    // flatmap form.
    boolean stringKeysOnly = true;
    for (Object key : map.keySet()) {
      if (!(key instanceof CharSequence))
      {
        stringKeysOnly = false;
        break;
      }
    }
    if (stringKeysOnly) {
        writer.object();
        for (Map.Entry<?,?> item : map.entrySet())
        {
            // Keys are turned into text with toString, so a StringBuilder key is written as a
            // plain string key.
            writer.key(item.getKey().toString());
            value(writer, item.getValue());
        }
      writer.endObject();

    } else {
      serializeMapWithNonStringKeys(writer, map);
    }
  }

  /**
   * For example, {1:"x", 2:"y"} becomes {"cls":"flatmap","v":[[1,"x"],[2,"y"]]}. Each entry is a
   * two-element array of key and value, so keys keep their JSON type.
   */
  private static void serializeMapWithNonStringKeys(JSONStringer writer, Map<?, ?> map) throws JSONException {
    writer.object();
    optKeyValue(writer, "cls", "flatmap");
    writer.key("v").array();
    for (Map.Entry<?,?> item : map.entrySet())
    {
      writer.array();
      value(writer, item.getKey());
      value(writer, item.getValue());
        writer.endArray();
    }
      writer.endArray();
    writer.endObject();
  }

  private static void serializeIterable(JSONStringer writer, Iterable<?> iterable) throws JSONException {
    writer.array();
    for (Object item : iterable)
    {
      value(writer, item);
    }
    writer.endArray();
  }

  private static void serializeArray(JSONStringer writer, Object array) throws JSONException {
    int length = Array.getLength(array);
    writer.array();
    for (int i = 0; i < length; i++) {
      value(writer, Array.get(array, i));
    }
    writer.endArray();
  }

  private static void serializeThrowable(JSONStringer writer, Throwable throwable) throws JSONException {
    writer.object();
    // Only the simple class name and the message are written. The stack trace and cause are not
    // written, and a null message leaves out "m". For example, new IllegalStateException("boom")
    // gives {"cls":"IllegalStateException","m":"boom"}.
    optKeyValue(writer, "cls", throwable.getClass().getSimpleName());
    optKeyValue(writer, "m", throwable.getMessage());
    writer.endObject();
  }

  private static void serializeDefaultObject(JSONStringer writer, Object obj) throws JSONException {
    writer.object();
    // Any other type is reduced to its toString text, so its fields are not serialized.
    optKeyValue(writer, "str", obj.toString());
    writer.endObject();
  }

  /**
   * Null is passed through. Strings, Numbers and Booleans are returned unchanged, and other
   * CharSequences and Characters become Strings. Iterables, arrays, Bundles, JSONArrays and
   * JSONObjects are rebuilt recursively as ArrayLists and HashMaps. JSONObject.NULL becomes null.
   * Any other type, for example a Date, throws IllegalArgumentException.
   */
  private static Object toSimpleJavaTypes(Object src)
  {
    Object r = src;
    if (r != null)
    {
      if (((r instanceof String)) || ((r instanceof Number)) || ((r instanceof Boolean)))
      {
        return r;
      }
      if (((r instanceof CharSequence)) || ((r instanceof Character)))
      {
        return r.toString();
      }
      if ((r instanceof Iterable))
      {
        ArrayList r_ = new ArrayList();
        for (Object t : (Iterable)r)
        {
            r_.add(toSimpleJavaTypes(t));
        }
        return r_;
      }
      if (!r.getClass().isArray()) {
          if ((r instanceof Bundle)) {
              Map<String, Object> map_ = GluUtil.createMap();
              Bundle bundle_ = (Bundle) r;
              for (String key_ : bundle_.keySet()) {
                  // Nested Bundles and lists inside the Bundle are converted by the same
                  // recursion.
                  map_.put(key_, toSimpleJavaTypes(bundle_.get(key_)));
              }
              return map_;
          }
          if ((r instanceof JSONArray)) {
              List list_ = new ArrayList();
              JSONArray arr_ = (JSONArray) r;
              for (int i_ = 0; i_ < arr_.length(); i_++) {
                  // opt returns JSONObject.NULL for a JSON null entry, and the recursive call
                  // turns that into Java null.
                  list_.add(toSimpleJavaTypes(arr_.opt(i_)));
              }
              return list_;
          }
          if ((r instanceof JSONObject)) {
              Map map_ = GluUtil.createMap();
              JSONObject obj_ = (JSONObject) r;
              for (Iterator<String> i_ = obj_.keys(); i_.hasNext(); ) {
                  String key_ = i_.next();
                  map_.put(key_, toSimpleJavaTypes(obj_.opt(key_)));
              }
              return map_;
          }
          // JSONObject.NULL is not an instance of JSONObject, so it falls through the type checks
          // above to this comparison.
          if (r == JSONObject.NULL) return null;
          else throw new IllegalArgumentException(String.format("Unsupported type %s", r.getClass()));
      }
      // Arrays are read through reflection, so primitive arrays also work: int[]{1,2} becomes a
      // list of Integer 1 and 2.
      List r_ = new ArrayList();
      for (int iLen = Array.getLength(r), iIndex = 0; iIndex < iLen; iIndex++)
      {
        r_.add(toSimpleJavaTypes(Array.get(r, iIndex)));
      }
      return r_;
    }
    return r;
  }

  public static class Api11
  {
    /**
     * In lenient mode the reader also accepts input such as unquoted names and single-quoted
     * strings. Only the first object is read, so text after its closing brace is not examined. The
     * reader is closed in finally whether parsing succeeds or fails.
     */
    public static Map<String, Object> parseJsonObject(String json) throws JSONException {
      JsonReader reader_ = null;

      try
      {
        reader_ = new JsonReader(new StringReader(json));
        reader_.setLenient(true);
        return parseJsonObject(reader_);
      }
      catch (IOException e) {
        throw GluUtil.propagate(e);
      } finally {
        if (reader_ != null)
          try {
            reader_.close();
          } catch (IOException e) {
            throw GluUtil.propagate(e);
          }
      }
    }

    public static List<Object> parseJsonArray(String json)
      throws JSONException
    {
      try {
        JsonReader reader = new JsonReader(new StringReader(json));
        reader.setLenient(true);
        return parseJsonArray(reader);
      } catch (IOException e) {
        throw GluUtil.propagate(e);
      }
    }

    public static Object parseJsonValue(JsonReader reader)
            throws JSONException, IOException {
      // Maps the next token to a Java value: objects become HashMaps, arrays become ArrayLists,
      // JSON null becomes Java null, and numbers become Long or Double.
      JsonToken jsonToken = reader.peek();
      if (jsonToken == JsonToken.BEGIN_OBJECT)
        return parseJsonObject(reader);
      if (jsonToken == JsonToken.BEGIN_ARRAY)
        return parseJsonArray(reader);
      if (jsonToken == JsonToken.BOOLEAN)
        return Boolean.valueOf(reader.nextBoolean());
      if (jsonToken == JsonToken.NULL) {
        reader.nextNull();
        return null;
      }
      if (jsonToken == JsonToken.NUMBER) {
        // Numbers are read as text so that integers keep an integer type: "42" gives Long 42,
        // while "4.2" or "1e3" gives a Double. An integer outside the long range makes
        // Long.parseLong throw NumberFormatException.
        String str = reader.nextString();
        if ((str.contains(".")) || (str.contains("e")) || (str.contains("E"))) {
          return Double.valueOf(Double.parseDouble(str));
        }
        return Long.valueOf(Long.parseLong(str));
      }

      if (jsonToken == JsonToken.STRING)
        return reader.nextString();

      throw new JSONException("Unexpected token " + jsonToken);
    }

    public static Map<String, Object> parseJsonObject(JsonReader reader)
      throws JSONException, IOException
    {
      Map<String, Object> result = GluUtil.createMap();
      reader.beginObject();
      while (true) {
        JsonToken token = reader.peek();

        if (token == JsonToken.END_OBJECT) {
          break;
        }
        if (token == JsonToken.NAME)
        {
          String key = reader.nextName();
          Object value = parseJsonValue(reader);
          // With duplicate keys, put keeps the value of the last occurrence.
          result.put(key, value);
        }
        else
        {
          throw new JSONException("Expected } or name but found " + token);
        }
      }

      reader.endObject();
      return result;
    }

    public static List<Object> parseJsonArray(JsonReader reader)
      throws JSONException, IOException
    {
      List result = new ArrayList();
      reader.beginArray();
      // The loop stops only at END_ARRAY. For truncated input, peek throws an IOException, which
      // the String overload rethrows unchecked.
      while (reader.peek() != JsonToken.END_ARRAY) {
        result.add(parseJsonValue(reader));
      }
      reader.endArray();
      return result;
    }
  }

  public static class Api1
  {
    public static Map<String, Object> parseJsonObject(String json)
      throws JSONException
    {
      // Uses org.json's own parser, then toSimpleJavaTypes turns JSONObject.NULL values into null
      // and nested org.json values into maps and lists.
      return JsonUtil.toMap(new JSONObject(json));
    }

    public static List<Object> parseJsonArray(String json)
            throws JSONException {
        return (List<Object>) JsonUtil.toSimpleJavaTypes(new JSONArray(json));
    }
  }
}
