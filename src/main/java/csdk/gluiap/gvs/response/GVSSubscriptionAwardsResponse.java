/*
 * Parses the "renewals" array of a GVS response into Award records, one per renewal object.
 * Missing numbers default to 0, missing strings to null, and a missing isFreeTrial to false. A
 * JSONException is stored in jsonError instead of being thrown. getError is not overridden, so any
 * non-empty errorCode counts as an error. cast narrows a generic GVSResponse to this type.
 */
package csdk.gluiap.gvs.response;

import csdk.gluiap.util.ISerializableJsonObject;
import csdk.gluiap.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class GVSSubscriptionAwardsResponse extends GVSResponse {

    /**
     * One renewal as reported by the server. Times and counts are kept as the raw long values
     * sent, with 0 when absent.
     */
    public static class Award implements ISerializableJsonObject {
        public String renewalId;
        public long renewalTime;
        public long expiresTime;
        public String productId;
        public String store;
        public String gameId;
        public String userId;
        public String transactionId;
        public String renewalStatus;
        public long lastConsumedDate;
        public long consumedCount;
        public String[] consumedBy;
        public boolean isFreeTrial;

        @Override
        public void write(JSONStringer oToJson) throws JSONException {
            JsonUtil.optKeyValue(oToJson, "renewalId", renewalId);
            JsonUtil.optKeyValue(oToJson, "renewalTime", renewalTime);
            JsonUtil.optKeyValue(oToJson, "expiresTime", expiresTime);
            JsonUtil.optKeyValue(oToJson, "productId", productId);
            JsonUtil.optKeyValue(oToJson, "store", store);
            JsonUtil.optKeyValue(oToJson, "gameId", gameId);
            JsonUtil.optKeyValue(oToJson, "userId", userId);
            JsonUtil.optKeyValue(oToJson, "transactionId", transactionId);
            JsonUtil.optKeyValue(oToJson, "renewalStatus", renewalStatus);
            JsonUtil.optKeyValue(oToJson, "lastConsumedDate", lastConsumedDate);
            JsonUtil.optKeyValue(oToJson, "consumedCount", consumedCount);
            JsonUtil.optKeyValue(oToJson, "consumedBy", consumedBy);
            JsonUtil.optKeyValue(oToJson, "isFreeTrial", isFreeTrial);
        }
    }

    public Award[] awards;

    /**
     * Each renewal's fields are copied one by one. consumedBy is read as a nested array of
     * strings.
     */
    public static GVSSubscriptionAwardsResponse build(String jsonString) {
        GVSSubscriptionAwardsResponse ret = new GVSSubscriptionAwardsResponse();
        try {
            JSONObject json = new JSONObject(jsonString);

            JSONArray renewalsArray = json.optJSONArray("renewals");
            // A missing or empty array leaves awards null. A non-object entry leaves a null slot
            // at its index, so callers iterating awards must check each element.
            if (renewalsArray != null && renewalsArray.length() > 0) {
                ret.awards = new Award[renewalsArray.length()];
                for (int i = 0; i < renewalsArray.length(); ++i) {
                    JSONObject renewalJson = renewalsArray.optJSONObject(i);
                    if (renewalJson != null) {
                        ret.awards[i] = new Award();
                        ret.awards[i].renewalId = JsonUtil.optString(renewalJson,"renewalId", null);
                        // optLong with a fallback of 0 means a renewal with no times reads as 0,
                        // which cannot be told apart from a real zero timestamp.
                        ret.awards[i].renewalTime = renewalJson.optLong("renewalTime", 0);
                        ret.awards[i].expiresTime = renewalJson.optLong("expiresTime", 0);
                        ret.awards[i].productId = JsonUtil.optString(renewalJson,"productId", null);
                        ret.awards[i].store = JsonUtil.optString(renewalJson,"store", null);
                        ret.awards[i].gameId = JsonUtil.optString(renewalJson,"gameId", null);
                        ret.awards[i].userId = JsonUtil.optString(renewalJson,"userId", null);
                        ret.awards[i].transactionId = JsonUtil.optString(renewalJson,"transactionId", null);
                        ret.awards[i].renewalStatus = JsonUtil.optString(renewalJson,"renewalStatus", null);
                        ret.awards[i].lastConsumedDate = renewalJson.optLong("lastConsumedDate", 0);
                        ret.awards[i].consumedCount = renewalJson.optLong("consumedCount", 0);
                        ret.awards[i].isFreeTrial = renewalJson.optBoolean("isFreeTrial", false);
                        // consumedBy stays null when the key is missing or the array is empty,
                        // rather than becoming a zero-length array. Each element is read with null
                        // as its fallback.
                        JSONArray consumedByArray = renewalJson.optJSONArray("consumedBy");
                        if (consumedByArray != null && consumedByArray.length() > 0) {
                            ret.awards[i].consumedBy = new String[consumedByArray.length()];
                            for (int j = 0; j < consumedByArray.length(); ++j) {
                                ret.awards[i].consumedBy[j] = JsonUtil.optString(consumedByArray, j, null);
                            }
                        }
                    }
                }
            }
            // The error fields are read after the renewals, so a JSONException thrown earlier
            // leaves them null and sets jsonError instead.
            ret.errorCode = JsonUtil.optString(json,"errorCode",null);
            ret.errorDescription = JsonUtil.optString(json,"errorDescription",null);
        } catch (JSONException e) {
            ret.jsonError = e;
        }

        return ret;
    }

    /**
     * The awards array is written under "awards", not "renewals", so the written JSON does not use
     * the key that build reads.
     */
    @Override
    public void write(JSONStringer oToJson) throws JSONException {
        super.write(oToJson);
        JsonUtil.optKeyValue(oToJson, "awards", awards);
    }

    /**
     * Returns null both for a null argument and for any other GVSResponse subtype, because
     * instanceof is false for null.
     */
    public static GVSSubscriptionAwardsResponse cast(GVSResponse res) {
        return (res instanceof GVSSubscriptionAwardsResponse) ? (GVSSubscriptionAwardsResponse) res : null;
    }
}
