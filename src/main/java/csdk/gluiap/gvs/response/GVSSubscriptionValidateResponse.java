/*
 * Parses a GVS subscription validation response into the error fields, a receiptValid flag, a
 * store status and a validation URL. A parse failure is kept in jsonError. getError reports a
 * failure both for server or parse errors and for a receipt the server did not mark valid.
 */
package csdk.gluiap.gvs.response;

import csdk.gluiap.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class GVSSubscriptionValidateResponse extends GVSResponse {

    public boolean receiptValid;
    public String storeStatus;
    public String validationUrl;

    public static GVSSubscriptionValidateResponse build(String jsonString) {
        GVSSubscriptionValidateResponse ret = new GVSSubscriptionValidateResponse();
        try {
            JSONObject json = new JSONObject(jsonString);
            ret.errorCode = JsonUtil.optString(json, "errorCode", null);
            ret.errorDescription = JsonUtil.optString(json, "errorDescription", null);
            // A missing receiptValid reads as false, so a response without the flag is treated as
            // invalid by getError.
            ret.receiptValid = json.optBoolean("receiptValid", false);
            ret.storeStatus = JsonUtil.optString(json, "storeStatus", null);
            ret.validationUrl = JsonUtil.optString(json, "validationUrl", null);
        } catch (JSONException e) {
            ret.jsonError = e;
        }

        return ret;
    }

    @Override
    public void write(JSONStringer oToJson) throws JSONException {
        super.write(oToJson);
        JsonUtil.optKeyValue(oToJson, "receiptValid", receiptValid);
        JsonUtil.optKeyValue(oToJson, "storeStatus", storeStatus);
        JsonUtil.optKeyValue(oToJson, "validationUrl", validationUrl);
    }

    /**
     * Errors from the base class come first; the receipt check applies only when there is none.
     * For example, an empty errorCode with receiptValid false gives "Receipt validated failed",
     * while a parse failure returns the JSONException itself.
     */
    @Override
    public  Throwable getError() {
        Throwable ret= super.getError();
        if (ret == null && !receiptValid) {
            return new Throwable("ResponseError: Receipt validated failed");
        }
        return ret;
    }
}
