/*
 * Parses the result of consuming one subscription renewal. The top-level errorCode is checked
 * first, and the single entry of "consumeResponseList" is read only when that code is empty. The
 * entry's own errorCode and errorDescription replace the top-level ones. getError reports a
 * failure whenever success is false, even with no error code, but forgives
 * "RENEWAL_ALREADY_CONSUMED".
 */
package csdk.gluiap.gvs.response;

import android.text.TextUtils;

import csdk.gluiap.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class GVSSubscriptionConsumeResponse extends GVSResponse {

    public String renewalId;
    public String productId;
    public long   consumedDate;
    public boolean success;
    public long   consumedCount;
    public String[] consumedBy;

    public static GVSSubscriptionConsumeResponse build(String jsonString) {
        GVSSubscriptionConsumeResponse ret = new GVSSubscriptionConsumeResponse();
        try {
            JSONObject json = new JSONObject(jsonString);
            ret.errorCode = JsonUtil.optString(json, "errorCode", null);
            ret.errorDescription = JsonUtil.optString(json, "errorDescription", null);
            // success starts false, so any path that never reads an entry ends up reported as a
            // failed consume by getError.
            ret.success = false;
            if (TextUtils.isEmpty(ret.errorCode)) {
                JSONArray responses = json.optJSONArray("consumeResponseList");
                // Exactly one entry is required. With zero or two entries, every field keeps its
                // default and success stays false.
                if (responses != null && responses.length() == 1) {
                    JSONObject response = responses.optJSONObject(0);
                    ret.renewalId = JsonUtil.optString(response, "renewalId", null);
                    ret.productId = JsonUtil.optString(response, "productId", null);
                    ret.consumedDate = response.optLong("consumedDate", 0);
                    ret.success = response.optBoolean("success", false);
                    // These overwrite the top-level error fields, which were empty on this path,
                    // with the entry's own result.
                    ret.errorCode = JsonUtil.optString(response, "errorCode", null);
                    ret.errorDescription = JsonUtil.optString(response, "errorDescription", null);
                    ret.consumedCount = response.optLong("consumedCount", 0);
                    // consumedBy stays null when missing or empty. Each element falls back to
                    // null.
                    JSONArray consumedByArray = response.optJSONArray("consumedBy");
                    if (consumedByArray != null && consumedByArray.length() > 0) {
                        ret.consumedBy = new String[consumedByArray.length()];
                        for (int i = 0; i < consumedByArray.length(); ++i) {
                            ret.consumedBy[i] = JsonUtil.optString(consumedByArray, i, null);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            ret.jsonError = e;
        }

        return ret;
    }

    @Override
    public void write(JSONStringer oToJson) throws JSONException {
        super.write(oToJson);
        JsonUtil.optKeyValue(oToJson, "renewalId", renewalId);
        JsonUtil.optKeyValue(oToJson, "productId", productId);
        JsonUtil.optKeyValue(oToJson, "consumedDate", consumedDate);
        JsonUtil.optKeyValue(oToJson, "success", success);
        JsonUtil.optKeyValue(oToJson, "consumedCount", consumedCount);
        JsonUtil.optKeyValue(oToJson, "consumedBy", consumedBy);
    }

    /**
     * With no error and success true, it returns null. With no error and success false, it returns
     * "Consume failed". A non-empty code of "RENEWAL_ALREADY_CONSUMED" with no parse failure
     * returns null even though success is false. Any other code, or a parse failure, is returned
     * unchanged.
     */
    @Override
    public Throwable getError() {
        Throwable ret = super.getError();
        if (ret == null) {
            if (!success) {
                return new Throwable("ResponseError: Consume failed");
            }
        } else {
            if (jsonError == null && errorCode != null) {
                if (errorCode.equals("RENEWAL_ALREADY_CONSUMED")) {
                    ret = null;
                }
            }
        }
        return ret;
    }
}
