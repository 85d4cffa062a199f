/*
 * Builds the JSON request bodies sent to the GVS service to validate or consume a Google purchase.
 * Both static builders first create AnalyticsData and a GVSIdentifier from the caller's ids. They
 * then wrap those in a body object and pass it to JsonUtil.toJson, which writes it through the
 * body's write method. buildValidateBody picks a subscription body or a one-time purchase body
 * from the product type, and rejects a receipt whose product id does not match the expected one.
 */
package csdk.gluiap.gvs.request;

import csdk.gluiap.InAppPurchaseProduct;
import csdk.gluiap.util.ISerializableJsonObject;
import csdk.gluiap.util.JsonUtil;
import csdk.gluiap.util.log.YLogger;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class GoogleGVSRequestBody {

    /**
     * Callers must handle a null result. For example, a receipt whose product id is "gems_100"
     * checked against a productId of "gems_500" logs a warning and returns null, so no body is
     * produced.
     */
    public static String buildValidateBody(JSONObject inAppItem, YLogger logger,
            String productId,
            InAppPurchaseProduct iapItem,
            boolean isRestore,
            String analyticsUserId,
            String analyticsGameId,
            String analyticsGamerId,
            String gvsGameId,
            String gvsSandboxId,
            String gvsUserId) {
        AnalyticsData analyticsData = AnalyticsData.build(logger, iapItem, analyticsGameId, analyticsGamerId);
        GVSIdentifier identifier = GVSIdentifier.build(logger, analyticsUserId, gvsGameId, gvsSandboxId, gvsUserId);
        ISerializableJsonObject item;
        String validatedProductId;
        // A null iapItem takes the one-time purchase path, the same as any type other than "subs".
        if (iapItem != null && iapItem.type.equals("subs")) {
            item = new SubscriptionValidateBody(inAppItem, analyticsData, identifier);
            // The subscription body keeps the parsed receipt in its receiptJson field, so the
            // product id is read from there. The purchase body is itself a receipt, so it exposes
            // productId directly.
            validatedProductId = ((SubscriptionValidateBody)item).receiptJson.productId;
        } else {
            item = new IAPValidateBody(inAppItem, isRestore, analyticsData, identifier);
            validatedProductId = ((IAPValidateBody)item).productId;
        }
        // A null receipt product id and a null productId argument both count as a mismatch.
        if (validatedProductId != null && validatedProductId.equals(productId)) {
            return JsonUtil.toJson(item);
        } else {
            logger.w("VALIDATION.REQUEST.BODY.ERROR", "m", "product ID mismatch.");
            return null;
        }
    }

    /**
     * The consume body carries no receipt and no product id, only analytics data and the
     * identifier. The same body type is built whatever the type of iapItem.
     */
    public static String buildConsumeBody(YLogger logger, InAppPurchaseProduct iapItem,
            String analyticsUserId,
            String analyticsGameId,
            String analyticsGamerId,
            String gvsGameId,
            String gvsSandboxId,
            String gvsUserId) {
        AnalyticsData analyticsData = AnalyticsData.build(logger, iapItem, analyticsGameId, analyticsGamerId);
        GVSIdentifier identifier = GVSIdentifier.build(logger, analyticsUserId, gvsGameId, gvsSandboxId, gvsUserId);
        ISerializableJsonObject item = new SubscriptionConsumeBody(analyticsData, identifier);
        return JsonUtil.toJson(item);
    }

    /**
     * Nests the receipt under a "receiptJson" key beside analyticsData and identifier.
     * IAPValidateBody instead puts the receipt fields at the top level.
     */
    private static class SubscriptionValidateBody implements ISerializableJsonObject {
        public final GoogleGVSReceipt receiptJson;
        public final AnalyticsData analyticsData;
        public final GVSIdentifier identifier;

        public SubscriptionValidateBody(JSONObject oReceiptJson, AnalyticsData aAnalyticsData, GVSIdentifier aIdentifier) {
            receiptJson = new GoogleGVSReceipt(oReceiptJson, true, false);
            analyticsData = aAnalyticsData;
            identifier = aIdentifier;
        }

        @Override
        public void write(JSONStringer oToJson) throws JSONException {
            JsonUtil.optKeyValue(oToJson, "receiptJson", receiptJson);
            JsonUtil.optKeyValue(oToJson, "analyticsData", analyticsData);
            JsonUtil.optKeyValue(oToJson, "identifier", identifier);
        }
    }

    /**
     * Extends the receipt, so its fields land at the top level of the body. write calls super
     * first, which puts the receipt keys ahead of analyticsData and identifier.
     */
    private static class IAPValidateBody extends GoogleGVSReceipt {
        public final AnalyticsData analyticsData;
        public final GVSIdentifier identifier;

        public IAPValidateBody(JSONObject receiptJson, boolean isRestore, AnalyticsData aAnalyticsData, GVSIdentifier aIdentifier) {
            super(receiptJson, false, isRestore);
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

    /**
     * Holds only the analytics data and the identifier, written as two keys in that order.
     */
    private static class SubscriptionConsumeBody implements ISerializableJsonObject {
        public final AnalyticsData analyticsData;
        public final GVSIdentifier identifier;

        public SubscriptionConsumeBody(AnalyticsData aAnalyticsData, GVSIdentifier aIdentifier) {
            analyticsData = aAnalyticsData;
            identifier = aIdentifier;
        }

        @Override
        public void write(JSONStringer oToJson) throws JSONException {
            JsonUtil.optKeyValue(oToJson, "analyticsData", analyticsData);
            JsonUtil.optKeyValue(oToJson, "identifier", identifier);
        }
    }
}
