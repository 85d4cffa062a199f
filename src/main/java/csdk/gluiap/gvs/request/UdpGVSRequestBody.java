/*
 * Builds the JSON validate request body for a receipt read by UdpGVSReceipt. It adds analytics
 * data and a GVS identifier built from the caller's ids, and JsonUtil.toJson writes everything as
 * one flat object. Unlike the Google builder, it has no subscription branch and no product id
 * check, so it has no null-returning branch of its own.
 */
package csdk.gluiap.gvs.request;

import csdk.gluiap.InAppPurchaseProduct;
import csdk.gluiap.util.ISerializableJsonObject;
import csdk.gluiap.util.JsonUtil;
import csdk.gluiap.util.log.YLogger;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class UdpGVSRequestBody {

    /**
     * The body is built from inAppItem alone. iapItem is used only to build the analytics data.
     */
    public static String buildValidateBody(JSONObject inAppItem, YLogger logger,
            InAppPurchaseProduct iapItem,
            String analyticsUserId,
            String analyticsGameId,
            String analyticsGamerId,
            String gvsGameId,
            String gvsSandboxId,
            String gvsUserId
    ) {
        AnalyticsData analyticsData = AnalyticsData.build(logger, iapItem, analyticsGameId, analyticsGamerId);
        GVSIdentifier identifier = GVSIdentifier.build(logger, analyticsUserId, gvsGameId, gvsSandboxId, gvsUserId);
        ISerializableJsonObject item = new IAPValidateBody(inAppItem, analyticsData, identifier);
        return JsonUtil.toJson(item);
    }

    /**
     * Subclasses the receipt so that orderId, orderQueryToken, productId and store sit at the top
     * level. super.write runs first, so those keys come before analyticsData and identifier.
     */
    private static class IAPValidateBody extends UdpGVSReceipt {
        public final AnalyticsData analyticsData;
        public final GVSIdentifier identifier;

        public IAPValidateBody(JSONObject inAppItem, AnalyticsData aAnalyticsData, GVSIdentifier aIdentifier) {
            super(inAppItem);
            analyticsData = aAnalyticsData;
            identifier = aIdentifier;
        }

        @Override
        public void write(JSONStringer oToJson) throws JSONException {
            super.write(oToJson);
            JsonUtil.optKeyValue(oToJson, "analyticsData", analyticsData);
            JsonUtil.optKeyValue(oToJson, "identifier", identifier);
        }
    }
}
