/*
 * Carries the error from the start of a customer support session, or null, and writes it as the
 * single JSON key "error".
 */
package csdk.glucustomersupport;

import csdk.glucustomersupport.util.ISerializableJsonObject;
import csdk.glucustomersupport.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONStringer;

public class GluCustomerSupportSessionStartedEvent implements ISerializableJsonObject {

    public final Throwable error;

    public GluCustomerSupportSessionStartedEvent(Throwable error) {
        this.error = error;
    }

    @Override
    public void write(JSONStringer js) throws JSONException {
        // Whether a null error is written is left to JsonUtil.optKeyValue.
        JsonUtil.optKeyValue(js, "error", error);
    }
}
