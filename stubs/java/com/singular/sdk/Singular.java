// Stand-in for the Singular attribution SDK: keeps what it is sent and resolves a deep link it is given.
package com.singular.sdk;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Nothing reaches a server: init builds the resolved link from the intent's own query parameters,
 * with passthrough always null and deferred always false, where Singular's service resolves the
 * link and can report a passthrough value or a deferred link.
 */
public class Singular {
    /** Every call this SDK received, in order, e.g. "event:level_up". */
    public static final List<String> sent = Collections.synchronizedList(new ArrayList<String>());

    private static void keep(String call) {
        sent.add(call);
        System.out.println("Singular " + call);
    }

    public static void init(Context context, SingularConfig singularConfig) {
        keep("init:" + singularConfig.apiKey + ":" + singularConfig.customUserId);
        final SingularLinkHandler handler = singularConfig.linkHandler;
        final Uri link = singularConfig.linkIntent != null ? singularConfig.linkIntent.getData() : null;
        if (handler == null || link == null) {
            return;
        }
        // The link is resolved later, as the service would answer, on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<>();
                for (String name : link.getQueryParameterNames()) {
                    params.put(name, link.getQueryParameter(name));
                }
                handler.onResolved(new SingularLinkParams(link.toString(), null, false, params));
            }
        });
    }

    public static void event(String name) {
        keep("event:" + name);
    }

    public static void eventJSON(String name, JSONObject args) {
        keep("event:" + name + ":" + args);
    }

    public static void revenue(String currency, double amount, Map<String, Object> attributes) {
        keep("revenue:" + currency + ":" + amount + ":" + new JSONObject(attributes));
    }

    public static void customRevenue(String eventName, String currency, double amount) {
        keep("customRevenue:" + eventName + ":" + currency + ":" + amount);
    }

    public static void adRevenue(SingularAdData data) {
        keep("adRevenue:" + data);
    }

    public static void setCustomUserId(String id) {
        keep("setCustomUserId:" + id);
    }

    public static void setGlobalProperty(String key, String value, boolean overrideExisting) {
        keep("setGlobalProperty:" + key + "=" + value + ":" + overrideExisting);
    }

    public static void setFCMDeviceToken(String token) {
        keep("setFCMDeviceToken:" + token);
    }

    public static void setGCMDeviceToken(String token) {
        keep("setGCMDeviceToken:" + token);
    }
}
