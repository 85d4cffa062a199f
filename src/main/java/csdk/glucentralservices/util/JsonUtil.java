/*
 * Converts JSON text, JSONObject trees and Bundles into plain Java maps, lists, strings, numbers
 * and booleans, and serializes Java values back to JSON text through a JSONStringer. Parsing takes
 * a streaming JsonReader path on API 11 and later and a JSONObject-based path below that; both
 * build their maps with Common.createMap. toSimpleJavaTypes and value are recursive dispatchers:
 * each tests types in a fixed order and calls itself for every nested element. Serialized output
 * has special shapes for maps with non-string keys, throwables and unknown objects, which readers
 * of that JSON must expect.
 */
package csdk.glucentralservices.util;

import android.annotation.TargetApi;
import android.os.Build;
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
 * Converts between JSON and plain Java types (maps, lists, primitives), handling nested lists and maps,
 * maps with non-string keys, arrays, throwables and {@link ISerializableJsonObject}s.
 */
public class JsonUtil {
    /**
     * Parses the input string data into a Java Map representing a JSON Object.
     */
    public static Map<String, Object> parseJsonObject(String data) throws JSONException {
        // Api11 parses leniently and keeps integer literals as Long, while Api1 relies on
        // JSONObject's own number parsing, so the numeric classes callers see can differ with the
        // device API level.
        return Build.VERSION.SDK_INT >= 11 ? Api11.parseJsonObject(data) : Api1.parseJsonObject(data);
    }

    /**
     * Converts a bundle from an Intent or BundleArguments into a map.
     */
    public static Map<String, Object> toMap(Bundle bundle) {
        // The unchecked cast holds because toSimpleJavaTypes turns a Bundle into a Map; a null
        // bundle gives null.
        return (Map<String, Object>) toSimpleJavaTypes(bundle);
    }

    /**
     * Converts the JSONObject to a plain java Map.
     */
    public static Map<String, Object> toMap(JSONObject json) {
        return (Map<String, Object>) toSimpleJavaTypes(json);
    }

    private static Object toSimpleJavaTypes(Object object) {
        // Order matters: String and boxed primitives pass through unchanged before the broader
        // CharSequence check, and JSONObject.NULL, which matches none of the earlier types, is
        // tested last.
        if ((object == null) || (object instanceof String) || (object instanceof Number) || (object instanceof Boolean)) {
            return object;
        } else if (object instanceof CharSequence || object instanceof Character) {
            // Other CharSequences such as StringBuilder, and single Characters, become Strings, so
            // the char 'x' turns into "x".
            return object.toString();
        } else if (object instanceof Iterable<?>) {
            final ArrayList<Object> list = new ArrayList<>();
            for (Object cc : ((Iterable<?>) object)) {
                list.add(toSimpleJavaTypes(cc));
            }
            return list;
        } else if (object.getClass().isArray()) {
            final ArrayList<Object> list = new ArrayList<>();
            int length = Array.getLength(object);
            for (int i = 0; i < length; ++i) {
                Object cc = Array.get(object, i);
                list.add(toSimpleJavaTypes(cc));
            }
            return list;
        } else if (object instanceof android.os.Bundle) {
            final Map<String, Object> map = Common.createMap();
            final android.os.Bundle bundle = (android.os.Bundle) object;
            for (final String key : bundle.keySet()) {
                // Bundle.get returns the raw value, which may itself be a Bundle, array or list
                // and is converted recursively.
                Object value = bundle.get(key);
                map.put(key, toSimpleJavaTypes(value));
            }

            return map;
        } else if (object instanceof JSONArray) {
            final ArrayList<Object> list = new ArrayList<>();
            final JSONArray array = (JSONArray) object;
            for (int i = 0; i < array.length(); ++i) {
                // opt returns JSONObject.NULL for JSON null entries, which the last branch turns
                // into Java null.
                Object cc = array.opt(i);
                list.add(toSimpleJavaTypes(cc));
            }
            return list;
        } else if (object instanceof JSONObject) {
            final Map<String, Object> map = Common.createMap();
            final JSONObject jsonObject = (JSONObject) object;
            for (final Iterator<String> it = jsonObject.keys(); it.hasNext(); ) {
                final String key = it.next();
                final Object value = jsonObject.opt(key);
                map.put(key, toSimpleJavaTypes(value));
            }

            return map;
        } else if (object == JSONObject.NULL) {
            return null;
        }

        // Any other type, such as a custom Parcelable inside a Bundle, fails the whole conversion.
        throw new IllegalArgumentException(String.format("Unsupported type %s", object.getClass()));
    }

    public static class Api1 {
        public static Map<String, Object> parseJsonObject(String data) throws JSONException {
            return JsonUtil.toMap(new JSONObject(data));
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class Api11 {
        public static Map<String, Object> parseJsonObject(String data) throws JSONException {
            final JsonReader input = new JsonReader(new StringReader(data));
            try {
                // Lenient mode accepts input the strict reader rejects, such as unquoted names,
                // single-quoted strings and comments.
                input.setLenient(true);
                return parseJsonObject(input);
            } catch (IOException ex) {
                // IOExceptions from the reader are passed to Common.propagate and the result is
                // thrown, because this method declares only JSONException.
                throw Common.propagate(ex);
            } finally {
                try {
                    input.close();
                } catch (IOException ex) {
                    throw Common.propagate(ex);
                }
            }
        }

        public static Object parseJsonValue(JsonReader json) throws JSONException, IOException {
            final JsonToken token = json.peek();
            Object value;
            if (token == JsonToken.BEGIN_OBJECT) {
                value = parseJsonObject(json);
            } else if (token == JsonToken.BEGIN_ARRAY) {
                value = parseJsonArray(json);
            } else if (token == JsonToken.BOOLEAN) {
                value = json.nextBoolean();
            } else if (token == JsonToken.NULL) {
                json.nextNull();
                value = null;
            } else if (token == JsonToken.NUMBER) {
                // Numbers are read as text so the type can be chosen: with no '.', 'e' or 'E' the
                // value is a Long, so "42" gives 42L while "4.2e1" gives the Double 42.0; an
                // integer beyond the long range makes Long.parseLong throw NumberFormatException.
                String numString = json.nextString();
                if (!numString.contains(".") && !numString.contains("e") && !numString.contains("E")) {
                    value = Long.parseLong(numString);
                } else {
                    value = Double.parseDouble(numString);
                }
            } else if (token == JsonToken.STRING) {
                value = json.nextString();
            } else {
                // A NAME, END_OBJECT, END_ARRAY or END_DOCUMENT token where a value is expected is
                // reported as a JSONException.
                throw new JSONException("Unexpected token " + token);
            }
            return value;
        }

        /**
         * Must be called with the reader positioned at '{'; each value is parsed recursively
         * through parseJsonValue.
         */
        public static Map<String, Object> parseJsonObject(JsonReader json) throws JSONException, IOException {
            final Map<String, Object> ret = Common.createMap();

            // Begin object
            json.beginObject();

            while (true) {
                JsonToken token = json.peek();
                if (token == JsonToken.END_OBJECT) {
                    // endObject consumes the '}', leaving the reader just after this object so an
                    // enclosing array or object can continue.
                    json.endObject();
                    break;
                } else if (token == JsonToken.NAME) {
                    String key = json.nextName();

                    Object value = parseJsonValue(json);
                    ret.put(key, value);
                } else {
                    throw new JSONException("Expected } or name but found " + token);
                }
            }

            return ret;
        }

        /**
         * Must be called at '['; elements keep document order and JSON nulls become null list
         * entries.
         */
        public static List<Object> parseJsonArray(JsonReader json) throws JSONException, IOException {
            final List<Object> ret = new ArrayList<>();

            // Begin array
            json.beginArray();

            while (true) {
                JsonToken token = json.peek();
                if (token == JsonToken.END_ARRAY) {
                    json.endArray();
                    break;
                } else {
                    Object value = parseJsonValue(json);
                    ret.add(value);
                }
            }

            return ret;
        }
    }

    public static String toJson(Object object) {
        final JSONStringer json = new JSONStringer();
        try {
            value(json, object);
        } catch (JSONException ex) {
            // A JSONException, for example from unbalanced object or array calls inside an
            // ISerializableJsonObject's write, is passed to Common.propagate and the result is
            // thrown.
            throw Common.propagate(ex);
        }

        return json.toString();
    }

    public static void optKeyValue(JSONStringer json, String key, Object value) throws JSONException {
        // Null values are skipped entirely, so the key is absent rather than written as null.
        if (value != null) {
            json.key(key);
            value(json, value);
        }
    }

    /**
     * Calls to {@link JSONStringer#value} are not so simple, this does that part.
     */
    public static void value(JSONStringer json, Object o) throws JSONException {
        if (o == null) {
            // JSONStringer writes the literal null here.
            json.value(o);
        } else if (o instanceof ISerializableJsonObject) {
            json.object();
            ISerializableJsonObject data = (ISerializableJsonObject) o;
            data.write(json);

            json.endObject();
        } else if (o instanceof Number || o instanceof Boolean || o instanceof CharSequence || o instanceof Character) {
            // JSONStringer writes numbers and booleans as literals; a Character or other
            // CharSequence becomes a quoted string of its toString.
            json.value(o);
        } else if (o instanceof Map) {
            serializeMap(json, (Map) o);
        } else if (o instanceof Iterable) {
            serializeIterable(json, (Iterable) o);
        } else if (o.getClass().isArray()) {
            serializeArray(json, o);
        } else if (o instanceof Throwable) {
            // Reached only by a throwable that is none of the earlier types.
            serializeThrowable(json, (Throwable) o);
        } else {
            // Anything else, including a JSONObject or JSONArray, is written as {"str": its
            // toString()}.
            serializeDefaultObject(json, o);
        }
    }

    private static void serializeMap(JSONStringer json, Map<?, ?> value) throws JSONException {
        boolean useDeep = false;
        // If we have to use 'flatmap' format, this function figures it out.
        for (Object key : value.keySet()) {
            if (key instanceof CharSequence) {
                // OK!
            } else {
                // One key that is not a CharSequence, such as an Integer, switches the whole map
                // to the flatmap form.
                useDeep = true;
                break;
            }
        }
        if (!useDeep) {
            json.object();
            for (Map.Entry<?, ?> entry : value.entrySet()) {
                Object key = entry.getKey();
                // All keys were checked above to be CharSequences.
                json.key(key.toString());
                value(json, entry.getValue());
            }

            json.endObject();
        } else {
            serializeMapWithNonStringKeys(json, value);
        }
    }

    private static void serializeMapWithNonStringKeys(JSONStringer json, Map<?, ?> value) throws JSONException {
        json.object();
        // Output shape is {"cls":"flatmap","v":[[key,value],...]}, so the map {1:"a"} becomes
        // {"cls":"flatmap","v":[[1,"a"]]}.
        optKeyValue(json, "cls", "flatmap");
        json.key("v").array();
        for (Map.Entry<?, ?> entry : value.entrySet()) {
            json.array();
            Object key = entry.getKey();
            // Keys pass through value as well, so they may themselves be maps, lists or other
            // objects.
            value(json, key);
            value(json, entry.getValue());

            json.endArray();
        }

        json.endArray();

        json.endObject();
    }

    private static void serializeIterable(JSONStringer json, Iterable<?> value) throws JSONException {
        json.array();

        for (Object cc : value) {
            value(json, cc);
        }

        json.endArray();
    }

    private static void serializeArray(JSONStringer json, Object value) throws JSONException {
        // Reflection lets one path serve both object arrays and primitive arrays such as int[].
        int len = Array.getLength(value);

        json.array();
        for (int i = 0; i < len; ++i) {
            Object cc = Array.get(value, i);
            value(json, cc);
        }

        json.endArray();
    }

    private static void serializeThrowable(JSONStringer json, Throwable value) throws JSONException {
        json.object();

        // Only the class name and message are serialized.
        optKeyValue(json, "cls", value.getClass().getSimpleName());
        // A null message is omitted, so new RuntimeException() serializes as
        // {"cls":"RuntimeException"}.
        optKeyValue(json, "m", value.getMessage());

        json.endObject();
    }

    private static void serializeDefaultObject(JSONStringer json, Object value) throws JSONException {
        json.object();

        optKeyValue(json, "str", value.toString());

        json.endObject();
    }
  
}
