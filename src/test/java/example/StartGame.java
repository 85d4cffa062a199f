package example;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.playfirst.pfgamelibsx.PFNativeActivity;

import csdk.gluapptracking.GluAppTrackingFactory;
import csdk.gluapptracking.IGluAppTracking;
import csdk.gluapptracking.NativeAppTrackingListener;
import csdk.glucentralservices.eventbus.IServerEventBus;
import csdk.glucentralservices.eventbus.ServerEventBus;
import csdk.glucentralservices.kvstore.StringStore;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (mvn -q -Pstart test): Android launches the game under Robolectric, then this example
 * does the engine's part: it creates the plug-ins with a config, answers the bus's config requests
 * as the native core would, calls each job with real input and prints the events that come back.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
    /** Every event on the shared bus, printed as it passes. */
    static final IServerEventBus BUS = ServerEventBus.getShared();

    static Map<String, Object> event(String channel, String action, Map<String, Object> data) {
        Map<String, Object> event = new HashMap<>();
        event.put("channel", channel);
        event.put("action", action);
        event.put("sender", "game");
        event.put("data", data);
        return event;
    }

    @Test
    public void start() throws Exception {
        BUS.subscribe(BUS.globalToken(), "game", null,
                (bus, token, name, data) -> System.out.println("bus> " + data.get("channel") + " " + data.get("action") + " " + data.get("data")));
        centralServices();
        appTracking(Robolectric.buildActivity(PFNativeActivity.class).setup().get());
    }

    private void centralServices() {
        StringStore.set("*init", "glucentralservices");
        StringStore.set("AnalyticsID", "player-1");
        System.out.println("StringStore AnalyticsID = " + StringStore.get("AnalyticsID"));
        Map<String, Object> data = new HashMap<>();
        data.put("hello", "world");
        BUS.publish(BUS.globalToken(), event("#game", "started", data));
    }

    /** App tracking as the engine drives it: factory, native listener, each job; the core answers on the bus. */
    private void appTracking(Activity game) throws Exception {
        BUS.subscribe(BUS.globalToken(), "core.appTracking", Arrays.asList("#csdk.gluAppTracking.evt"), (bus, token, name, data) -> {
            Map<String, Object> request = (Map<String, Object>) data.get("data");
            if ("configRequested".equals(data.get("action"))) {
                Map<String, Object> reply = new HashMap<>();
                reply.put("jsonConfig", request.get("jsonConfig"));
                reply.put("source", "core");
                BUS.publish(BUS.globalToken(), event("#csdk.gluAppTracking", "reconfigure", reply));
            }
        });
        BillingClient.putProduct("{'productId':'gems_100','type':'inapp','price_amount_micros':1990000,'price_currency_code':'EUR'}");
        Map<String, Object> config = csdk.gluapptracking.util.JsonUtil.parseJsonObject("{'userID':'player-1','csdk':{'gluAppTracking':{"
                + "'singular':{'apiKey':'key','apiSecret':'secret','sendUserID':true,'sendRevID':true,'logAdRevenue':true,"
                + "'trackIapRevenue':true,'iapReceiptEnvironment':'production','iapValidationEndpoint':'http://127.0.0.1:9'},"
                + "'firebase':{},'forwardPushToken':{}}}}");
        IGluAppTracking tracking = new GluAppTrackingFactory(game).createAppTracking("cookingdashx", config);
        NativeAppTrackingListener listener = new NativeAppTrackingListener(7);
        tracking.setAppTrackingListener(listener);

        Map<String, Object> properties = new HashMap<>();
        properties.put("level", 3);
        tracking.logEvent("level_up", properties);
        tracking.trackRevenue("EUR", 1.99, null);
        tracking.trackRevenueInUsd("gems_100", 2.19, null);
        tracking.setUserID("player-2");
        tracking.setGlobalProperty("tier", "gold", true);
        tracking.setPushToken("push-token-1");
        Map<String, Object> ad = new HashMap<>();
        ad.put("extra", csdk.gluapptracking.util.JsonUtil.parseJsonObject("{'ad_platform':'LevelPlay','ad_currency':'USD','ad_revenue':0.02}"));
        BUS.publish(BUS.globalToken(), event("#csdk.gluAppTracking.singular.evt", "singularAdRevenueReport", ad));
        tracking.trackRevenue("gems_100", "{'packageName':'com.playfirst.cookingdashx','purchaseToken':'token-1'}", null);
        Thread.sleep(500); // the price lookup and the validation request run on the reporter's thread

        tracking.destroy();
        listener.destroy();
    }
}
