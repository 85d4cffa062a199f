/*
 * Static bridge that lets Unity call IGluAppTracking with plain strings. Each method parses its
 * JSON properties argument into a Map through toMap and forwards it, with the other arguments
 * unchanged, to the given tracking instance.
 */
package csdk.gluapptracking.unity;

import android.text.TextUtils;

import csdk.gluapptracking.IGluAppTracking;
import csdk.gluapptracking.util.Common;
import csdk.gluapptracking.util.JsonUtil;

import java.util.Map;

import org.json.JSONException;

/**
 * Wraps IGluAppTracking and converts all method parameters to and from the Java types and the types which Unity supports
 */
public class UnityMarshallingUtil {

    public static void logEvent(IGluAppTracking appTracking, String eventName, String propertiesJson) {
        appTracking.logEvent(eventName, toMap(propertiesJson));
    }

    public static void trackRevenue(IGluAppTracking appTracking, String purchaseName, double price, String properties) {
        appTracking.trackRevenue(purchaseName, price, toMap(properties));
    }

    /**
     * This overload is chosen by the second argument's type: a receipt String here, versus a
     * double price in the one above.
     */
    public static void trackRevenue(IGluAppTracking appTracking, String productId, String receipt, String properties) {
        appTracking.trackRevenue(productId, receipt, toMap(properties));
    }

    public static void setGlobalProperty(IGluAppTracking appTracking, String name, String value, boolean overwrite) {
        appTracking.setGlobalProperty(name, value, overwrite);
    }

    public static void setCustomProperties(IGluAppTracking appTracking, String properties) {
        appTracking.setCustomProperties(toMap(properties));
    }

    private static Map<String, Object> toMap(String json) {
        // Null or "" yields null rather than an empty map, so the tracker sees the properties as
        // absent. Invalid JSON surfaces as an unchecked exception from Common.propagate.
        if (TextUtils.isEmpty(json)) {
            return null;
        } else {
            try {
                return JsonUtil.parseJsonObject(json);
            } catch (JSONException e) {
                throw Common.propagate(e);
            }
        }
    }
}
