/*
 * Builds an IInAppPurchase for a Unity game and routes everything it reports to a named Unity game
 * object. createInAppPurchase parses the optional JSON config, hands a lazy activity provider to
 * GluIAPFactory and attaches a listener. That listener turns each event, and each run command from
 * a store implementation, into JSON sent with UnitySendMessage under a fixed method name.
 */
package csdk.gluiap.unity;

import android.app.Activity;
import android.text.TextUtils;

import com.unity3d.player.UnityPlayer;

import csdk.gluiap.GluIAPFactory;
import csdk.gluiap.IInAppPurchase;
import csdk.gluiap.IInAppPurchaseListener;
import csdk.gluiap.PurchaseEvent;
import csdk.gluiap.QueryEvent;
import csdk.gluiap.QueryNotificationsEvent;
import csdk.gluiap.QuerySubscriptionAwardsEvent;
import csdk.gluiap.QuerySubscriptionsEvent;
import csdk.gluiap.util.Common;
import csdk.gluiap.util.JsonUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;

public class UnityInAppPurchaseFactory {
    public UnityInAppPurchaseFactory() {

    }

    public IInAppPurchase createInAppPurchase(String gameObject, String channelName, String configText) {
        // The activity is read from UnityPlayer each time the provider is called; a null activity
        // raises an Error, which handlers catching Exception do not catch.
        Callable<Activity> activityProvider = new Callable<Activity>() {
            @Override
            public Activity call() throws Exception {
                final Activity activity = UnityPlayer.currentActivity;
                if (activity == null) {
                    throw new Error("Current activity is null.");
                }
                return activity;
            }
        };

        Map<String, Object> config = null;
        // Empty or null config text leaves config null; malformed JSON is rethrown through
        // Common.propagate.
        try {
            if (!TextUtils.isEmpty(configText)) {
                config = JsonUtil.parseJsonObject(configText);
            }
        } catch (JSONException e) {
            throw Common.propagate(e);
        }

        final GluIAPFactory factory = new GluIAPFactory();
        // An empty channel name is passed on as null.
        final IInAppPurchase inAppPurchase = factory.createInAppPurchase(activityProvider, Common.emptyToNull(channelName), config);
        inAppPurchase.setInAppPurchaseListener(new UnityInAppPurchaseListener(gameObject));
        return inAppPurchase;
    }

    private static class UnityInAppPurchaseListener implements IInAppPurchaseListener {
        private final String gameObject;

        private UnityInAppPurchaseListener(String gameObject) {
            super();
            this.gameObject = gameObject;
        }

        @Override
        public void onPurchaseEvent(PurchaseEvent event) {
            UnityPlayer.UnitySendMessage(gameObject, "AndroidInAppPurchaseOnPurchaseEvent",
                    JsonUtil.toJson(event));
        }

        @Override
        public void onQueryEvent(QueryEvent event) {
            UnityPlayer.UnitySendMessage(gameObject, "AndroidInAppPurchaseOnQueryEvent",
                    JsonUtil.toJson(event));
        }

        @Override
        public void onQuerySubscriptionsEvent(QuerySubscriptionsEvent event) {
            UnityPlayer.UnitySendMessage(gameObject, "AndroidInAppPurchaseOnQuerySubscriptionsEvent",
                    JsonUtil.toJson(event));
        }

        @Override
        public void onQuerySubscriptionAwardsEvent(QuerySubscriptionAwardsEvent event) {
            UnityPlayer.UnitySendMessage(gameObject, "AndroidInAppPurchaseOnQuerySubscriptionAwardsEvent",
                    JsonUtil.toJson(event));
        }

        @Override
        public void onQueryNotificationsEvent(QueryNotificationsEvent event) {
            UnityPlayer.UnitySendMessage(gameObject, "AndroidInAppPurchaseOnQueryNotificationsEvent",
                    JsonUtil.toJson(event));
        }

        @Override
        public void run(String competitorName, String command, Object... params) {
            Map<String, Object> calldata = new HashMap<>();
            calldata.put("caller", competitorName);
            calldata.put("cmd", command);

            Map<Object, Object> paramsMap = null;
            // With no varargs the array is empty, not null, giving an empty map; only an explicit
            // null array sends null params.
            if (params != null) {
                paramsMap = new HashMap<>();
                for (int i=0; i<params.length; i += 2) {
                    paramsMap.put(params[i], params[i+1]);
                }
            }
            calldata.put("params", paramsMap);

            final String calldataText = JsonUtil.toJson(calldata);

            UnityPlayer.UnitySendMessage(gameObject, "AndroidInAppPurchaseOnCall",  calldataText);
        }
    }
}
