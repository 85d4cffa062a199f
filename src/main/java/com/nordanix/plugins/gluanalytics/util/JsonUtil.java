package com.nordanix.plugins.gluanalytics.util;

import android.os.Bundle;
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

public class JsonUtil {
    /**
     * Parser based on JsonReader, set to lenient so it accepts non-strict input such as unquoted
     * names or single quotes.
     */
    public static class Api11 {
        public static Map<String, Object> parseJsonObject(String jsonString) throws JSONException {
            try {
                JsonReader reader = new JsonReader(new StringReader(jsonString));
                reader.setLenient(true);
                try {
                    return parseJsonObject(reader);
                } finally {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        // The close failure is rethrown through Common.propagate so the method
                        // declares only JSONException.
                        throw Common.propagate(e);
                    }
                }
            } catch (IOException e) {
                throw Common.propagate(e);
            }
        }

        public static Object parseJsonValue(JsonReader json) throws JSONException, IOException {
            JsonToken token = json.peek();
            if (token == JsonToken.BEGIN_OBJECT) {
                return parseJsonObject(json);
            } else if (token == JsonToken.BEGIN_ARRAY) {
                return parseJsonArray(json);
            } else if (token == JsonToken.BOOLEAN) {
                return json.nextBoolean();
            } else if (token == JsonToken.NULL) {
                json.nextNull();
                return null;
            } else if (token == JsonToken.NUMBER) {
                // The number is read as text so integers keep full long precision; "12" becomes
                // Long 12, and "1.5" or "1e3" becomes Double.
                String s = json.nextString();
                if (s.contains(".") || s.contains("e") || s.contains("E")) {
                    return Double.parseDouble(s);
                } else {
                    // An integer beyond the long range throws NumberFormatException here, because
                    // there is no fallback to double.
                    return Long.parseLong(s);
                }
            } else if (token == JsonToken.STRING) {
                return json.nextString();
            } else {
                // END_DOCUMENT or a stray END_* token reaches this branch.
                throw new JSONException("Unexpected token " + token);
            }
        }

        public static Map<String, Object> parseJsonObject(JsonReader json) throws JSONException, IOException {
            Map<String, Object> map = CollectionUtil.createMap();
            json.beginObject();
            while (true) {
                JsonToken token = json.peek();
                if (token == JsonToken.END_OBJECT) {
                    json.endObject();
                    return map;
                } else if (token == JsonToken.NAME) {
                    String name = json.nextName();
                    // A repeated name keeps the last value, because put overwrites the earlier
                    // one.
                    map.put(name, parseJsonValue(json));
                } else {
                    throw new JSONException("Expected } or name but found " + token);
                }
            }
        }

        public static List<Object> parseJsonArray(JsonReader json) throws JSONException, IOException {
            List<Object> list = new ArrayList<Object>();
            json.beginArray();
            while (json.peek() != JsonToken.END_ARRAY) {
                list.add(parseJsonValue(json));
            }
            json.endArray();
            return list;
        }
    }

    /**
     * Parser based on org.json; parseJsonObject below always uses Api11, so this one is called
     * only directly.
     */
    public static class Api1 {
        public static Map<String, Object> parseJsonObject(String jsonString) throws JSONException {
            return toMap(new JSONObject(jsonString));
        }
    }

    /**
     * Converts Bundle to a Map recursively.
     */
    public static Map<String, Object> toMap(Bundle bundle) {
        // The unchecked cast holds because toSimpleJavaTypes always turns a Bundle into a map; a
        // null bundle gives null.
        return (Map<String, Object>)toSimpleJavaTypes(bundle);
    }

    public static Map<String, Object> toMap(JSONObject json) {
        return (Map<String, Object>)toSimpleJavaTypes(json);
    }

    public static Map<String, Object> parseJsonObject(String json) throws JSONException {
        return Api11.parseJsonObject(json);
    }

    /**
     * Serializes <code>object</code> as JSON string.
     */
    public static String toJson(Object object) {
        JSONStringer json = new JSONStringer();
        try {
            value(json, object);
        } catch (JSONException e) {
            throw Common.propagate(e);
        }
        return json.toString();
    }

    /**
     * Appends key-value pair to JSON builder. Value may be of any Java type
     * supported by {@link #value(JSONStringer, Object)}. Append is no-op if
     * value is null.
     */
    public static void optKeyValue(JSONStringer outJson, String key, Object value)
    throws JSONException {
        if (value != null) {
            outJson.key(key);
            value(outJson, value);
        }
    }

    /**
     * Appends typed JSON value to JSON string builder.
     * <p>
     * Criteria for choosing serialization type are
     * <ul>
     * <li>If object is null - appends "null".
     * <li>If object is ISerializableJsonObject - appends object itself.
     * <li>If object implements Map interface, appends JSON object with keys in
     * propper order (currently unsorted)
     * <li>If object implements Iterable interface, appends JSON array with
     * elements in the same order as returned by Iterator.
     * <li>If object is an array, appends JSON array with elements in the same
     * order as primitive array iterators.
     * <li>If object is unsupported type, appends JSON object with its
     * toString() value.
     */
    public static void value(JSONStringer json, Object object) throws JSONException {
        if (object == null) {
            // JSONStringer writes a null value as the JSON literal null.
            json.value(object);
        } else if (object instanceof ISerializableJsonObject) {
            // The object braces are written here, so write() must emit only key-value pairs and
            // must not open or close the object itself.
            json.object();
            ((ISerializableJsonObject)object).write(json);
            json.endObject();
        } else if (object instanceof Number || object instanceof Boolean) {
            json.value(object);
        } else if (object instanceof CharSequence || object instanceof Character) {
            json.value(object);
        } else if (object instanceof Map) {
            serializeMap(json, (Map<?, ?>)object);
        } else if (object instanceof Iterable) {
            serializeIterable(json, (Iterable<?>)object);
        } else if (object.getClass().isArray()) {
            serializeArray(json, object);
        } else if (object instanceof Throwable) {
            serializeThrowable(json, (Throwable)object);
        } else {
            serializeDefaultObject(json, object);
        }
    }

    /**
     * Tries to serialize map as JSON object, if keys aren't strings then falls
     * back to {@link #serializeMapWithNonStringKeys}.
     */
    private static void serializeMap(JSONStringer json, Map<?, ?> object)
    throws JSONException {
        // A single key that is not a CharSequence sends the whole map to the flatmap form, so the
        // output never mixes the two forms.
        for (Object key : object.keySet()) {
            if (!(key instanceof CharSequence)) {
                // Fallback to FlatMap.
                serializeMapWithNonStringKeys(json, object);
                return;
            }
        }

        json.object();
        for (Map.Entry<?, ?> entry : object.entrySet()) {
            json.key(entry.getKey().toString());
            value(json, entry.getValue());
        }
        json.endObject();
    }

    /**
     * Appends a special JSON object {"cls" : "flatmap", "v" : [ [ key, value
     * ], [ key, value ], ... } ] }.
     */
    private static void serializeMapWithNonStringKeys(JSONStringer json,
            Map<?, ?> object) throws JSONException {
        json.object();
        // The output looks like this: {"cls":"flatmap","v":[[1,"a"],[2,"b"]]} for the map {1=a,
        // 2=b}.
        optKeyValue(json, "cls", "flatmap");
        json.key("v");
        json.array();
        for (Map.Entry<?, ?> entry : object.entrySet()) {
            json.array();
            value(json, entry.getKey());
            value(json, entry.getValue());
            json.endArray();
        }
        json.endArray();
        json.endObject();
    }

    /**
     * Serializes each object as JSON array with values iterated by
     * {@link Iterable} instance.
     */
    private static void serializeIterable(JSONStringer json, Iterable<?> object)
    throws JSONException {
        json.array();
        for (Object v : object) {
            value(json, v);
        }
        json.endArray();
    }

    /**
     * Serializes array as JSON array with values of array.
     */
    private static void serializeArray(JSONStringer json, Object object)
    throws JSONException {
        // Array reflection handles both primitive and object arrays; for example, an int[]{1,2} is
        // boxed to [1,2].
        int length = Array.getLength(object);
        json.array();
        for (int i = 0; i < length; ++i) {
            value(json, Array.get(object, i));
        }
        json.endArray();
    }

    /**
     * Serializes throwable as JSON object with class name and message, note: no
     * stack trace is serialzed.
     */
    private static void serializeThrowable(JSONStringer json, Throwable object)
    throws JSONException {
        json.object();
        // A null message leaves out the "m" key, because optKeyValue skips null values.
        optKeyValue(json, "cls", object.getClass().getSimpleName());
        optKeyValue(json, "m", object.getMessage());
        json.endObject();
    }

    /**
     * Serializes object as JSON using toString() value.
     */
    private static void serializeDefaultObject(JSONStringer json, Object object)
    throws JSONException {
        json.object();
        optKeyValue(json, "str", object.toString());
        json.endObject();
    }

    /**
     * Converts object graph of Bundles, JSONObjects, JSONArrays, iterables and
     * arrays recursively to simple java types (primitives, strings, lists,
     * maps).
     */
    private static Object toSimpleJavaTypes(Object in) {
        // Values that are already simple come back unchanged, and null passes through as null.
        if (in == null || in instanceof String || in instanceof Number
                || in instanceof Boolean) {
            return in;
        } else if (in instanceof CharSequence || in instanceof Character) {
            return in.toString();
        } else if (in instanceof Iterable) {
            List<Object> out = new ArrayList<Object>();
            for (Object item : (Iterable<?>)in) {
                out.add(toSimpleJavaTypes(item));
            }
            return out;
        } else if (in.getClass().isArray()) {
            List<Object> out = new ArrayList<Object>();
            for (int i = 0, length = Array.getLength(in); i < length; ++i) {
                out.add(toSimpleJavaTypes(Array.get(in, i)));
            }
            return out;
        } else if (in instanceof Bundle) {
            Map<String, Object> out = CollectionUtil.createMap();
            Bundle bundle = (Bundle)in;
            for (String key : bundle.keySet()) {
                out.put(key, toSimpleJavaTypes(bundle.get(key)));
            }
            return out;
        } else if (in instanceof JSONArray) {
            List<Object> out = new ArrayList<Object>();
            JSONArray arr = (JSONArray)in;
            for (int i = 0; i < arr.length(); ++i) {
                out.add(toSimpleJavaTypes(arr.opt(i)));
            }
            return out;
        } else if (in instanceof JSONObject) {
            Map<String, Object> out = CollectionUtil.createMap();
            JSONObject json = (JSONObject)in;
            for (Iterator<?> iter = json.keys(); iter.hasNext();) {
                String key = (String)iter.next();
                out.put(key, toSimpleJavaTypes(json.opt(key)));
            }
            return out;
        } else if (in == JSONObject.NULL) {
            return null;
        }

        // Any other type, such as a Date or a custom object, is rejected instead of being
        // converted to a string.
        throw new IllegalArgumentException(String.format(
                "Unsupported type %s", in.getClass()));
    }


}
