/*
 * Helpers for moving data between JSON text, JSONStringer output and plain Java maps and lists.
 * Api11 parses JSON by streaming it with android.util.JsonReader into HashMaps, ArrayLists,
 * Strings, Booleans, Longs and Doubles. Api1 instead builds an org.json JSONObject and flattens it
 * with toSimpleJavaTypes, which also converts Bundles, arrays and Iterables. The writers walk such
 * maps and lists recursively into a JSONStringer, either verbatim (addValue) or sanitized
 * (writeSanitized*), where empty entries are dropped and booleans become 1 or 0. The put* helpers
 * add a key only when its value passes a null or emptiness check.
 */
package com.nordanix.plugins.gluanalytics.util;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class CollectionUtil {

    /**
     * Always uses the streaming Api11 parser, so numbers keep the Long/Double split decided there.
     */
    public static Map<String, Object> parseJsonObject(String json) throws JSONException {
        return Api11.parseJsonObject(json);
    }

    public static void putIfNotEmpty(JSONStringer json, String key, String value) throws JSONException {
        if (!TextUtils.isEmpty(value)) {
            json.key(key).value(value);
        }
    }

    /**
     * The key is written only together with its value, which keeps the stringer balanced; a
     * skipped null leaves no dangling key.
     */
    public static void putIfNotNull(JSONStringer json, String key, Object value) throws JSONException {
        if (value != null) {
            json.key(key);
            addValue(json, value);
        }
    }

    @SuppressWarnings("SameParameterValue")
    public static void putIf(Map<String, Object> map, boolean condition, String key, Object value) {
        if (condition) {
            map.put(key, value);
        }
    }

    public static void putIfNotEmpty(Map<String, ? super String> map, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            map.put(key, value);
        }
    }

    public static void putIfNotNull(Map<String, Object> map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    public static void putAll(Map<String, Object> map, Map<String, ?> values) {
        if (values != null) {
            map.putAll(values);
        }
    }

    /**
     * Unlike putAll(Map, Map), values must not be null here. The caller must already have opened
     * an object with json.object().
     */
    public static void putAll(JSONStringer json , Map<String, ?> values) throws JSONException {
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            json.key(entry.getKey());
            addValue(json, entry.getValue());
        }
    }

    public static void addAll(JSONStringer json, Collection<?> values) throws JSONException {
        for (Object value : values) {
            addValue(json, value);
        }
    }

    /**
     * Maps become nested objects and Lists become nested arrays, recursively. Any other
     * Collection, such as a Set, goes straight to json.value rather than through the array branch.
     * A map key that is not a String throws ClassCastException when it is written.
     */
    public static void addValue(JSONStringer json, Object value) throws JSONException {
        if (value instanceof Map) {
            json.object();
            putAll(json, (Map<String, ?>) value);
            json.endObject();
        } else if (value instanceof List) {
            json.array();
            addAll(json, (Collection<?>) value);
            json.endArray();
        } else {
            json.value(value);
        }
    }

    /**
     * Every list element is written, including nulls and empty strings, because only map entries
     * are filtered. A nested map goes through writeSanitizedMap even when it is empty, so it is
     * written as {}.
     */
    public static void writeSanitizedList(JSONStringer json, List<?> list) throws JSONException {
        json.array();
        for (Object item : list) {
            if (item instanceof Map) {
                writeSanitizedMap(json, (Map<String, ?>) item);
            } else if (item instanceof List) {
                writeSanitizedList(json, (List<?>) item);
            } else {
                writeSanitizedValue(json, item);
            }
        }
        json.endArray();
    }

    /**
     * Drops each entry whose value is null, an empty string, or a map or list that isEmpty reports
     * empty. Emptiness is checked recursively, so {"a":{"b":""}} loses "a" entirely. Example:
     * {"x":"", "y":{"z":null}, "n":5, "f":true} is written as {"n":5,"f":1}.
     */
    public static void writeSanitizedMap(JSONStringer json, Map<String, ?> map) throws JSONException {
        json.object();
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            Object item = entry.getValue();
            if (item == null) {
                continue;
            }
            if (item instanceof String) {
                String value = (String) item;
                if (value.length() > 0) {
                    json.key(entry.getKey()).value(value);
                }
            } else if (item instanceof Map<?, ?>) {
                Map<?, ?> value = (Map<?, ?>) item;
                if (!isEmpty(value)) {
                    json.key(entry.getKey());
                    writeSanitizedMap(json, (Map<String, ?>) value);
                }
            } else if (item instanceof List<?>) {
                List<?> value = (List<?>) item;
                if (!isEmpty(value)) {
                    json.key(entry.getKey());
                    writeSanitizedList(json, (List<?>) value);
                }
            } else {
                json.key(entry.getKey());
                writeSanitizedValue(json, item);
            }
        }
        json.endObject();
    }

    private static void writeSanitizedValue(JSONStringer json, Object value) throws JSONException {
        if (value instanceof Boolean) {
            // Booleans are written as 1 or 0.
            json.value(((Boolean) value) ? 1L : 0L);
        } else {
            json.value(value);
        }
    }

    /**
     * List emptiness is based only on size, unlike maps. A list holding only nulls or empty
     * strings therefore still counts as non-empty and is written.
     */
    public static boolean isEmpty(List<?> list) {
        return list.isEmpty();
    }

    /**
     * A map counts as empty when every value is null, an empty string, or itself an empty map or
     * list. Any other value, such as 0 or false, makes it non-empty. A null map throws
     * NullPointerException.
     */
    public static boolean isEmpty(Map<?, ?> map) {
        if (map.isEmpty()) {
            return true;
        }
        for (Object item : map.values()) {
            if (item == null) {
                continue;
            }
            if (item instanceof Map) {
                if (!isEmpty((Map<?, ?>) item)) {
                    return false;
                }
            } else if (item instanceof List) {
                if (!isEmpty((List<?>) item)) {
                    return false;
                }
            } else if (item instanceof String) {
                if (((String) item).length() > 0) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    public static Map<String, Object> toMap(JSONObject object) {
        return (Map<String, Object>) toSimpleJavaTypes(object);
    }

    public static Map<String, Object> toMap(Bundle bundle) {
        return (Map<String, Object>) toSimpleJavaTypes(bundle);
    }

    public static <K, V> Map<K, V> createMap() {
        return new HashMap<K, V>();
    }

    /**
     * Arguments are read as alternating key/value pairs. An odd count throws
     * ArrayIndexOutOfBoundsException at the last key, and a repeated key keeps the later value.
     * Example: createMap("a", 1, "b", 2) gives {a=1, b=2}.
     */
    public static <K, V> Map<K, V> createMap(Object... keyValues) {
        Map<K, V> map = createMap();
        for (int i = 0; i < keyValues.length; i += 2) {
            @SuppressWarnings("unchecked")
            K key = (K) keyValues[i];
            @SuppressWarnings("unchecked")
            V value = (V) keyValues[i + 1];
            map.put(key, value);
        }
        return map;
    }

    /**
     * Copies only the top level, so nested maps and lists are shared with src. A null src yields
     * an empty map.
     */
    public static <K, V> Map<K, V> shallowClone(Map<K, V> src) {
        Map<K, V> dst = createMap();
        if (src != null) {
            dst.putAll(src);
        }
        return dst;
    }

    /**
     * Recursive converter. Strings, numbers, booleans and null pass through; other CharSequences
     * and Characters become Strings. Iterables, arrays (primitive arrays too, read via reflection)
     * and JSONArrays become ArrayLists, while Bundles and JSONObjects become HashMaps. Anything
     * unhandled throws IllegalArgumentException.
     */
    private static Object toSimpleJavaTypes(Object o) {
        if (o == null || o instanceof String || o instanceof Number || o instanceof Boolean) {
            return o;
        }
        if (o instanceof CharSequence || o instanceof Character) {
            return o.toString();
        }
        if (o instanceof Iterable<?>) {
            List<Object> list = new ArrayList<Object>();
            for (Object each : ((Iterable<?>) o)) {
                list.add(toSimpleJavaTypes(each));
            }
            return list;
        }

        if (o.getClass().isArray()) {
            List<Object> list = new ArrayList<Object>();
            int length = Array.getLength(o);
            for (int i = 0; i < length; ++i) {
                list.add(toSimpleJavaTypes(Array.get(o, i)));
            }
            return list;
        }

        if (o instanceof Bundle) {
            Bundle bundle = (Bundle) o;
            Map<String, Object> map = createMap();
            for (String key : bundle.keySet()) {
                map.put(key, toSimpleJavaTypes(bundle.get(key)));
            }
            return map;
        }

        if (o instanceof JSONArray) {
            List<Object> list = new ArrayList<Object>();
            JSONArray array = (JSONArray) o;
            for (int i = 0; i < array.length(); ++i) {
                list.add(toSimpleJavaTypes(array.opt(i)));
            }
            return list;
        }

        if (o instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) o;
            Map<String, Object> map = createMap();
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                Object v = jsonObject.opt(key);
                map.put(key, toSimpleJavaTypes(v));
            }
            return map;
        }

        // JSONObject.NULL is caught by none of the branches above. Without this check, a JSON null
        // inside a JSONObject or JSONArray would reach the exception below.
        if (o == JSONObject.NULL) {
            return null;
        }

        throw new IllegalArgumentException(String.format("Unsupported type %s", o.getClass()));
    }

    public static class Api11 {

        public static Map<String, Object> parseJsonObject(String json) throws JSONException {
            try {
                JsonReader reader = new JsonReader(new StringReader(json));
                // Lenient mode lets JsonReader accept relaxed syntax such as unquoted names or
                // single-quoted strings. Parsing stops at the closing brace of the top-level
                // object, so trailing text is not examined.
                reader.setLenient(true);
                return parseJsonObject(reader);
            } catch (IOException e) {
                throw Common.propagate(e);
            }
        }

        public static Object parseJsonValue(JsonReader reader) throws JSONException, IOException {
            JsonToken token = reader.peek();
            if (token == JsonToken.BEGIN_OBJECT) {
                return parseJsonObject(reader);
            } else if (token == JsonToken.BEGIN_ARRAY) {
                return parseJsonArray(reader);
            } else if (token == JsonToken.BOOLEAN) {
                return reader.nextBoolean();
            } else if (token == JsonToken.NULL) {
                reader.nextNull();
                return null;
            } else if (token == JsonToken.NUMBER) {
                // Numbers are read as text, and their form decides the type: "7" becomes Long 7,
                // while "7.0" or "7e2" becomes Double. An integer beyond the long range makes
                // Long.parseLong throw NumberFormatException.
                String rawNumber = reader.nextString();
                if (!rawNumber.contains(".") && !rawNumber.contains("e") && !rawNumber.contains("E")) {
                    return Long.parseLong(rawNumber);
                } else {
                    return Double.parseDouble(rawNumber);
                }
            } else if (token == JsonToken.STRING) {
                return reader.nextString();
            } else {
                throw new JSONException("Unexpected token " + token);
            }
        }

        public static Map<String, Object> parseJsonObject(JsonReader reader) throws JSONException, IOException {
            Map<String, Object> map = createMap();
            reader.beginObject();
            while (true) {
                JsonToken token = reader.peek();
                if (token == JsonToken.END_OBJECT) {
                    reader.endObject();
                    return map;
                } else if (token == JsonToken.NAME) {
                    String name = reader.nextName();
                    Object value = parseJsonValue(reader);
                    // A repeated name overwrites the earlier value, so the last occurrence wins.
                    map.put(name, value);
                } else {
                    throw new JSONException("Expected } or name but found " + token);
                }
            }
        }

        public static List<Object> parseJsonArray(JsonReader reader) throws JSONException, IOException {
            List<Object> list = new ArrayList<Object>();
            reader.beginArray();
            while (true) {
                JsonToken token = reader.peek();
                if (token == JsonToken.END_ARRAY) {
                    break;
                }
                Object value = parseJsonValue(reader);
                list.add(value);
            }
            reader.endArray();
            return list;
        }

    }

    /**
     * Alternative parser that relies on JSONObject, so number types are whatever JSONObject
     * produced rather than the Long/Double split of Api11.
     */
    public static class Api1 {

        public static Map<String, Object> parseJsonObject(String json) throws JSONException {
            return CollectionUtil.toMap(new JSONObject(json));
        }

    }
}
