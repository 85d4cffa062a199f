/*
 * Converts between JSON text and plain Java values (Map, List, String, Long, Double, Boolean,
 * null), and writes arbitrary objects back out as JSON. Parsing goes through Api11, a recursive
 * descent over android.util.JsonReader in which parseJsonValue dispatches on the peeked token to
 * parseJsonObject and parseJsonArray. Serialization goes through value, which dispatches on
 * runtime type into the serialize helpers and recurses into nested entries, all appending to one
 * JSONStringer. toSimpleJavaTypes separately turns Bundles, JSONObjects, JSONArrays and arrays
 * into the same plain shapes.
 */
package csdk.gluapptracking.util;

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
     * Parses a JSON object to a dictionary of simple Java types
     */
    public static Map<String, Object> parseJsonObject(String json) throws JSONException {
        // Uses the streaming Api11 parser, so integer literals come back as Long and other numbers
        // as Double (see parseJsonValue).
        return Api11.parseJsonObject(json);
    }

    /**
     * Converts a Bundle into a Map of simple Java types
     */
    public static Map<String, Object> toMap(Bundle bundle) {
        // The cast holds because a Bundle always converts to a Map. A Bundle holding a value of an
        // unsupported type throws IllegalArgumentException.
        return (Map<String, Object>) toSimpleJavaTypes(bundle);
    }

    /**
     * Converts a JSONObject to a Map of simple Java types
     */
    public static Map<String, Object> toMap(JSONObject json) {
        return (Map<String, Object>) toSimpleJavaTypes(json);
    }

    public static String toJson(Object value) {
        JSONStringer writer = new JSONStringer();
        // JSONStringer reports structural errors as a checked JSONException. Those are rethrown
        // unchecked, so callers such as the Unity listener need no try block.
        try {
            value(writer, value);
        } catch (JSONException e) {
            throw Common.propagate(e);
        }
        return writer.toString();
    }

    public static void optKeyValue(JSONStringer writer, String key, Object value) throws JSONException {
        // A null value drops the key entirely rather than writing key: null. For example, a
        // Throwable with no message yields only the cls key and no m.
        if (value != null) {
            writer.key(key);
            value(writer, value);
        }
    }

    public static void value(JSONStringer writer, Object value) throws JSONException {
        if (value == null) {
            writer.value(value);
        } else if (value instanceof ISerializableJsonObject) {
            // This is tested first, so a type that implements ISerializableJsonObject and also Map
            // or Iterable is written by its own write method, which fills in the members between
            // object and endObject.
            writer.object();
            ((ISerializableJsonObject) value).write(writer);
            writer.endObject();
        } else if (value instanceof Number ||
                value instanceof Boolean ||
                value instanceof CharSequence ||
                value instanceof Character) {
            writer.value(value);
        } else if (value instanceof Map) {
            serializeMap(writer, (Map<?, ?>) value);
        } else if (value instanceof Iterable) {
            serializeIterable(writer, (Iterable<?>) value);
        } else if (value.getClass().isArray()) {
            serializeArray(writer, value);
        } else if (value instanceof Throwable) {
            serializeThrowable(writer, (Throwable) value);
        } else {
            // Throwables and any other type become small wrapper objects instead of failing, so
            // toJson accepts every value.
            serializeDefaultObject(writer, value);
        }
    }

    private static void serializeMap(JSONStringer writer, Map<?, ?> value) throws JSONException {
        // A single non-string key switches the whole map to the flatmap form, because JSON object
        // keys must be strings.
        boolean nonStringKeys = false;
        for (Object key : value.keySet()) {
            if (!(key instanceof CharSequence)) {
                nonStringKeys = true;
                break;
            }
        }
        if (nonStringKeys) {
            serializeMapWithNonStringKeys(writer, value);
        } else {
            writer.object();

            for (Map.Entry<?, ?> entry : value.entrySet()) {
                // Keys are all CharSequence here, so toString yields the string key, and each
                // value recurses through value.
                writer.key(entry.getKey().toString());
                value(writer, entry.getValue());
            }

            writer.endObject();
        }
    }

    private static void serializeMapWithNonStringKeys(JSONStringer writer, Map<?, ?> value) throws JSONException {
        writer.object();
        // Example: {1: "a", 2: "b"} becomes {"cls":"flatmap","v":[[1,"a"],[2,"b"]]}, keeping each
        // key in its own JSON type.
        optKeyValue(writer, "cls", "flatmap");
        writer.key("v").array();
        for (Map.Entry<?, ?> entry : value.entrySet()) {
            writer.array();
            value(writer, entry.getKey());
            value(writer, entry.getValue());
            writer.endArray();
        }
        writer.endArray();
        writer.endObject();
    }

    private static void serializeIterable(JSONStringer writer, Iterable<?> value) throws JSONException {
        writer.array();
        for (Object v : value) {
            value(writer, v);
        }
        writer.endArray();
    }

    private static void serializeArray(JSONStringer writer, Object value) throws JSONException {
        // Reflection through Array handles primitive arrays such as int[] as well as object
        // arrays, boxing each element.
        int length = Array.getLength(value);
        writer.array();
        for (int i = 0; i < length; i++) {
            value(writer, Array.get(value, i));
        }
        writer.endArray();
    }

    private static void serializeThrowable(JSONStringer writer, Throwable value) throws JSONException {
        writer.object();
        // Only the simple class name and the message are written; the stack trace and cause are
        // dropped.
        optKeyValue(writer, "cls", value.getClass().getSimpleName());
        optKeyValue(writer, "m", value.getMessage());
        writer.endObject();
    }

    private static void serializeDefaultObject(JSONStringer writer, Object value) throws JSONException {
        writer.object();
        // Fallback for any other type: {"str": toString()}.
        optKeyValue(writer, "str", value.toString());
        writer.endObject();
    }

    /**
     * Converts a complex object to its simple Java type equivalent. The following conversions are
     * made:
     * <ul>
     * <li>{@code null} -> {@code null}</li>
     * <li>{@link String} -> {@link String}</li>
     * <li>{@link CharSequence} -> {@link String}</li>
     * <li>{@link Number} -> {@link Number}</li>
     * <li>{@link Boolean} -> {@link Boolean}</li>
     * <li>{@link Character} -> {@link String}</li>
     * <li>{@link Iterable} -> {@link List}</li>
     * <li>Array -> {@link List}</li>
     * <li>{@link Bundle} -> {@link Map}</li>
     * </ul>
     *
     * @throws IllegalArgumentException When {@code value} cannot be converted
     */
    private static Object toSimpleJavaTypes(Object value) {
        Object result;
        if (value == null ||
                value instanceof String || value instanceof Number || value instanceof Boolean) {
            result = value;
        } else if (value instanceof CharSequence || value instanceof Character) {
            result = value.toString();
        } else if (value instanceof Iterable) {
            List<Object> list = new ArrayList<Object>();
            for (Object o : (Iterable<?>) value) {
                list.add(toSimpleJavaTypes(o));
            }
            result = list;
        } else if (value.getClass().isArray()) {
            List<Object> list = new ArrayList<Object>();
            int length = Array.getLength(value);
            for (int i = 0; i < length; i++) {
                list.add(toSimpleJavaTypes(Array.get(value, i)));
            }
            result = list;
        } else if (value instanceof Bundle) {
            // Common.createMap supplies the map, the same factory the Api11 parser uses for
            // objects.
            Map<String, Object> map = Common.createMap();
            Bundle b = (Bundle) value;
            for (String k : b.keySet()) {
                // Bundle.get returns values of any stored type. Nested Bundles and arrays recurse,
                // and unsupported types throw.
                map.put(k, toSimpleJavaTypes(b.get(k)));
            }
            result = map;
        } else if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<Object>();
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                // opt returns the raw element, which can be JSONObject.NULL; that case maps to
                // null below.
                list.add(toSimpleJavaTypes(array.opt(i)));
            }
            result = list;
        } else if (value instanceof JSONObject) {
            Map<String, Object> map = Common.createMap();
            JSONObject obj = (JSONObject) value;
            for (Iterator<String> it = obj.keys(); it.hasNext(); ) {
                String k = it.next();
                map.put(k, toSimpleJavaTypes(obj.opt(k)));
            }
            result = map;
        } else if (value == JSONObject.NULL) {
            result = null;
        } else {
            throw new IllegalArgumentException(String.format("Unsupported type %s", value.getClass()));
        }
        return result;
    }

    //Provide different implementations based on API level
    public static class Api11 {
        public static Map<String, Object> parseJsonObject(String json) throws JSONException {
            Map<String, Object> value = null;
            try {
                JsonReader reader = new JsonReader(new StringReader(json));
                // Lenient mode accepts relaxed syntax such as unquoted names, single-quoted
                // strings and comments.
                reader.setLenient(true);
                // The top-level value must be an object. An IOException from the reader is
                // rethrown unchecked.
                value = parseJsonObject(reader);
            } catch (IOException e) {
                throw Common.propagate(e);
            }
            return value;
        }

        public static Object parseJsonValue(JsonReader reader) throws JSONException, IOException {
            Object value;
            JsonToken token = reader.peek();
            if (token == JsonToken.BEGIN_OBJECT) {
                value = parseJsonObject(reader);
            } else if (token == JsonToken.BEGIN_ARRAY) {
                value = parseJsonArray(reader);
            } else if (token == JsonToken.BOOLEAN) {
                value = reader.nextBoolean();
            } else if (token == JsonToken.NULL) {
                value = null;
                // nextNull must consume the token. Otherwise the next peek would see the same
                // NULL, and the enclosing loop would never advance.
                reader.nextNull(); // Consume the NULL
            } else if (token == JsonToken.NUMBER) {
                // nextString returns the literal text of the number. Example: "42" becomes Long
                // 42, while "4.2" or "1e3" becomes a Double. An integer literal beyond the long
                // range, such as twenty nines, throws NumberFormatException.
                String text = reader.nextString();
                if (text.contains(".") || text.contains("e") || text.contains("E")) {
                    value = Double.parseDouble(text);
                } else {
                    value = Long.parseLong(text);
                }
            } else if (token == JsonToken.STRING) {
                value = reader.nextString();
            } else {
                // The remaining tokens (names, closing brackets, end of document) are not values
                // here, so they are rejected.
                throw new JSONException("Unexpected token " + token);
            }
            return value;
        }

        public static Map<String, Object> parseJsonObject(JsonReader reader) throws JSONException, IOException {
            Map<String, Object> value = Common.createMap();
            reader.beginObject();
            while (true) {
                JsonToken token = reader.peek();
                if (token == JsonToken.END_OBJECT) {
                    reader.endObject();
                    break;
                } else if (token == JsonToken.NAME) {
                    String name = reader.nextName();
                    // A repeated name replaces the earlier value through put, so the last
                    // occurrence wins.
                    value.put(name, parseJsonValue(reader));
                } else {
                    throw new JSONException("Expected } or name but found " + token);
                }
            }
            return value;
        }

        public static List<Object> parseJsonArray(JsonReader reader) throws JSONException, IOException {
            List<Object> value = new ArrayList<Object>();
            reader.beginArray();
            // Elements are read until the closing bracket, so an empty array yields an empty list.
            while (reader.peek() != JsonToken.END_ARRAY) {
                value.add(parseJsonValue(reader));
            }
            reader.endArray();
            return value;
        }
    }

    public static class Api1 {
        public static Map<String, Object> parseJsonObject(String json) throws JSONException {
            // Parses with org.json first and then converts through toSimpleJavaTypes, so number
            // types follow what JSONObject produces rather than the Long/Double split of Api11.
            JSONObject jsonObject = new JSONObject(json);
            return JsonUtil.toMap(jsonObject);
        }
    }
}
