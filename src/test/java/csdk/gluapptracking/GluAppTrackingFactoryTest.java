/*
 * Drives the app tracking object built by GluAppTrackingFactory under Robolectric and checks how
 * it starts, queues and forwards events, revenue, identity, push tokens and deep links, reading
 * results from the strings in Singular.sent and from the actions CoreBus reports as published.
 * Each test gets a fresh activity and bus in setUp, creates tracking from a variant of CONFIG made
 * by string replacement, drives it by direct calls or by messages sent on the bus, then asserts;
 * tearDown destroys tracking and stops the bus. Results that arrive asynchronously, such as
 * purchase validation once billing connects, are polled with bounded waits.
 */
package csdk.gluapptracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.singular.sdk.Singular;
import com.unity3d.player.UnityPlayer;

import csdk.gluapptracking.unity.UnityGluAppTrackingFactory;
import csdk.gluapptracking.util.JsonUtil;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import testsupport.CoreBus;

@RunWith(RobolectricTestRunner.class)
public class GluAppTrackingFactoryTest {
    /**
     * Single-quoted JSON that JsonUtil.parseJsonObject accepts as it is; the Unity test swaps the
     * quotes for double ones first. Tests build variants with plain String.replace, so every
     * replaced fragment must appear here exactly as written. Dropping the disabled block makes
     * tracking ask for remote config before starting, while the config as written starts Singular
     * during creation.
     */
    private static final String CONFIG = "{'userID':'player-1','csdk':{'gluAppTracking':{"
            + "'disabled':{'configUpdate':true},"
            + "'singular':{'apiKey':'key','apiSecret':'secret','sendUserID':true,'sendRevID':true,'logAdRevenue':true,"
            + "'eventExclusionList':['tutorial_step'],'trackIapRevenue':true,"
            + "'iapReceiptEnvironment':'production','iapValidationEndpoint':'http://127.0.0.1:9'},"
            + "'firebase':{},'forwardPushToken':{}}}}";

    private CoreBus core;
    private ActivityController<Activity> controller;
    private IGluAppTracking tracking;

    @Before
    public void setUp() {
        // Singular.sent is static, so it is cleared before each test; otherwise the exact-list
        // assertions would also see calls from earlier tests.
        Singular.sent.clear();
        // setup() takes the activity through create, start and resume, so tracking is built
        // against a resumed activity that tests can later pause and resume through the controller.
        controller = Robolectric.buildActivity(Activity.class).setup();
        // The bus is given the two event channels whose publications the tests read back through
        // published(action).
        core = new CoreBus("#csdk.gluAppTracking.evt", "#sdk.evt");
    }

    @After
    public void tearDown() {
        if (tracking != null) {
            tracking.destroy();
        }
        core.stop();
    }

    private IGluAppTracking create(String config) throws Exception {
        // Every test except the Unity deep-link one creates tracking here, with the app name "app"
        // and the parsed config.
        return new GluAppTrackingFactory(controller.get()).createAppTracking("app", JsonUtil.parseJsonObject(config));
    }

    private void coreSends(String channel, String action, String json) throws Exception {
        // Injects a message on the given channel; the JSON is parsed first, so single quotes work
        // here as they do in CONFIG.
        core.send(channel, action, JsonUtil.parseJsonObject(json));
    }

    /** Waits (bounded) until app tracking has published the action the given number of times. */
    private List<Map<String, Object>> awaitPublished(String action, int count) throws InterruptedException {
        // Polls at most 100 times at 50 ms, about five seconds, and then returns whatever has been
        // published even if the list is short, so callers check the size or index themselves.
        for (int i = 0; i < 100 && core.published(action).size() < count; i++) {
            Thread.sleep(50);
        }
        return core.published(action);
    }

    /**
     * Waits for the n-th validation request. The billing connection comes up asynchronously; a
     * purchase reported before it is up waits for the next resume, as the code intends.
     */
    private Map<String, Object> awaitValidation(int n) throws InterruptedException {
        // The resume is issued at most once; a second short wait is not retried.
        if (awaitPublished("validateInAppPurchase", n).size() < n) {
            tracking.onResume();
        }
        // get(n - 1) throws if the second wait also ends short, so the test fails with an index
        // error instead of hanging.
        return awaitPublished("validateInAppPurchase", n).get(n - 1);
    }

    @Test
    public void createTakesRemoteConfigThenStartsSingularAndReplaysQueuedCalls() throws Exception {
        // Without the disabled block, tracking requests remote config and holds calls instead of
        // starting Singular.
        tracking = create(CONFIG.replace("'disabled':{'configUpdate':true},", ""));
        tracking.logEvent("level_up");

        // Exactly one configRequested is published, and level_up is held because nothing reaches
        // Singular before the reply.
        assertEquals(1, core.published("configRequested").size());
        assertTrue(Singular.sent.isEmpty());

        Map<String, Object> reply = new HashMap<>();
        // The reply carries the config as a string with a changed apiKey, so init:remote-key shows
        // the remote config was used and not the one given at creation.
        reply.put("jsonConfig", CONFIG.replace("'apiKey':'key'", "'apiKey':'remote-key'"));
        reply.put("source", "remote");
        coreSends("#csdk.gluAppTracking", "reconfigure", JsonUtil.toJson(reply));

        // The order is checked: init, then session_attribution, then the held level_up replayed
        // after them.
        assertEquals(Arrays.asList("init:remote-key:player-1", "event:session_attribution", "event:level_up"), Singular.sent);
        assertEquals("4.9.2-3ed8ac0", core.published("initialized").get(0).get("version"));
        // revenueReportingStatusUpdated carries trackIapRevenue as read from the config.
        assertEquals(true, core.published("revenueReportingStatusUpdated").get(0).get("trackIapRevenue"));
    }

    @Test
    public void queuedEventWithoutPropertiesReachesSingularAndLaterCallsFollow() throws Exception {
        tracking = create(CONFIG.replace("'disabled':{'configUpdate':true},", ""));
        // An event with a null properties map must be held and replayed like a plain event,
        // keeping its place before the later call.
        tracking.logEvent("tray_sold", (Map<String, Object>) null);
        tracking.logEvent("level_up");

        Map<String, Object> reply = new HashMap<>();
        reply.put("jsonConfig", CONFIG);
        // This reply has no source field and still starts Singular with the config it carries.
        coreSends("#csdk.gluAppTracking", "reconfigure", JsonUtil.toJson(reply));

        assertEquals(Arrays.asList("init:key:player-1", "event:session_attribution", "event:tray_sold", "event:level_up"),
                Singular.sent);
    }

    @Test
    public void withoutReplyStartsWithTheDefaultConfigAfterTheTimeout() throws Exception {
        // The disabled block becomes a two-second configUpdate timeout, so with no reply tracking
        // falls back to the config it was created with.
        tracking = create(CONFIG.replace("'disabled':{'configUpdate':true},", "'configUpdate':{'timeoutInSec':2},"));
        assertTrue(Singular.sent.isEmpty());

        // Advancing the main looper by exactly the timeout fires the fallback, so the timeout is
        // scheduled on the main looper and not on wall-clock time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals("init:key:player-1", Singular.sent.get(0));
    }

    @Test
    public void logEventDropsExcludedNamesAndSendsProperties() throws Exception {
        // With eventBus disabled in place of configUpdate, Singular starts during creation, so the
        // calls below are sent straight away.
        tracking = create(CONFIG.replace("'configUpdate':true", "'eventBus':true"));
        Map<String, Object> properties = new HashMap<>();
        properties.put("level", 3);

        tracking.logEvent("tutorial_step");
        // earn_virtual_currency is dropped as well, though it is not in eventExclusionList, as the
        // expected calls show.
        tracking.logEvent("earn_virtual_currency", properties);
        tracking.logEvent("level_up", properties);

        // The properties are written as JSON after the event name: {"level":3}.
        assertEquals(Arrays.asList("init:key:player-1", "event:session_attribution", "event:level_up:{\"level\":3}"), Singular.sent);
    }

    @Test
    public void revenueReachesSingularAndFirebaseEventsReachCentralServices() throws Exception {
        // The full CONFIG starts Singular during creation.
        tracking = create(CONFIG);
        Map<String, Object> properties = new HashMap<>();
        properties.put("amt", 2.5);

        // A currency and amount with null properties send revenue with an empty property map, {}.
        tracking.trackRevenue("EUR", 1.99, null);
        // Revenue in USD tags the product as iap_pack and prefixes each extra property key with
        // p_, so amt becomes p_amt.
        tracking.trackRevenueInUsd("gems_100", 2.5, properties);
        // The bus message is reported in its localized currency and price (EUR 0.99), not in
        // priceInUSD.
        coreSends("#csdk.gluAppTracking", "trackRevenue",
                "{'productId':'gems_50','localizedCurrencyCode':'EUR','localizedPrice':0.99,'priceInUSD':1.09}");

        assertTrue(Singular.sent.contains("revenue:EUR:1.99:{}"));
        assertTrue(Singular.sent.contains("revenue:USD:2.5:{\"iap_pack\":\"gems_100\",\"p_amt\":2.5}"));
        assertTrue(Singular.sent.contains("revenue:EUR:0.99:{\"iap_pack\":\"gems_50\"}"));
        // Each of the three revenue paths also publishes one firebaseEvent, in call order:
        // purchase for the currency call, trackRevenue for the USD call, and one carrying sku for
        // the bus message.
        List<Map<String, Object>> firebase = core.published("firebaseEvent");
        assertEquals(3, firebase.size());
        assertEquals("purchase", firebase.get(0).get("name"));
        assertEquals("EUR", ((Map<?, ?>) firebase.get(0).get("data")).get("currency"));
        assertEquals("trackRevenue", firebase.get(1).get("name"));
        assertEquals("gems_50", ((Map<?, ?>) firebase.get(2).get("data")).get("sku"));
    }

    @Test
    public void playPurchaseIsReportedOnlyThroughServerValidation() throws Exception {
        // The billing client will report this product: 1990000 micros is 1.99 EUR, the price the
        // validation request must carry.
        BillingClient.putProduct("{'productId':'gems_100','type':'inapp','price_amount_micros':1990000,'price_currency_code':'EUR'}");
        tracking = create(CONFIG);

        tracking.trackRevenue("gems_100", "{'packageName':'com.playfirst.cookingdashx','purchaseToken':'tok-1'}", null);

        Map<String, Object> request = awaitValidation(1);
        assertEquals(1.99, (Double) request.get("localizedPrice"), 1e-9);
        assertEquals("EUR", request.get("localizedCurrencyCode"));
        assertEquals("tok-1", request.get("purchaseToken"));
        assertEquals("production", request.get("receiptEnvironment"));
        // baseUrl is the configured iapValidationEndpoint with the Google Play receipt path
        // appended.
        assertEquals("http://127.0.0.1:9/v2/receipt/store-receipt/googleplay", request.get("baseUrl"));
        // No revenue call reaches Singular; the purchase is only sent for server validation.
        assertTrue(Singular.sent.stream().noneMatch(s -> s.startsWith("revenue:")));

        // An invalid receipt keeps the row: it is sent again on resume.
        String nonce = (String) request.get("nonce");
        coreSends("#csdk.gluAppTracking.singular.evt", "inAppPurchaseValidated",
                "{'nonce':'" + nonce + "','receiptValid':false,'errorCode':'INVALID_RECEIPT'}");
        tracking.onResume();
        // The second request carries the same nonce, so the rejected purchase was sent again.
        assertEquals(nonce, awaitPublished("validateInAppPurchase", 2).get(1).get("nonce"));

        // The validated answer removes it: the next request is a new purchase's.
        coreSends("#csdk.gluAppTracking.singular.evt", "inAppPurchaseValidated", "{'nonce':'" + nonce + "','receiptValid':true}");
        tracking.onResume();
        tracking.trackRevenue("gems_100", "{'packageName':'com.playfirst.cookingdashx','purchaseToken':'tok-3'}", null);
        // Index 2 must be tok-3; if the validated purchase were still kept, the resume would have
        // published it third.
        assertEquals("tok-3", awaitPublished("validateInAppPurchase", 3).get(2).get("purchaseToken"));
    }

    @Test
    public void reInitOnANewIntentKeepsValidatingPurchases() throws Exception {
        BillingClient.putProduct("{'productId':'gems_100','type':'inapp','price_amount_micros':1990000,'price_currency_code':'EUR'}");
        tracking = create(CONFIG);
        // Pausing, giving the activity a new intent and resuming initialises Singular again, so
        // two init calls are recorded.
        controller.pause().get().setIntent(new Intent(Intent.ACTION_MAIN));
        controller.resume();
        assertEquals(2, Singular.sent.stream().filter(s -> s.startsWith("init:")).count());

        tracking.trackRevenue("gems_100", "{'packageName':'com.playfirst.cookingdashx','purchaseToken':'tok-2'}", null);

        // A purchase after the second init is still sent for validation, using the resume fallback
        // if billing is not yet connected.
        assertEquals("tok-2", awaitValidation(1).get("purchaseToken"));
    }

    @Test
    public void adRevenueFromTheAdsPlugInReachesSingular() throws Exception {
        tracking = create(CONFIG);

        // The ad revenue report reaches Singular with withNetworkName renamed to network_name.
        coreSends("#csdk.gluAppTracking.singular.evt", "singularAdRevenueReport",
                "{'extra':{'ad_platform':'LevelPlay','ad_currency':'USD','ad_revenue':0.02,'withNetworkName':'net'}}");
        // logAdRevenueInUSD becomes a custom revenue event in USD with the amount unchanged.
        coreSends("#csdk.gluAppTracking", "logAdRevenueInUSD", "{'revenue':0.03}");

        assertTrue(Singular.sent.contains("adRevenue:{ad_platform=LevelPlay, ad_currency=USD, ad_revenue=0.02, network_name=net}"));
        assertTrue(Singular.sent.contains("customRevenue:glu_ad_revenue:USD:0.03"));
    }

    @Test
    public void withoutAUserIdInTheConfigTheFirstSetUserIDReachesSingular() throws Exception {
        // With no userID in the config, the first setUserID is sent to Singular as a custom user
        // id.
        tracking = create(CONFIG.replace("'userID':'player-1',", ""));
        tracking.setUserID("player-2");

        assertTrue(Singular.sent.contains("setCustomUserId:player-2"));
    }

    @Test
    public void identityPropertiesAndPushToken() throws Exception {
        tracking = create(CONFIG);
        Map<String, Object> privacy = new HashMap<>();
        privacy.put("gdprApplies", true);
        privacy.put("underAgeUser", false);
        privacy.put("teen", false);
        privacy.put("eaTargetedMarketing", true);

        tracking.setUserID("player-2");
        // The repeated id produces only one setCustomUserId, as the expected list shows.
        tracking.setUserID("player-2");
        // A revenueID message and a setUserID on the #sdk channel also change the custom user id;
        // each change is followed by session_attribution.
        coreSends("#csdk.gluAppTracking", "revenueID", "{'id':'rev-9'}");
        coreSends("#sdk", "setUserID", "{'id':'player-3'}");
        tracking.setGlobalProperty("tier", "gold", true);
        tracking.setCustomProperties(privacy);
        tracking.setPushToken("push-1");

        // setCustomProperties with the privacy flags adds nothing to Singular.sent.
        assertEquals(Arrays.asList("init:key:player-1", "event:session_attribution",
                "setCustomUserId:player-2", "event:session_attribution",
                "setCustomUserId:rev-9", "event:session_attribution",
                "setCustomUserId:player-3", "event:session_attribution",
                "setGlobalProperty:tier=gold:true", "setFCMDeviceToken:push-1"), Singular.sent);
        // The push token is also published on the bus under val.
        assertEquals("push-1", core.published("setPushToken").get(0).get("val"));
    }

    @Test
    public void deepLinkRestartsTheLauncherAndReachesUnity() throws Exception {
        // Set before creation, since the Unity factory is not given an activity.
        UnityPlayer.currentActivity = controller.get();
        // The Unity factory takes the config as a double-quoted JSON string; its first argument
        // names the object that Unity messages address, as the AppTracking. prefix below shows.
        tracking = new UnityGluAppTrackingFactory().createAppTracking("AppTracking", "app",
                CONFIG.replace('\'', '"'));
        // Messages sent during creation are cleared, so only the deep-link message is counted.
        UnityPlayer.messages.clear();

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("cookingdashx://shop?item=gems_100"));
        // DeepLinkActivity starts another activity with the same VIEW data and finishes itself.
        Activity deepLink = Robolectric.buildActivity(DeepLinkActivity.class, view).setup().get();
        Intent launcher = shadowOf(deepLink).getNextStartedActivity();
        assertEquals(view.getData(), launcher.getData());
        assertTrue(deepLink.isFinishing());

        // Resuming the main activity and idling the main looper delivers the deep link.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, UnityPlayer.messages.size());
        assertTrue(UnityPlayer.messages.get(0).startsWith("AppTracking.AndroidAppTrackingOnDeepLinkEvent({"));
        // The Unity message escapes slashes as \/, while the bus publishes the plain URI under
        // deeplink.
        assertTrue(UnityPlayer.messages.get(0).contains("\"deepLink\":\"cookingdashx:\\/\\/shop?item=gems_100\""));
        assertEquals("cookingdashx://shop?item=gems_100", core.published("deepLink").get(0).get("deeplink"));
    }

    @Test
    public void destroyTellsCentralServicesAndStopsTracking() throws Exception {
        tracking = create(CONFIG);

        tracking.destroy();
        // After destroy, neither this event nor the ad revenue report below reaches Singular.
        tracking.logEvent("after_destroy");
        coreSends("#csdk.gluAppTracking.singular.evt", "singularAdRevenueReport",
                "{'extra':{'ad_platform':'LevelPlay','ad_currency':'USD','ad_revenue':0.02}}");
        // Cleared so tearDown does not destroy tracking a second time.
        tracking = null;

        // destroyed is published naming the component.
        assertEquals("GluAppTracking", core.published("destroyed").get(0).get("name"));
        assertEquals(Arrays.asList("init:key:player-1", "event:session_attribution"), Singular.sent);
    }
}
