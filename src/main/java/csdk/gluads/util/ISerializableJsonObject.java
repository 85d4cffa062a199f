package csdk.gluads.util;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * Implement this interface to serialize your class into JSON.
 */
public interface ISerializableJsonObject {
    /**
     * Writes the fields of this object into the given JSONStringer. When serialized through
     * {@link JsonUtil#value}, the call is already wrapped in {@link JSONStringer#object()} and
     * {@link JSONStringer#endObject()}.
     */
    void write(JSONStringer json) throws JSONException;
}
