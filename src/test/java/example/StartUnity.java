/*
 * Runs the game's Unity-side start on Robolectric. The test makes one activity and gives it to
 * UnityPlayer.currentActivity, then drives each plug-in in turn: app tracking, ads, in-app
 * purchase, customer support and analytics. Each plug-in goes through its unity factory and the
 * unity marshalling or bridge calls, with strings as the C# side passes them, and each step
 * destroys its plug-in before the next one starts. Work the plug-ins post to the main thread runs
 * only when the test idles the main looper. waitForMessage reads the log that UnityPlayer keeps of
 * sent messages, and that log is shared by every step.
 */
package example;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import csdk.gluads.IAdvertising;
import csdk.gluads.UnityGluAdsFactory;
import csdk.gluapptracking.IGluAppTracking;
import csdk.gluapptracking.unity.UnityGluAppTrackingFactory;
import csdk.gluapptracking.unity.UnityMarshallingUtil;
import csdk.glucentralservices.eventbus.IServerEventBus;
import csdk.glucentralservices.eventbus.ServerEventBus;
import csdk.glucustomersupport.IGluCustomerSupport;
import csdk.glucustomersupport.unity.UnityCustomerSupportFactory;
import csdk.gluiap.IInAppPurchase;
import csdk.gluiap.unity.UnityInAppPurchaseFactory;

import com.android.billingclient.api.BillingClient;

import standin.gvs.GvsServer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The Unity engine's part of the start (mvn -q -Pstart test): the plug-ins' unity factories are
 * created as the game's C# side would, with a game object that receives their messages through
 * UnityPlayer.UnitySendMessage (printed by the stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class StartUnity {
    @Test
    public void start() throws Exception {
        // setup() takes the activity through create, start and resume, so the plug-ins are handed
        // an activity in the resumed state.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // This is set before any factory is created, so code that reads
        // UnityPlayer.currentActivity sees the test's activity from the first step on.
        UnityPlayer.currentActivity = game;
        appTracking();
        ads();
        inAppPurchase();
        customerSupport();
        analytics(game);
    }

    /** App tracking through its unity factory and marshalling calls, as the C# side makes them. */
    private void appTracking() {
        // The first argument names the game object that receives the plug-in's messages. The JSON
        // config turns off config updates and gives Singular keys and a user ID.
        IGluAppTracking tracking = new UnityGluAppTrackingFactory().createAppTracking("AppTracking", "cookingdashx",
                "{\"userID\":\"player-1\",\"csdk\":{\"gluAppTracking\":{\"disabled\":{\"configUpdate\":true},"
                        + "\"singular\":{\"apiKey\":\"key\",\"apiSecret\":\"secret\",\"sendUserID\":true},\"firebase\":{}}}}");
        UnityMarshallingUtil.logEvent(tracking, "level_up", "{\"level\":3}");
        // An empty string in place of a JSON object covers an event with no parameters.
        UnityMarshallingUtil.logEvent(tracking, "tray_sold", "");
        UnityMarshallingUtil.trackRevenue(tracking, "EUR", 1.99, "{\"shop\":\"main\"}");
        UnityMarshallingUtil.setGlobalProperty(tracking, "tier", "gold", true);
        UnityMarshallingUtil.setCustomProperties(tracking,
                "{\"gdprApplies\":true,\"underAgeUser\":false,\"teen\":false,\"eaTargetedMarketing\":true}");
        // Destroyed before ads start, so the two plug-ins are never alive together.
        tracking.destroy();
    }

    /** Ads through their unity factory: privacy, then an interstitial; events reach the "Ads" game object. */
    private void ads() {
        IAdvertising ads = new UnityGluAdsFactory().createAdvertising("Ads", "",
                "{\"csdk\":{\"gluAds\":{\"ironSource\":{\"appKey\":\"is-key\",\"interstitialAdUnitId\":\"int-unit\"}}}}");
        Map<String, Object> privacy = new HashMap<>();
        // Only hasConsent is set to true. The result is gdprApplies=false, hasConsent=true,
        // ccpaApplies=false, ccpaOptOut=false, underAgeUser=false and teen=false.
        for (String flag : Arrays.asList("gdprApplies", "hasConsent", "ccpaApplies", "ccpaOptOut", "underAgeUser", "teen")) {
            privacy.put(flag, flag.equals("hasConsent"));
        }
        ads.setCustomProperties(privacy);
        // The main looper does not run posted work until it is idled. Idling after each call lets
        // that call's posted work finish before the next call starts.
        shadowOf(Looper.getMainLooper()).idle();
        ads.load("interstitial", "levelEnd", null);
        shadowOf(Looper.getMainLooper()).idle();
        ads.show("interstitial", "levelEnd", null);
        shadowOf(Looper.getMainLooper()).idle();
        ads.destroy();
    }

    /**
     * In-app purchase through its unity factory (jobs: create with remote config, query, buy, consume).
     * The store stand-in takes no payment, so the purchase fails and its consume reports no revenue.
     */
    private void inAppPurchase() throws Exception {
        // The server's url() becomes the validation endpoint in the remote config below. The
        // server is stopped at the end of this step.
        GvsServer gvs = GvsServer.start(60000);
        // Only coins_100 is registered, so the query below asks for one known product ID and one
        // unknown one.
        BillingClient.putProduct("{\"productId\":\"coins_100\",\"type\":\"inapp\",\"title\":\"100 coins\","
                + "\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"}");
        // the native core answers the plug-in's config request with the remote config
        IServerEventBus bus = ServerEventBus.getShared();
        String remote = "{\"csdk\":{\"gluIAP\":{\"iapValidation\":{\"endpoint\":\"" + gvs.url() + "\"}}}}";
        // The subscription is made before the plug-in is created, so a config request published
        // during creation is answered as well.
        Object core = bus.subscribe(bus.globalToken(), "core", Arrays.asList("#csdk.gluIAP.evt"), (b, token, name, data) -> {
            // Only configRequested gets a reply. Any other event the plug-in publishes on this
            // channel is ignored.
            if ("configRequested".equals(data.get("action"))) {
                Map<String, Object> reply = new HashMap<>();
                reply.put("jsonConfig", remote);
                reply.put("source", "remote");
                Map<String, Object> event = new HashMap<>();
                event.put("channel", "#csdk.gluIAP");
                event.put("action", "reconfigure");
                event.put("data", reply);
                bus.publish(bus.globalToken(), event);
            }
        });
        // The gluIAP config is empty here, so the validation endpoint can only come from the
        // remote config sent back by the handler above.
        IInAppPurchase iap = new UnityInAppPurchaseFactory().createInAppPurchase("Shop", "google", "{\"csdk\":{\"gluIAP\":{}}}");
        csdk.gluiap.unity.UnityMarshallingUtil.setUserID(iap, "player-1");
        csdk.gluiap.unity.UnityMarshallingUtil.queryProducts(iap, new String[]{"coins_100", "coins_999"});
        // The query result arrives asynchronously as a message to the "Shop" game object, so the
        // test waits for it before asking for a purchase.
        waitForMessage("AndroidInAppPurchaseOnQueryEvent");
        csdk.gluiap.unity.UnityMarshallingUtil.requestPurchase(iap, "coins_100");
        waitForMessage("purchaseFailed");
        csdk.gluiap.unity.UnityMarshallingUtil.consumePurchase(iap, "GPA.0000-unpaid", 0.99, "{\"shop\":\"main\"}");
        iap.destroy();
        // The bus is shared for the whole process, so without this the handler would keep
        // answering config requests after this step.
        bus.unsubscribe(core);
        gvs.stop();
    }

    /** Customer support through its unity factory; count and session events reach the "Support" game object. */
    private void customerSupport() {
        IGluCustomerSupport support = new UnityCustomerSupportFactory().createCustomerSupport("Support", "",
                "{\"csdk\":{\"gluCustomerSupport\":{\"disabled\":{\"configUpdate\":true},"
                        + "\"helpshift\":{\"appID\":\"cookingdashx_platform\",\"domainName\":\"support.example\"}}}}");
        // The login, metadata and FAQ calls all take their arguments as JSON strings, the form the
        // C# side passes.
        csdk.glucustomersupport.unity.UnityMarshallingUtil.login(support, "{\"GCC_LOGIN_INFO_USERID\":\"player-1\"}");
        csdk.glucustomersupport.unity.UnityMarshallingUtil.setMetadata(support, "{\"ltv\":120.5}", "[\"gold\"]", "{\"level\":\"n:12\"}");
        csdk.glucustomersupport.unity.UnityMarshallingUtil.showSingleFAQ(support, "42", "{}");
        csdk.glucustomersupport.unity.UnityMarshallingUtil.queryNotificationCount(support);
        shadowOf(Looper.getMainLooper()).idle();
        support.destroy();
    }

    /**
     * The loop runs at most 500 rounds of idle plus a 20 ms sleep, which is about 10 seconds. If
     * the text never appears, the method returns without throwing. It matches against the whole
     * message log, so a message sent earlier in the test also ends the wait.
     */
    private static void waitForMessage(String text) throws InterruptedException {
        for (int i = 0; i < 500 && !UnityPlayer.messages.toString().contains(text); i++) {
            // Idling runs the main-thread work the plug-in posted. The sleep gives its background
            // threads time to send the message.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Analytics as the C# side calls it: the factory, then the unity bridge with JSON strings; the records print. */
    private void analytics(Activity game) throws Exception {
        org.robolectric.shadows.ShadowChoreographer.setPaused(true); // the performance monitor asks for every frame
        // LocalHttps.start also makes HttpsURLConnection trust the server's certificate, so the
        // analytics HTTPS calls can reach this local server.
        com.sun.net.httpserver.HttpsServer server = testsupport.LocalHttps.start(new standin.analytics.AnalyticsServices("SE"));
        String url = testsupport.LocalHttps.url(server, "");
        // Both the geoPublish and sessionID endpoints point at the local server. The config names
        // "transaction" as a critical event, and a transaction event is logged last.
        com.nordanix.plugins.gluanalytics.Analytics analytics = new com.nordanix.plugins.gluanalytics.AnalyticsFactory(game).createAnalytics(
                "{\"build\":{\"buildTag\":\"Google Play\"},\"csdk\":{\"gluAnalytics\":{\"disabled\":{\"configUpdate\":true},"
                        + "\"gluAnalytics\":{\"applicationName\":\"CDX\",\"criticalEvents\":[\"transaction\"]},"
                        + "\"endpoint\":{\"geoPublish\":\"" + url + "/geoservice/v2/publishdetailed\",\"sessionID\":\"" + url + "\"}}}}", null);
        com.nordanix.plugins.gluanalytics.unity.UnityAnalyticsUtil.logEvent(analytics, "LEVEL_UP", "PROG", "level_3", "3", "", "{\"stars\":3}");
        com.nordanix.plugins.gluanalytics.unity.UnityAnalyticsUtil.logInAppPurchaseInUsd(analytics, 1.99, "coins_100", "level_3", "CAFE", "NORMAL", 10, 250, 600, null);
        com.nordanix.plugins.gluanalytics.unity.UnityAnalyticsUtil.logCurrencySource(analytics, 100, "sc", "daily_bonus", "bonus", null, null, null, 10, 350, 610, "");
        // The start and end calls use the same sample name, LOAD_LEVEL, so they form one
        // performance sample.
        com.nordanix.plugins.gluanalytics.unity.UnityAnalyticsUtil.perfSampleStart(analytics, "LOAD_LEVEL", 1, "{\"level\":3}");
        com.nordanix.plugins.gluanalytics.unity.UnityAnalyticsUtil.perfSampleEnd(analytics, "LOAD_LEVEL", null);
        // The property is set through the bridge and then read back through it, and the printed
        // values show what the plug-in holds.
        com.nordanix.plugins.gluanalytics.unity.UnityAnalyticsUtil.setCustomProperties(analytics, "{\"internalTargetedAds\":false}");
        com.nordanix.plugins.gluanalytics.CustomProperties properties = com.nordanix.plugins.gluanalytics.unity.UnityAnalyticsUtil.getCustomProperties(analytics);
        System.out.println("Unity analytics: usage sharing " + properties.usageSharing + ", targeted ads " + properties.internalTargetedAds);
        com.nordanix.plugins.gluanalytics.unity.UnityAnalyticsUtil.logEvent(analytics, "transaction", null, null, null, null, null);
        Thread.sleep(1000); // the records are submitted on the recorder's thread
        analytics.destroy();
        server.stop(0);
    }
}
