/*
 * Parses a subscription-query response from JSON text and writes it back out through a
 * JSONStringer. build never throws a JSONException. A parse failure is stored in jsonError and the
 * partly filled response is still returned. write emits the base-class fields first and then the
 * subscriptions array. cast narrows a generic response to this type, or yields null.
 */
package csdk.gluiap.gvs.response;

import csdk.gluiap.util.ISerializableJsonObject;
import csdk.gluiap.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class GVSSubscriptionsResponse extends GVSResponse {

    public Subscription[] subscriptions;

    public static GVSSubscriptionsResponse build(String data) {

        GVSSubscriptionsResponse resp = new GVSSubscriptionsResponse();
        try {
            JSONObject jobj = new JSONObject(data);

            JSONArray arr = jobj.optJSONArray("subscriptions");
            // When the key is missing, is not an array, or is an empty array, subscriptions stays
            // null rather than becoming an empty array.
            if(arr != null && arr.length() > 0) {
                // The array always matches the JSON array's length. An element that is not a JSON
                // object leaves a null slot, so for [{...}, 5] the length is 2 and index 1 is
                // null.
                resp.subscriptions = new Subscription[arr.length()];
                for (int i=0; i<arr.length(); i++) {
                    JSONObject subscr = arr.optJSONObject(i);
                    if(subscr != null) {
                        resp.subscriptions[i] = new Subscription();
                        resp.subscriptions[i].transactionId = JsonUtil.optString(subscr, "transactionId", null);
                        // Missing or non-numeric timestamps become 0, and a missing isFreeTrial
                        // becomes false.
                        resp.subscriptions[i].purchaseDate = subscr.optLong("purchaseDate", 0);
                        resp.subscriptions[i].productId = JsonUtil.optString(subscr, "productId", null);
                        resp.subscriptions[i].expiresDate = subscr.optLong("expiresDate", 0);
                        resp.subscriptions[i].isFreeTrial = subscr.optBoolean("isFreeTrial", false);
                    }
                }
            }

            // These are read only after the JSON text has parsed. If the constructor above throws,
            // both error fields stay null and only jsonError is set.
            resp.errorCode = JsonUtil.optString(jobj, "errorCode", null);
            resp.errorDescription = JsonUtil.optString(jobj, "errorDescription", null);
        }
        catch (JSONException je) {
            resp.jsonError = je;
        }
        return resp;
    }

    @Override
    public void write(JSONStringer writer) throws JSONException {
        super.write(writer);
        JsonUtil.optKeyValue(writer, "subscriptions", this.subscriptions);
    }

    public static class Subscription implements ISerializableJsonObject {
        public String transactionId;
        public long purchaseDate;
        public String productId;
        public long expiresDate;
        public boolean isFreeTrial;

        @Override
        public void write(JSONStringer writer) throws JSONException {
            JsonUtil.optKeyValue(writer, "transactionId", this.transactionId);
            JsonUtil.optKeyValue(writer, "purchaseDate", this.purchaseDate);
            JsonUtil.optKeyValue(writer, "productId", this.productId);
            JsonUtil.optKeyValue(writer, "expiresDate", this.expiresDate);
            JsonUtil.optKeyValue(writer, "isFreeTrial", this.isFreeTrial);
        }
    }

    public static GVSSubscriptionsResponse cast(GVSResponse genericResp) {
        if(genericResp instanceof  GVSSubscriptionsResponse) {
            return (GVSSubscriptionsResponse) genericResp;
        }
        // Also returns null for a null argument, because instanceof is false for null.
        return null;
    }
}
