/*
 * Copies four receipt fields out of a store JSON object that uses capitalized keys, and writes
 * them back under camel-case keys. GameOrderId becomes orderId, OrderQueryToken becomes
 * orderQueryToken, ProductId becomes productId and Store becomes store.
 */
package csdk.gluiap.gvs.request;

import csdk.gluiap.util.ISerializableJsonObject;
import csdk.gluiap.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class UdpGVSReceipt implements ISerializableJsonObject {

    public String orderId;
    public String orderQueryToken;
    public String productId;
    public String store;

    /**
     * receiptJson must not be null. A missing key leaves its field null, because null is the
     * fallback passed to each optString call.
     */
    public UdpGVSReceipt(JSONObject receiptJson) {
        orderId = receiptJson.optString("GameOrderId", null);
        orderQueryToken = receiptJson.optString("OrderQueryToken", null);
        productId = receiptJson.optString("ProductId", null);
        store = receiptJson.optString("Store", null);
    }

    @Override
    public void write(JSONStringer oToJson) throws JSONException {
        JsonUtil.optKeyValue(oToJson, "orderId", orderId);
        JsonUtil.optKeyValue(oToJson, "orderQueryToken", orderQueryToken);
        JsonUtil.optKeyValue(oToJson, "productId", productId);
        JsonUtil.optKeyValue(oToJson, "store", store);
    }
}
