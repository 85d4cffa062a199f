/*
 * Turns a Play Billing result into a readable label for log lines and error messages.
 */
package csdk.gluiap.googlev3;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;

public class BillingUtils {

    /**
     * Maps the response code to the name of its BillingClient.BillingResponseCode constant and
     * adds a prefix, so OK gives BILLING_RESPONSE_RESULT_OK; only the code is read, and the
     * result's debug message is dropped.
     */
    public static String getBillingResult(BillingResult result) {
        String code;
        switch (result.getResponseCode()) {
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                code = "FEATURE_NOT_SUPPORTED";
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                code = "SERVICE_DISCONNECTED";
                break;
            case BillingClient.BillingResponseCode.OK:
                code = "OK";
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                code = "USER_CANCELED";
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                code = "SERVICE_UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                code = "BILLING_UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                code = "ITEM_UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                code = "DEVELOPER_ERROR";
                break;
            case BillingClient.BillingResponseCode.ERROR:
                code = "ERROR";
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                code = "ITEM_ALREADY_OWNED";
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                code = "ITEM_NOT_OWNED";
                break;
            case BillingClient.BillingResponseCode.NETWORK_ERROR:
                code = "NETWORK_ERROR";
                break;
            // Any code not listed above yields BILLING_RESPONSE_RESULT_Unknown rather than an
            // exception, so callers always get a non-null label.
            default:
                code = "Unknown";
                break;
        }
        // GoogleIAPImpl2 puts this same prefixed label into its StoreError messages, so callers
        // see the text that appears in the logs.
        return "BILLING_RESPONSE_RESULT_" + code;
    }
}
