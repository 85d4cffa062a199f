/*
 * Base for all GVS responses. It holds the server's error code and description plus any parse
 * failure, and getError turns them into one Throwable, which subclasses adjust for their own
 * codes.
 */
package csdk.gluiap.gvs.response;

import android.text.TextUtils;

import csdk.gluiap.util.ISerializableJsonObject;
import csdk.gluiap.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONStringer;

public abstract class GVSResponse implements ISerializableJsonObject {

    public String errorCode;
    public String errorDescription;
    public JSONException jsonError;

    /**
     * A parse failure takes precedence over the server code, and a null or empty errorCode means
     * no error. For example, code "BAD" with no description gives "ResponseError: BAD, null".
     */
    public Throwable getError() {
        Throwable ret = jsonError;
        if (ret == null && ! TextUtils.isEmpty(errorCode)) {
            ret = new Throwable("ResponseError: " + errorCode + ", " + errorDescription);
        }
        return ret;
    }

    @Override
    public void write(JSONStringer oToJson) throws JSONException {
        JsonUtil.optKeyValue(oToJson, "errorCode", errorCode);
        JsonUtil.optKeyValue(oToJson, "errorDescription", errorDescription);
        // Only the exception's message is written, so the exception type and stack trace are not
        // part of the JSON.
        if (jsonError != null) {
            JsonUtil.optKeyValue(oToJson, "jsonError", jsonError.getMessage());
        }
    }
}
