package csdk.gluiap.util;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * Implement this interface to serialize your class into JSON. When serialized through
 * {@link JsonUtil}, the call is already wrapped in {@link JSONStringer#object()} and
 * {@link JSONStringer#endObject()}.
 */
public interface ISerializableJsonObject {
    void write(JSONStringer json) throws JSONException;
}
