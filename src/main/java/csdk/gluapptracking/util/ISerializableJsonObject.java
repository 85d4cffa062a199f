package csdk.gluapptracking.util;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * Implement this interface to serialize your class into JSON.
 * <p>
 * <pre>
 * public class Foo implements ISerializableJsonObject {
 *   private int a;
 *   private String b;
 *
 *   &#64;Override
 *   public void write(JSONStringer json) throws JSONException {
 *     json
 *         .key("a").value(a)
 *         .key("b").value(b)
 *     ;
 *   }
 * }
 * </pre>
 */
public interface ISerializableJsonObject {
    /**
     * Writes the fields of this object into the given JSONStringer. When serialized through
     * {@link JsonUtil#value}, the call is already wrapped in {@link JSONStringer#object()} and
     * {@link JSONStringer#endObject()}.
     */
    void write(JSONStringer json) throws JSONException;
}
