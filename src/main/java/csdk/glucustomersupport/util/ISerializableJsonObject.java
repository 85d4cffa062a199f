/*
 * Lets an object write its own keys inside a JSON object that JsonUtil opens.
 */
package csdk.glucustomersupport.util;

import org.json.JSONException;
import org.json.JSONStringer;

public interface ISerializableJsonObject
{
  public void write(JSONStringer jsonStringer)
    throws JSONException;
}
