/*
 * Converts between JSON text and plain Java values. Parsing streams a string through a lenient
 * JsonReader into nested maps, lists, Longs, Doubles, Booleans, Strings and nulls, and toMap turns
 * a Bundle or JSONObject into the same shape. Serialization passes any object to value, which
 * dispatches on its type and recurses into maps, iterables and arrays, writing to a
 * caller-supplied JSONStringer. Callers who write with value or optKeyValue directly must open and
 * close the enclosing object or array themselves.
 */
package csdk.gluads.util;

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

/**
 * JSON utilities:
 * <li>parsing;
 * <li>serialization.
 */
public class JsonUtil {
    /**
     * Uses the streaming parser, so a number comes back as a Long or a Double depending on its
     * text.
     */
    public static Map<String, Object> parseJsonObject(String string) throws JSONException {
        return Api11.parseJsonObject(string);
    }

    /**
     * The cast holds because a Bundle is converted to a map; a null bundle gives null, and a value
     * of an unsupported type throws IllegalArgumentException.
     */
    public static Map<String, Object> toMap(Bundle bundle) {
        return (Map<String, Object>) toSimpleJavaTypes(bundle);
    }

    public static Map<String, Object> toMap(JSONObject jsonObject) {
        return (Map<String, Object>) toSimpleJavaTypes(jsonObject);
    }

    /**
     * A JSONException from writing is rethrown through Common.propagate, so callers need no throws
     * clause.
     */
    public static String toJson(Object object) {
        JSONStringer stringer = new JSONStringer();
        try {
            value(stringer, object);
        } catch (JSONException e) {
            throw Common.propagate(e);
        }
        return stringer.toString();
    }

    /**
     * A null value writes nothing, not even the key, so the field is left out instead of written
     * as JSON null.
     */
    public static void optKeyValue(JSONStringer stringer, String key, Object value)
            throws JSONException {
        if (value != null) {
            stringer.key(key);
            value(stringer, value);
        }
    }

    /**
     * The checks run in order, so an ISerializableJsonObject is written through its own write
     * method even if it is also a Map or an Iterable. Anything not matched falls back to an object
     * holding its toString under "str".
     */
    public static void value(JSONStringer stringer, Object value) throws JSONException {
        if (value == null) {
            stringer.value(value);
            return;
        }

        if (value instanceof ISerializableJsonObject) {
            // The implementer writes only keys and values; the enclosing braces come from here.
            stringer.object();
            ((ISerializableJsonObject) value).write(stringer);
            stringer.endObject();
            return;
        }

        if (value instanceof Number
                || value instanceof Boolean
                || value instanceof CharSequence
                || value instanceof Character) {
            stringer.value(value);
            return;
        }

        if (value instanceof Map) {
            serializeMap(stringer, (Map<?, ?>) value);
            return;
        }

        if (value instanceof Iterable) {
            serializeIterable(stringer, (Iterable<?>) value);
            return;
        }

        if (value.getClass().isArray()) {
            serializeArray(stringer, value);
            return;
        }

        if (value instanceof Throwable) {
            serializeThrowable(stringer, (Throwable) value);
            return;
        }

        serializeDefaultObject(stringer, value);
    }

    /**
     * When every key is a CharSequence, the map becomes a plain JSON object keyed by toString. A
     * single key of another type switches the whole map to the pair form; for example, {1: "a"}
     * becomes {"cls":"flatmap","v":[[1,"a"]]}.
     */
    private static void serializeMap(JSONStringer stringer, Map<?, ?> map)
            throws JSONException {
        // as soon as we run into non-string compatible object - go for the pair serialization
        for (Object key : map.keySet()) {
            if (!(key instanceof CharSequence)) {
                serializeMapWithNonStringKeys(stringer, map);
                return;
            }
        }
        stringer.object();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            stringer.key(entry.getKey().toString());
            value(stringer, entry.getValue());
        }
        stringer.endObject();
    }

    private static void serializeMapWithNonStringKeys(JSONStringer stringer, Map<?, ?> map)
            throws JSONException {
        stringer.object();
        optKeyValue(stringer, "cls", "flatmap");
        stringer.key("v").array();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            stringer.array();
            value(stringer, entry.getKey());
            value(stringer, entry.getValue());
            stringer.endArray();
        }
        stringer.endArray();
        stringer.endObject();
    }

    private static void serializeIterable(JSONStringer stringer, Iterable<?> iterable)
            throws JSONException {
        stringer.array();
        for (Object item : iterable) {
            value(stringer, item);
        }
        stringer.endArray();
    }

    /**
     * Array.get boxes primitive elements, so primitive and reference arrays share this path; for
     * example, new int[]{1, 2} is written as [1,2].
     */
    private static void serializeArray(JSONStringer stringer, Object array)
            throws JSONException {
        // 1 - array of reference types
        // 2- array of primitive values
        int length = Array.getLength(array);
        stringer.array();
        for (int i = 0; i < length; i++) {
            value(stringer, Array.get(array, i));
        }
        stringer.endArray();
    }

    /**
     * Only the simple class name and the message are kept. A null message leaves out "m", so new
     * IllegalStateException() becomes {"cls":"IllegalStateException"}.
     */
    private static void serializeThrowable(JSONStringer stringer, Throwable throwable)
            throws JSONException {
        stringer.object();
        optKeyValue(stringer, "cls", throwable.getClass().getSimpleName());
        optKeyValue(stringer, "m", throwable.getMessage());
        stringer.endObject();
    }

    private static void serializeDefaultObject(JSONStringer stringer, Object object)
            throws JSONException {
        stringer.object();
        optKeyValue(stringer, "str", object.toString());
        stringer.endObject();
    }

    /**
     * Recursively reduces a value to a String, Number, Boolean, List, Map or null. Other
     * CharSequences and Characters become Strings, arrays and JSONArrays become Lists, and Bundles
     * and JSONObjects become maps from Common.createMap. Any other type throws
     * IllegalArgumentException.
     */
    private static Object toSimpleJavaTypes(Object object) {
        if (object == null) return null;

        if (object instanceof String
                || object instanceof Number
                || object instanceof Boolean) {
            return object;
        }

        if (object instanceof CharSequence || object instanceof Character) {
            return object.toString();
        }

        if (object instanceof Iterable) {
            List<Object> list = new ArrayList<Object>();
            for (Object item : (Iterable<?>) object) {
                list.add(toSimpleJavaTypes(item));
            }
            return list;
        }

        if (object.getClass().isArray()) {
            List<Object> list = new ArrayList<Object>();
            for (int i = 0, length = Array.getLength(object); i < length; ++i) {
                list.add(toSimpleJavaTypes(Array.get(object, i)));
            }
            return list;
        }

        if (object instanceof Bundle) {
            Map<String, Object> map = Common.createMap();
            for (String key : ((Bundle) object).keySet()) {
                map.put(key, toSimpleJavaTypes(((Bundle) object).get(key)));
            }
            return map;
        }

        if (object instanceof JSONArray) {
            List<Object> list = new ArrayList<Object>();
            for (int i = 0, length = ((JSONArray) object).length(); i < length; ++i) {
                list.add(toSimpleJavaTypes(((JSONArray) object).opt(i)));
            }
            return list;
        }

        if (object instanceof JSONObject) {
            Map<String, Object> map = Common.createMap();
            for (Iterator<String> iterator = ((JSONObject) object).keys(); iterator.hasNext(); ) {
                String key = iterator.next();
                map.put(key, toSimpleJavaTypes(((JSONObject) object).opt(key)));
            }
            return map;
        }

        // Here JSONObject.NULL, which opt returns for JSON null entries, becomes a Java null.
        if (object == JSONObject.NULL) {
            return null;
        }

        throw new IllegalArgumentException(String.format("Unsupported type %s", object.getClass()));
    }

    /**
     * Parses with JSONObject and then converts, so numbers keep the types that JSONObject produced
     * instead of the Long or Double rule of Api11.
     */
    public static class Api1 {
        public static Map<String, Object> parseJsonObject(String json)
                throws JSONException {
            return JsonUtil.toMap(new JSONObject(json));
        }
    }

    /**
     * The streaming parser; lenient mode also accepts input that strict JSON rejects, such as
     * unquoted names or single-quoted strings.
     */
    public static class Api11 {
        public static Map<String, Object> parseJsonObject(String json)
                throws JSONException {
            JsonReader jsonReader = null;
            try {
                jsonReader = new JsonReader(new StringReader(json));
                jsonReader.setLenient(true);
                return parseJsonObject(jsonReader);
            } catch (IOException e) {
                throw Common.propagate(e);
            } finally {
                if (jsonReader != null) {
                    try {
                        jsonReader.close();
                    } catch (IOException e) {
                        throw Common.propagate(e);
                    }
                }
            }
        }

        /**
         * Consumes exactly one complete value starting at the next token, recursing for objects
         * and arrays.
         */
        public static Object parseJsonValue(JsonReader jsonReader)
                throws JSONException, IOException {
            JsonToken token = jsonReader.peek();

            if (token == JsonToken.BEGIN_OBJECT) {
                return parseJsonObject(jsonReader);
            } else if (token == JsonToken.BEGIN_ARRAY) {
                return parseJsonArray(jsonReader);
            } else if (token == JsonToken.BOOLEAN) {
                return jsonReader.nextBoolean();
            } else if (token == JsonToken.NULL) {
                jsonReader.nextNull();
                return null;
            } else if (token == JsonToken.NUMBER) {
                // The number is read as raw text so that integers are not routed through double.
                // Text without '.', 'e' or 'E' becomes a Long; for example, "42" gives 42L and
                // "4.2e1" gives 42.0. An integer too large for a long throws
                // NumberFormatException.
                String rawNumber = jsonReader.nextString();
                if (!rawNumber.contains(".") &&
                        !rawNumber.contains("e") &&
                        !rawNumber.contains("E")) {
                    return Long.parseLong(rawNumber);
                } else {
                    return Double.parseDouble(rawNumber);
                }
            } else if (token == JsonToken.STRING) {
                return jsonReader.nextString();
            }
            // Any other token, such as END_ARRAY where a value is expected, is reported as a
            // JSONException.
            throw new JSONException("Unexpected token " + token);
        }

        /**
         * Expects the reader at '{' and leaves it just past the matching '}'. A repeated name
         * keeps its last value, because put replaces the earlier one.
         */
        public static Map<String, Object> parseJsonObject(JsonReader jsonReader)
                throws JSONException, IOException {
            Map<String, Object> map = Common.createMap();

            jsonReader.beginObject();

            for (;;) {
                JsonToken token = jsonReader.peek();
                if (token == JsonToken.END_OBJECT) {
                    jsonReader.endObject();
                    return map;
                } else if (token == JsonToken.NAME) {
                    String name = jsonReader.nextName();
                    Object value = parseJsonValue(jsonReader);
                    map.put(name, value);
                } else {
                    throw new JSONException("Expected } or name but found " + token);
                }
            }
        }

        /**
         * Reads values until ']'; an empty array gives an empty list.
         */
        public static List<Object> parseJsonArray(JsonReader jsonReader)
                throws JSONException, IOException {
            List<Object> list = new ArrayList<Object>();

            jsonReader.beginArray();
            while (jsonReader.peek() != JsonToken.END_ARRAY) {
                Object value = parseJsonValue(jsonReader);
                list.add(value);
            }
            jsonReader.endArray();
            return list;
        }
    }
}
