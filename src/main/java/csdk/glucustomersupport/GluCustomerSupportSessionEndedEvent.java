/*
 * Carries the error from the end of a customer support session, or null, and writes it as the
 * single JSON key "error".
 */
package csdk.glucustomersupport;

import csdk.glucustomersupport.util.ISerializableJsonObject;
import csdk.glucustomersupport.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONStringer;

public class GluCustomerSupportSessionEndedEvent implements ISerializableJsonObject {

    public final Throwable error;

    public GluCustomerSupportSessionEndedEvent(Throwable error) {
        this.error = error;
    }

    @Override
    public void write(JSONStringer js) throws JSONException {
        // Whether a null error is written is left to JsonUtil.optKeyValue.
        JsonUtil.optKeyValue(js, "error", error);
    }
}
