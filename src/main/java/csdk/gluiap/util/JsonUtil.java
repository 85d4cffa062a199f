/*
 * Converts between JSON text, org.json trees, Bundles and plain Java values (Map, List, String,
 * Number, Boolean, null), and writes arbitrary objects as JSON. Writing starts at value, which
 * picks a form by runtime type and recurses through the serialize helpers into one shared
 * JSONStringer. Reading goes through Api11, a streaming JsonReader parser. toSimpleJavaTypes turns
 * Bundles and JSONObject or JSONArray trees into the same Map and List shapes. Api1 reaches those
 * shapes by building a JSONObject first and passing it to toMap.
 */
package csdk.gluiap.util;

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
    public static Map<String, Object> parseJsonObject(String json) throws JSONException {
        // Goes through the streaming parser, whose maps hold Long or Double numbers, String,
        // Boolean, null and nested Map or List values.
        return Api11.parseJsonObject(json);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> toMap(Bundle bundle) {
        // The cast holds because a Bundle always converts to a Map; a null bundle gives null.
        return (Map<String, Object>) toSimpleJavaTypes(bundle);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> toMap(JSONObject json) {
        return (Map<String, Object>) toSimpleJavaTypes(json);
    }

    public static String toJson(Object item) {
        // Any JSONException from writing surfaces as an unchecked RuntimeException through
        // Common.propagate.
        JSONStringer js = new JSONStringer();
        try {
            value(js, item);
            return js.toString();
        } catch (JSONException e) {
            throw Common.propagate(e);
        }
    }

    public static void optKeyValue(JSONStringer stringer, String key, Object value) throws JSONException {
        // A null value drops the key completely instead of writing the key with null.
        if (value != null) {
            stringer.key(key);
            value(stringer, value);
        }
    }

    /**
     * Writes any object as a JSON value.
     */
    @SuppressWarnings("unchecked")
    public static void value(JSONStringer stringer, Object object) throws JSONException {
        // Branch order matters: ISerializableJsonObject is tested before Map and Iterable, so a
        // custom type that also implements those still writes itself, and Iterable is checked
        // before the array test.
        if (object == null) {
            // Handle null and void and invalid JSON values
            stringer.value(object);
        } else if (object instanceof ISerializableJsonObject) {
            // Custom object
            stringer.object();
            ((ISerializableJsonObject) object).write(stringer);
            // This branch writes both braces, so write must emit only key and value pairs into the
            // open object.
            stringer.endObject();
        } else if (object instanceof Number || object instanceof Boolean) {
            stringer.value(object);
        } else if (object instanceof CharSequence || object instanceof Character) {
            // Support of objects derived from CharSequence
            stringer.value(object);
        } else if (object instanceof Map) {
            serializeMap(stringer, (Map<?, ?>) object);
        } else if (object instanceof Iterable<?>) {
            serializeIterable(stringer, (Iterable<?>) object);
        } else if (object.getClass().isArray()) {
            // Support of object[] and primitive[]
            serializeArray(stringer, object);
        } else if (object instanceof Throwable) {
            serializeThrowable(stringer, (Throwable) object);
        } else { // Represent any unknown object using simple primitives
            serializeDefaultObject(stringer, object);
        }
    }

    private static void serializeMap(JSONStringer stringer, Map<?, ?> map) throws JSONException {
        // A single key that is not a CharSequence sends the whole map to the pair-list form; an
        // empty map has no keys and writes {}.
        boolean hasNonStringKeys = false;
        for (Object key : map.keySet()) {
            if (!(key instanceof CharSequence)) {
                hasNonStringKeys = true;
                break;
            }
        }

        if (hasNonStringKeys) {
            serializeMapWithNonStringKeys(stringer, map);
        } else {
            stringer.object();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                // toString turns CharSequence keys such as StringBuilder into plain names.
                String key = entry.getKey().toString();
                stringer.key(key);
                value(stringer, entry.getValue());
            }
            stringer.endObject();
        }
    }

    private static void serializeMapWithNonStringKeys(JSONStringer stringer, Map<?, ?> map) throws JSONException {
        stringer.object();
        // JSON object names must be strings, so {1: "a"} is written as
        // {"cls":"flatmap","v":[[1,"a"]]}.
        optKeyValue(stringer, "cls", "flatmap");
        // Use a list of pairs to represent the map where every entry is {key, value}
        stringer.key("v").array();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // [ key, value ]
            stringer.array();
            value(stringer, entry.getKey());
            value(stringer, entry.getValue());
            stringer.endArray();
        }
        stringer.endArray();
        stringer.endObject();
    }

    private static void serializeIterable(JSONStringer stringer, Iterable<?> list) throws JSONException {
        stringer.array();
        for (Object obj : list) {
            value(stringer, obj);
        }
        stringer.endArray();
    }

    private static void serializeArray(JSONStringer stringer, Object object) throws JSONException {
        // java.lang.reflect.Array also reads primitive arrays, boxing each element, so int[]{1, 2}
        // writes [1,2].
        final int len = Array.getLength(object);
        stringer.array();
        for (int i = 0; i < len; ++i) {
            value(stringer, Array.get(object, i));
        }
        stringer.endArray();
    }

    private static void serializeThrowable(JSONStringer stringer, Throwable throwable) throws JSONException {
        stringer.object();
        // Only the simple class name and the message are written; a null message leaves out "m",
        // and no stack trace is kept.
        optKeyValue(stringer, "cls", throwable.getClass().getSimpleName());
        optKeyValue(stringer, "m", throwable.getMessage());
        stringer.endObject();
    }

    private static void serializeDefaultObject(JSONStringer stringer, Object object) throws JSONException {
        stringer.object();
        // Unknown types fall back to their toString wrapped in an object under the key "str".
        optKeyValue(stringer, "str", object.toString());
        stringer.endObject();
    }

    /**
     * Recursive; the result holds only null, String, Number, Boolean, List and Map, the same
     * shapes the Api11 parser returns.
     */
    private static Object toSimpleJavaTypes(Object object) {
        if (object == null) {
            return null;
        } else if (object instanceof String || object instanceof Number || object instanceof Boolean) {
            // Keep object as is
            return object;
        } else if (object instanceof CharSequence || object instanceof Character) {
            // Support of objects derived from CharSequence
            return object.toString();
        } else if (object instanceof Iterable<?>) {
            // Iterables and arrays both become ArrayLists with each element converted in turn; an
            // empty one gives an empty list.
            List<Object> result = new ArrayList<Object>();
            for (Object child : (Iterable<?>) object) {
                result.add(toSimpleJavaTypes(child));
            }
            return result;
        } else if (object.getClass().isArray()) {
            // Support of object[], primitive[], int[], double[], etc.
            List<Object> result = new ArrayList<Object>();
            final int len = Array.getLength(object);
            for (int i = 0; i < len; ++i) {
                result.add(toSimpleJavaTypes(Array.get(object, i)));
            }
            return result;
        } else if (object instanceof Bundle) {
            Map<String, Object> result = Common.createMap();
            Bundle bundle = (Bundle) object;
            for (String key : bundle.keySet()) {
                // Nested Bundles become nested Maps through the recursive call; a value of a type
                // not handled here makes the whole conversion throw.
                result.put(key, toSimpleJavaTypes(bundle.get(key)));
            }
            return result;
        } else if (object instanceof JSONArray) {
            List<Object> result = new ArrayList<Object>();
            JSONArray jsonArray = (JSONArray) object;
            for (int i = 0; i < jsonArray.length(); ++i) {
                // opt falls back to null if it fails
                result.add(toSimpleJavaTypes(jsonArray.opt(i)));
            }
            return result;
        } else if (object instanceof JSONObject) {
            Map<String, Object> result = Common.createMap();
            JSONObject jsonObject = (JSONObject) object;
            Iterator<String> jsonKeys = jsonObject.keys();
            while (jsonKeys.hasNext()) {
                String key = jsonKeys.next();
                // opt falls back to null if it fails
                result.put(key, toSimpleJavaTypes(jsonObject.opt(key)));
            }
            return result;
        } else if (object == JSONObject.NULL) {
            // JSON nulls read through opt arrive as JSONObject.NULL, which matches none of the
            // earlier branches and becomes a real null entry here.
            return null;
        }
        // Any other type, such as a custom object inside a Bundle, stops the conversion with
        // IllegalArgumentException.
        throw new IllegalArgumentException(String.format("Unsupported type %s", object.getClass()));
    }

    public static String optString(JSONObject jso, String name, String def) {
        // isNull is true for a missing name and for JSONObject.NULL, so an explicit JSON null
        // returns def instead of the text "null" that optString alone would give.
        if (jso == null || jso.isNull(name)) {
            return def;
        } else {
            return jso.optString(name, def);
        }
    }

    public static String optString(JSONArray arr, int i, String def) {
        // isNull is also true for an index outside the array, which likewise returns def.
        if (arr == null || arr.isNull(i)) {
            return def;
        } else {
            return arr.optString(i, def);
        }
    }

    public static class Api11 {
        public static Map<String, Object> parseJsonObject(String json) throws JSONException {
            JsonReader reader = null;
            try {
                try {
                    reader = new JsonReader(new StringReader(json));
                    // Lenient mode lets the reader accept input that strict JSON would reject.
                    reader.setLenient(true);
                    // The text must start with an object, because parseJsonObject begins with
                    // beginObject and fails on any other first token.
                    return parseJsonObject(reader);
                } catch (IOException e) {
                    throw Common.propagate(e);
                }
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException e) {
                    throw Common.propagate(e);
                }
            }
        }

        /**
         * Only string, primitive, Map and List!
         */
        public static Object parseJsonValue(JsonReader reader) throws JSONException, IOException {
            JsonToken next = reader.peek();
            if (next == JsonToken.BEGIN_OBJECT) {
                return parseJsonObject(reader);
            } else if (next == JsonToken.BEGIN_ARRAY) {
                return parseJsonArray(reader);
            } else if (next == JsonToken.BOOLEAN) {
                return reader.nextBoolean();
            } else if (next == JsonToken.NULL) {
                reader.nextNull();
                return null;
            } else if (next == JsonToken.NUMBER) {
                // Numbers are read as text so their form picks the type: "42" becomes Long 42,
                // while "4.2" or "1e3" become Double. An integer beyond the long range makes
                // parseLong throw NumberFormatException.
                String v = reader.nextString();
                if (!v.contains(".") && !v.contains("e") && !v.contains("E")) {
                    return Long.parseLong(v);
                } else {
                    return Double.parseDouble(v);
                }
            } else if (next == JsonToken.STRING) {
                return reader.nextString();
            } else {
                throw new JSONException("Unexpected token " + next);
            }
        }

        /**
         * Only string, primitive, Map and List!
         */
        public static Map<String, Object> parseJsonObject(JsonReader reader) throws JSONException, IOException {
            Map<String, Object> fields = Common.createMap();
            reader.beginObject();
            // Loops until the closing brace; a name seen twice keeps its last value because put
            // replaces the earlier one.
            while (true) {
                JsonToken next = reader.peek();
                if (next == JsonToken.END_OBJECT) {
                    break;
                }
                if (next != JsonToken.NAME) {
                    throw new JSONException("Expected } or name but found " + next);
                }
                fields.put(reader.nextName(), parseJsonValue(reader));
            }
            reader.endObject();
            return fields;
        }

        /**
         * Only string, primitive, Map and List!
         */
        public static List<Object> parseJsonArray(JsonReader reader) throws JSONException, IOException {
            List<Object> fields = new ArrayList<Object>();
            reader.beginArray();
            // Elements may mix types, and an empty array yields an empty list.
            while (reader.peek() != JsonToken.END_ARRAY) {
                fields.add(parseJsonValue(reader));
            }
            reader.endArray();
            return fields;
        }
    }

    public static class Api1 {
        public static Map<String, Object> parseJsonObject(String json) throws JSONException {
            // Values come from JSONObject's own parsing and are then normalised by toMap, which
            // turns JSON nulls into null entries.
            return toMap(new JSONObject(json));
        }
    }
}
