/*
 * Static entry points for Unity calls into an IInAppPurchase, each forwarding to the matching
 * method after adapting arguments: empty strings become null, the product ID array becomes a list,
 * and JSON text becomes a map.
 */
package csdk.gluiap.unity;

import android.text.TextUtils;

import csdk.gluiap.IInAppPurchase;
import csdk.gluiap.util.Common;
import csdk.gluiap.util.JsonUtil;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONException;

@SuppressWarnings("unused")
public class UnityMarshallingUtil {

    public static void queryProducts(IInAppPurchase caller, String[] productIds) {
        caller.queryProducts(Arrays.asList(productIds));
    }

    public static void requestPurchase(IInAppPurchase caller, String productId) {
        caller.requestPurchase(Common.emptyToNull(productId));
    }

    public static void consumePurchase(IInAppPurchase caller, String transactionId, double orderAmount, String jsonData) {
        // orderAmount passes through unchanged; jsonData goes through toMap.
        caller.consumePurchase(Common.emptyToNull(transactionId), orderAmount, toMap(jsonData));
    }

    public static void querySubscriptions(IInAppPurchase caller) {
        caller.querySubscriptions();
    }

    public static void querySubscriptionAwards(IInAppPurchase caller) {
        caller.querySubscriptionAwards();
    }

    public static void queryNotifications(IInAppPurchase caller) {
        caller.queryNotifications();
    }

    public static void consumeNotification(IInAppPurchase caller, String notificationId) {
        // notificationId is passed unchanged, unlike most other string arguments.
        caller.consumeNotification(notificationId);
    }

    public static void restorePurchases(IInAppPurchase caller) {
        caller.restorePurchases();
    }

    public static void setUserID(IInAppPurchase caller, String userID) {
        caller.setUserID(Common.emptyToNull(userID));
    }

    public static String internal_getConsumeRequestBody(IInAppPurchase caller, String transactionId, String purchaseToken) {
        String result = caller.internal_getConsumeRequestBody(transactionId, purchaseToken);
        // A null body is returned as an empty string.
        if (result == null) {
            result = "";
        }
        return result;
    }


    /**
     * Null or empty text gives null; malformed JSON is rethrown through Common.propagate.
     */
    private static Map<String, Object> toMap(String jsonData) {
        Map<String, Object> result = null;

        if (!TextUtils.isEmpty(jsonData)) {
            try {
                result = JsonUtil.parseJsonObject(jsonData);
            } catch (JSONException e) {
                throw Common.propagate(e);
            }
        }

        return result;
    }
}
