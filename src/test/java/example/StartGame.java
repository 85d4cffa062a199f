/*
 * Boots the game under Robolectric and then plays the engine's part for each plug-in in turn. It
 * runs the launcher until it starts the game activity, then calls central services, Java tools,
 * app tracking, ads, social, customer support, analytics and the game-side plug-ins with realistic
 * input, printing what comes back. The subscriber registered first in start() prints every event
 * on the shared bus, and several steps add their own subscribers that answer configRequested with
 * reconfigure, as the native core would. Much of the work is asynchronous, so steps idle the main
 * looper, poll with sleeps or wait a fixed time before reading results.
 */
package example;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.google.android.vending.expansion.downloader_impl.DownloaderActivity;
import com.google.android.gms.games.PlayGames;
import com.nordanix.plugins.acustomersupport.Cocos2dCustomerSupport;
import com.nordanix.plugins.acustomersupport.CustomerSupportFactory;
import com.nordanix.plugins.ajavatools.AJTGameInfo;
import com.nordanix.plugins.ajavatools.AJTUI;
import com.nordanix.plugins.ajavatools.AJavaTools;
import com.nordanix.plugins.asocial.ASocial;
import com.nordanix.plugins.asocial.Cocos2dAFacebook;
import com.nordanix.plugins.asocial.amazon.AmazonGameCircleGlu;
import com.nordanix.plugins.asocial.google.AppInvites;
import com.nordanix.plugins.asocial.playgameservices.PlayGameServicesGluV2;
import com.nordanix.plugins.asocial.unity.UnityAmazonGameCircleCallbacks;
import com.nordanix.plugins.asocial.unity.UnityAppInvitesCallbacks;
import com.nordanix.plugins.asocial.unity.UnityPlayGameServicesCallbacks;
import com.nordanix.plugins.aunityinstaller.AndroidActivityListeners;
import com.nordanix.plugins.aunityinstaller.Cocos2dLauncherActivity;
import com.nordanix.plugins.aunityinstaller.GluInstallReferrerBroadcastReceiver;
import com.playfirst.pfgamelibsx.PFNativeActivity;

import csdk.gluads.CustomAction;
import csdk.gluads.GluAdsFactory;
import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.PlacementEvent;
import csdk.gluads.Reward;
import csdk.gluapptracking.DeepLinkActivity;
import csdk.gluapptracking.GluAppTrackingFactory;
import csdk.gluapptracking.IGluAppTracking;
import csdk.gluapptracking.NativeAppTrackingListener;
import csdk.glucentralservices.eventbus.IServerEventBus;
import csdk.glucentralservices.eventbus.ServerEventBus;
import csdk.glucentralservices.kvstore.StringStore;
import csdk.glucustomersupport.push.GluCSFirebaseMessagingService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (mvn -q -Pstart test): Android launches the game under Robolectric, then this example
 * does the engine's part: it creates the plug-ins with a config, answers the bus's config requests
 * as the native core would, calls each job with real input and prints the events that come back.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
    /** Every event on the shared bus, printed as it passes. */
    static final IServerEventBus BUS = ServerEventBus.getShared();

    /**
     * Builds a bus message in the shape the subscribers read: channel, action, sender and data.
     * Every message built here is sent as "game".
     */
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
        // Subscribed before anything else, with no channel list, so even the launcher's and the
        // plug-ins' first events are printed.
        BUS.subscribe(BUS.globalToken(), "game", null,
                (bus, token, name, data) -> System.out.println("bus> " + data.get("channel") + " " + data.get("action") + " " + data.get("data")));
        ActivityController<Cocos2dLauncherActivity> game = launchGame();

        // The engine's part: each plug-in's example runs in the game screen.
        centralServices();
        // Java tools run after launchGame, because they rely on AJavaTools having been started by
        // the launcher.
        javaTools(game.get());
        // App tracking gets the controller rather than the activity, because it pauses and resumes
        // the game screen.
        appTracking(game);
        ads(game.get());
        social(game.get());
        customerSupport(game.get());
        analytics(game.get());
        gamePlugins(game.get());
    }

    /**
     * Android's part: it starts the launcher, which checks for updates (the config host is
     * unreachable here, so it carries on) and the expansion file (off in raw/properties), reads
     * the advertising id and starts the game screen its properties name.
     */
    private ActivityController<Cocos2dLauncherActivity> launchGame() throws InterruptedException {
        // The intent is the one Android sends for the launcher icon, aimed at the downloader
        // activity that acts as the launcher.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), DownloaderActivity.class);
        DownloaderActivity launcher = Robolectric.buildActivity(DownloaderActivity.class, launch).setup().get();
        // Polls up to 200 times at 50 ms each, about 10 seconds in all, idling the main looper
        // every round so posted work runs, until the launcher finishes.
        for (int i = 0; i < 200 && !launcher.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The launcher's hand-off is read back from the shadow as the next started activity; it
        // names the game screen class and is reused to build that screen with the same extras.
        Intent started = shadowOf(launcher).getNextStartedActivity();
        System.out.println("launcher started " + started.getComponent().getClassName());
        // setup() takes the game activity through create, start and resume, as Android would on
        // launch.
        ActivityController<Cocos2dLauncherActivity> game = Robolectric.buildActivity(Cocos2dLauncherActivity.class, started).setup();
        System.out.println("game screen " + game.get() + ", package code path " + game.get().getPackageCodePath());
        return game;
    }

    /** Java tools as the engine calls them; the launcher already started AJavaTools. */
    private void javaTools(Activity game) {
        System.out.println("AJavaTools advertising id = " + AJavaTools.getAdvertisingId() + ", opted out = " + AJavaTools.getAdvertisingIdOptOutFlag());
        // The value is read back as cents, so 499 stands for 4.99.
        AJavaTools.setLifetimeValue(499);
        System.out.println("AJavaTools lifetime value = " + AJavaTools.getLifetimeValue() + " cents");
        AJTGameInfo info = new AJTGameInfo(game, null);
        System.out.println("AJTGameInfo " + info.getPackageName() + " " + info.getVersionName() + " (" + info.getVersionCode() + "), files " + info.getFilesPath());
        // AJTUI gets the activity through a supplier and runs the second lambda as its exit
        // action.
        AJTUI ui = new AJTUI(() -> game, () -> System.out.println("AJTUI exit action"), 200, 200);
        ui.showExitPrompt(which -> System.out.println("AJTUI exit prompt answered " + which));
        // Robolectric shows the dialog but nobody presses it, so the positive button of the latest
        // dialog is clicked to answer the exit prompt.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ui.showToast("Welcome back, chef");
        // Idling lets any work posted for the toast run before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("AJTUI toast = " + ShadowToast.getTextOfLatestToast());
    }

    private void centralServices() {
        StringStore.set("*init", "glucentralservices");
        // The analytics id is written and read back through the string store before the bus event
        // is sent.
        StringStore.set("AnalyticsID", "player-1");
        System.out.println("StringStore AnalyticsID = " + StringStore.get("AnalyticsID"));
        Map<String, Object> data = new HashMap<>();
        data.put("hello", "world");
        // A plain event on the "#game" channel shows the bus passing any payload to the printing
        // subscriber.
        BUS.publish(BUS.globalToken(), event("#game", "started", data));
    }

    /** App tracking as the engine drives it: factory, native listener, each job; the core answers on the bus. */
    private void appTracking(ActivityController<? extends PFNativeActivity> controller) throws Exception {
        Activity game = controller.get();
        // Listens on the plug-in's ".evt" channel and answers configRequested by sending the
        // requested jsonConfig back unchanged on the plug-in's channel as reconfigure with source
        // "core", the way the native core does.
        BUS.subscribe(BUS.globalToken(), "core.appTracking", Arrays.asList("#csdk.gluAppTracking.evt"), (bus, token, name, data) -> {
            Map<String, Object> request = (Map<String, Object>) data.get("data");
            if ("configRequested".equals(data.get("action"))) {
                Map<String, Object> reply = new HashMap<>();
                reply.put("jsonConfig", request.get("jsonConfig"));
                reply.put("source", "core");
                BUS.publish(BUS.globalToken(), event("#csdk.gluAppTracking", "reconfigure", reply));
            }
        });
        // Registers the product that the USD revenue call and the receipt-based revenue call look
        // up; 1990000 micros is 1.99 EUR.
        BillingClient.putProduct("{'productId':'gems_100','type':'inapp','price_amount_micros':1990000,'price_currency_code':'EUR'}");
        // The config sets player-1 as the user, so the later setUserID call shows the change to
        // player-2.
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
        // Revenue is reported once as 1.99 in EUR and once for the product in USD at 2.19, so both
        // paths run.
        tracking.trackRevenue("EUR", 1.99, null);
        tracking.trackRevenueInUsd("gems_100", 2.19, null);
        tracking.setUserID("player-2");
        // The third argument is passed as it stands.
        tracking.setGlobalProperty("tier", "gold", true);
        tracking.setPushToken("push-token-1");
        Map<String, Object> ad = new HashMap<>();
        ad.put("extra", csdk.gluapptracking.util.JsonUtil.parseJsonObject("{'ad_platform':'LevelPlay','ad_currency':'USD','ad_revenue':0.02}"));
        // Ad revenue arrives as a bus event on the Singular ".evt" channel rather than as a method
        // call, with the report under "extra".
        BUS.publish(BUS.globalToken(), event("#csdk.gluAppTracking.singular.evt", "singularAdRevenueReport", ad));
        // This overload takes a receipt JSON instead of an amount, so the product's price has to
        // be looked up and the purchase sent to the validation endpoint.
        tracking.trackRevenue("gems_100", "{'packageName':'com.playfirst.cookingdashx','purchaseToken':'token-1'}", null);
        Thread.sleep(500); // the price lookup and the validation request run on the reporter's thread

        // Android opens a link: DeepLinkActivity restarts the launcher; the game resumes and Singular resolves the link.
        Activity deepLink = Robolectric.buildActivity(DeepLinkActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("cookingdashx://shop?item=gems_100"))).setup().get();
        // What the deep-link activity started is printed to show the launcher being restarted with
        // the link.
        System.out.println("DeepLinkActivity started " + shadowOf(deepLink).getNextStartedActivity());
        controller.pause().resume();
        // Idling after the resume lets the work posted during resume, such as resolving the link,
        // run before tracking is destroyed.
        shadowOf(Looper.getMainLooper()).idle();

        // The tracking and its native listener each hold their own resources, so both are
        // destroyed.
        tracking.destroy();
        listener.destroy();
    }

    /** Ads as the engine drives them: factory, privacy, an interstitial and a rewarded video; the core pushes gems data. */
    private void ads(final Activity game) throws Exception {
        // The config caps levelEnd interstitials at 1, which is why the loop's second load is
        // refused, and maps the extraLife placement to a reward of 5 gems.
        Map<String, Object> config = csdk.gluads.util.JsonUtil.parseJsonObject("{'csdk':{'gluAds':{"
                + "'ironSource':{'appKey':'is-key','interstitialAdUnitId':'int-unit','rewardedInsterstitialAdUnitId':'rv-unit',"
                + "'rewards':{'extraLife':{'reward':'gems','amount':5}}},'frequency':{'interstitial':{'levelEnd':{'cap':1}}},"
                + "'tapjoy':{'sdkKey':'tj-key','offerWallDefaultPlacementId':'offerwall'}}}}");
        // The factory gets the activity through a supplier; the second argument is null.
        IAdvertising ads = new GluAdsFactory().createAdvertising(() -> game, null, config);
        ads.setAdvertisingListener(new IAdvertisingListener() {
            @Override
            public void onPlacementEvent(PlacementEvent e) {
                System.out.println("ads> " + csdk.gluads.util.JsonUtil.toJson(e));
            }

            @Override
            public void onCustomActionReceived(CustomAction a) {
            }

            @Override
            public void onRewardReceived(Reward r) {
                System.out.println("ads> reward " + r.toJson());
            }
        });
        Map<String, Object> privacy = new HashMap<>();
        // Every flag is false except hasConsent, so the privacy settings read as consent given,
        // with no GDPR, CCPA, under-age or teen restrictions.
        for (String flag : Arrays.asList("gdprApplies", "hasConsent", "ccpaApplies", "ccpaOptOut", "underAgeUser", "teen")) {
            privacy.put(flag, flag.equals("hasConsent"));
        }
        privacy.put("userID", "player-1");
        ads.setCustomProperties(privacy);
        shadowOf(Looper.getMainLooper()).idle(); // every network reports its privacy stage: init

        // There are two load and show rounds, and idling after each call lets the posted callbacks
        // run and print before the next call is made.
        for (int i = 0; i < 2; i++) {
            ads.load("interstitial", "levelEnd", null); // the second is capped by the config
            shadowOf(Looper.getMainLooper()).idle();
            ads.show("interstitial", "levelEnd", null);
            shadowOf(Looper.getMainLooper()).idle();
        }

        ads.load("rewardedInterstitial", "extraLife", null); // refused: no gems data yet
        Map<String, Object> gems = new HashMap<>();
        gems.put("gemsData", "{\"playerId\":\"player-1\",\"analyticDeviceId\":\"device-1\"}");
        // The gems data carries the player and device ids; once it has arrived, the same load is
        // accepted.
        BUS.publish(BUS.globalToken(), event("#csdk.gluAds", "setGemsData", gems));
        ads.load("rewardedInterstitial", "extraLife", null);
        shadowOf(Looper.getMainLooper()).idle();
        // Showing the rewarded placement is what produces the reward printed by onRewardReceived.
        ads.show("rewardedInterstitial", "extraLife", null);
        shadowOf(Looper.getMainLooper()).idle();
        ads.destroy();
    }

    /**
     * Social as the engine drives it: Facebook bridge (switched off in code: login reports false),
     * lifecycle and activity results through ASocial; Play Games, GameCircle and App Invites with
     * their callbacks (the tree's only ones are the Unity ones). The outside apps' answers are
     * given as activity results; the stand-ins' settings name the players.
     */
    private void social(Cocos2dLauncherActivity game) throws Exception {
        // The looper is idled after each group of calls, so the callbacks posted to it run and
        // print in order.
        ShadowLooper looper = Shadows.shadowOf(Looper.getMainLooper());
        ASocial.Init(false);
        // Registering ASocial as a static listener on the game activity makes it receive the
        // lifecycle calls and activity results the activity forwards.
        game.addListener("asocial", AndroidActivityListeners.createStaticListener(ASocial.class.getName()));
        Cocos2dAFacebook facebook = new Cocos2dAFacebook(() -> game);
        facebook.login(false);
        System.out.println("Facebook isLoggedIn = " + facebook.isLoggedIn());
        facebook.postStory("https://game.example/story", "https://game.example/dish.png", "New dish", "Caption", "I cooked it");
        // answer() delivers the result for the screen the post just started, with the published
        // post's id under post_id.
        answer(game, Activity.RESULT_OK, new Intent().putExtra("post_id", "post-1"));
        facebook.sendInvite("friend-1", "Come and cook", "Invite", new String[] {"gift", "coins"});
        // The first invite is answered with the recipients under "to" and the second is cancelled
        // with no data, so both result paths run.
        answer(game, Activity.RESULT_OK, new Intent().putExtra("to", new String[] {"friend-1"}));
        facebook.sendInvite("friend-2", "Come and cook", "Invite", null);
        answer(game, Activity.RESULT_CANCELED, null);
        facebook.setBusinessToken("token-old", "token-new");
        // The token stored under token-old is read back with the same key.
        System.out.println("Facebook business token = " + facebook.getBusinessToken("token-old"));
        looper.idle(); // the GL thread: the engine callbacks print

        // The system properties are set before the client is created, and they name the signed-in
        // player and the achievements.
        System.setProperty("playgames.player", "g-player-1:Chef");
        System.setProperty("playgames.achievements", "CgkIachievement1,CgkIachievement2/10");
        // The new instance is not kept, because every call below goes through static methods.
        new PlayGameServicesGluV2(facebook, new UnityPlayGameServicesCallbacks("PlayGames"));
        PlayGameServicesGluV2.Init(0);
        // Calling onStart and onResume through ASocial drives the sign-in as the activity's
        // lifecycle would.
        ASocial.onStart();
        ASocial.onResume();
        looper.idle();
        System.out.println("Play Games player = " + PlayGameServicesGluV2.GetCurrentPlayerID());
        // Progress of 30 is set on achievement_2, and the print below reads it back as a
        // percentage.
        PlayGameServicesGluV2.UpdateAchievement("achievement_2", 30f, true);
        PlayGameServicesGluV2.UnlockAchievement("achievement_1", true);
        PlayGameServicesGluV2.SubmitScore("leaderboard_1", 4200, true);
        PlayGameServicesGluV2.onShowAchievementsRequested();
        looper.idle();
        System.out.println("Play Games achievement_2 = " + PlayGameServicesGluV2.GetAchievementProgress("achievement_2") + " %, score " + PlayGames.scores);

        System.setProperty("gamecircle.player", "amzn-1:Chef");
        System.setProperty("gamecircle.achievements", "first_dish");
        // GameCircle is set up with the Facebook bridge and Unity callbacks addressed to the game
        // object GameCircle; the flags are passed as they stand.
        AmazonGameCircleGlu.Init(facebook, new UnityAmazonGameCircleCallbacks("GameCircle"), 2 | 4, false);
        looper.idle();
        AmazonGameCircleGlu.loadPlayerInfo();
        AmazonGameCircleGlu.UpdateProgress("first_dish", 100f);
        AmazonGameCircleGlu.SubmitScore("daily", 900);
        looper.idle();
        // The leaderboard and score queries are idled separately from the updates, so their
        // answers come after the submitted values.
        AmazonGameCircleGlu.getLeaderboards("daily", "GLOBAL_DAY");
        AmazonGameCircleGlu.GetLBScore("daily", "GLOBAL_ALL_TIME");
        looper.idle();

        // Delivers the install referrer broadcast, which carries an invitation id, before
        // AppInvites is created.
        new GluInstallReferrerBroadcastReceiver().onReceive(game, new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "invitation_id=inv-1"));
        AppInvites invites = new AppInvites(facebook, new UnityAppInvitesCallbacks("AppInvites"));
        invites.init();
        invites.show("Invite friends", "Come and cook");
        // The invite screen's result is handed straight to AppInvites with the request code as it
        // stands, and the sent ids come back under invitation_ids.
        invites.onActivityResult(450504, Activity.RESULT_OK, new Intent().putExtra("invitation_ids", new String[] {"inv-2"}));
        looper.idle();
    }

    /**
     * Customer support as the engine drives it: the game-side plug-in on the CSDK factory; the core
     * answers the config request, sends the push token and consent; a support push arrives.
     */
    private void customerSupport(Activity game) throws Exception {
        // This is the same configRequested-to-reconfigure answer as the app-tracking one, on the
        // customer support channels.
        BUS.subscribe(BUS.globalToken(), "core.customerSupport", Arrays.asList("#csdk.gluCustomerSupport.evt"), (bus, token, name, data) -> {
            if ("configRequested".equals(data.get("action"))) {
                Map<String, Object> reply = new HashMap<>();
                reply.put("jsonConfig", ((Map<String, Object>) data.get("data")).get("jsonConfig"));
                reply.put("source", "core");
                BUS.publish(BUS.globalToken(), event("#csdk.gluCustomerSupport", "reconfigure", reply));
            }
        });
        Map<String, Object> config = csdk.glucustomersupport.util.JsonUtil.parseJsonObject("{'csdk':{'gluCustomerSupport':{"
                + "'helpshift':{'appID':'cookingdashx_platform','domainName':'support.example','language':'en'}}}}");
        // The game-side plug-in wraps a factory built from the activity and the Helpshift config;
        // the map and the two flags are passed as they stand.
        Cocos2dCustomerSupport support = new Cocos2dCustomerSupport(new CustomerSupportFactory(game, config), new HashMap<String, String>(), false, false);
        support.setUserId("player-1");
        support.addTag("gold");
        support.addUserData("level", "12");
        support.launch();
        Map<String, Object> token = new HashMap<>();
        token.put("val", "push-token-1");
        // The core sends the push token under "val" and the consent state as bus events on the
        // plug-in's channel, not as method calls.
        BUS.publish(BUS.globalToken(), event("#csdk.gluCustomerSupport", "setPushToken", token));
        Map<String, Object> consent = new HashMap<>();
        consent.put("underAgeUser", false);
        BUS.publish(BUS.globalToken(), event("#csdk.gluCustomerSupport", "updateGDPRConsentStatus", consent));

        // A message whose origin is helpshift is delivered by creating the messaging service and
        // starting it with the intent, as Firebase would.
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("origin", "helpshift");
        Robolectric.buildService(GluCSFirebaseMessagingService.class, push).create().startCommand(0, 1);
        // The count is asked for once before idling and again after, so the printed value is read
        // after the work posted on the main looper has run.
        support.getNotificationCount();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("CustomerSupport notification count = " + support.getNotificationCount());
        support.destroy();
    }

    /**
     * Analytics as the engine creates it: the factory with a config whose geo, session and cache
     * endpoints point at the stand-in services on 127.0.0.1; the core answers the config request and
     * hands the session and revenue ids on to the purchase plug-in; the Kinesis recorder stand-in
     * prints the records as they are submitted.
     */
    private void analytics(Activity game) throws Exception {
        org.robolectric.shadows.ShadowChoreographer.setPaused(true); // the performance monitor asks for every frame
        // Starts an HTTPS server with the analytics services for the country code SE, and its base
        // URL fills the endpoints in the config below.
        com.sun.net.httpserver.HttpsServer server = testsupport.LocalHttps.start(new standin.analytics.AnalyticsServices("SE"));
        String url = testsupport.LocalHttps.url(server, "");
        // Besides answering configRequested, this subscriber forwards sessionID and revenueID
        // events unchanged to the purchase plug-in's channel, as the core hands them on.
        BUS.subscribe(BUS.globalToken(), "core.analytics", Arrays.asList("#csdk.gluAnalytics.evt"), (bus, token, name, data) -> {
            Map<String, Object> request = (Map<String, Object>) data.get("data");
            if ("configRequested".equals(data.get("action"))) {
                Map<String, Object> reply = new HashMap<>();
                reply.put("jsonConfig", request.get("jsonConfig"));
                reply.put("source", "core");
                BUS.publish(BUS.globalToken(), event("#csdk.gluAnalytics", "reconfigure", reply));
            } else if ("sessionID".equals(data.get("action")) || "revenueID".equals(data.get("action"))) {
                BUS.publish(BUS.globalToken(), event("#csdk.gluIAP", (String) data.get("action"), request));
            }
        });
        // The config is written with single quotes and converted to double quotes before it is
        // used.
        String config = "{'build':{'buildTag':'Google Play','development':true},'csdk':{'gluAnalytics':{"
                + "'gluAnalytics':{'applicationName':'CDX','criticalEvents':['transaction']},"
                + "'endpoint':{'geoPublish':'" + url + "/geoservice/v2/publishdetailed','sessionID':'" + url + "',"
                + "'cacheService':'" + url + "/api/v1/putData'},"
                + "'disabled':{'cacheService':false,'setUIDFromRTConf':false},"
                + "'playerProfileService':{'applicationId':'cdx'},'ppsEvents':{'frequencyList':{'revenue':2}},"
                + "'firebase':{'skipInit':false,'googleAppID':'1:42:android:cdx','APIKey':'key','disableTrackRevenueEvent':false}}}}";
        com.nordanix.plugins.gluanalytics.Analytics analytics =
                new com.nordanix.plugins.gluanalytics.AnalyticsFactory(game).createAnalytics(config.replace('\'', '"'), null);
        // Polls for up to 10 seconds until the geo lookup against the local server has answered,
        // idling the looper every round.
        for (int i = 0; i < 200 && analytics.getGeoLocation() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Analytics device id " + analytics.getAnalyticsDeviceIdentifier() + ", session " + analytics.getSessionIdentifier()
                + ", revenue id " + analytics.getRevenueIdentifier() + ", country " + StringStore.get("LocationISOCode"));
        Map<String, Object> user = new HashMap<>();
        user.put("id", "player-1");
        // The user id reaches analytics as a setUserID event on "#sdk", with the id under "id".
        BUS.publish(BUS.globalToken(), event("#sdk", "setUserID", user));

        Map<String, Object> stars = new HashMap<>();
        stars.put("stars", 3L);
        analytics.logEvent("LEVEL_UP", "PROG", "level_3", 3L, 620L, stars);
        analytics.logInAppPurchaseInUsd(1.99, "coins_100", "level_3", "CAFE", "NORMAL", 10, 250, 600, null);
        analytics.logTutorialStepCompleted("intro", 2, "serve_first_customer", 90, null);
        analytics.logMissionCompleted("level_3", "CAFE", "NORMAL", 10, 250, 600, null);
        analytics.logCurrencySink(50, "sc", "oven_upgrade", "equipment", "level_3", null, null, 10, 200, 620, null);
        com.nordanix.plugins.gluanalytics.AnalyticsHelper.logAdvertisementShown(analytics, "level_end", "LevelPlay", "rewardedInterstitial", 0.012, null);
        com.nordanix.plugins.gluanalytics.AnalyticsHelper.logCrossPromoShown(analytics, "new_game", null);
        // Three TRACK_REVENUE broadcasts, each with price-usd 4.99 and the product in st1, are
        // sent through LocalBroadcastManager, as the purchase plug-in would send them.
        for (int i = 0; i < 3; i++) {
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(game).sendBroadcast(
                    new Intent("com.nordanix.intent.action.TRACK_REVENUE").putExtra("price-usd", 4.99).putExtra("st1", "gems_100"));
        }
        analytics.perfSampleStart("LOAD_LEVEL", com.nordanix.plugins.gluanalytics.IAnalytics.PerfTypeTime, null);
        analytics.perfSampleEnd("LOAD_LEVEL", null);
        Map<String, Object> properties = new HashMap<>();
        properties.put("internalTargetedAds", false);
        analytics.setCustomProperties(properties);
        // Idling lets the property change posted to the main looper apply before the properties
        // are read back.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Analytics custom properties " + analytics.getCustomProperties());
        // Destroying first ends the session, and the sleep after it covers the records still being
        // submitted.
        analytics.destroy();
        Thread.sleep(1000); // the records are submitted on the recorders' threads
        // FirebaseAnalytics.sent holds what reached Firebase.
        System.out.println("Firebase got " + com.google.firebase.analytics.FirebaseAnalytics.sent);
        server.stop(0);
    }

    /**
     * The game-side plug-ins the engine calls directly: cloud data in DynamoDB (the stand-in server
     * on 127.0.0.1, Cognito pointed at it through the AWS regions file), DLC files from a local HTTP
     * server (the results reach the engine's callback), sharing, long sound effects and the game's
     * encrypted settings through ConfigLoader.
     */
    private void gamePlugins(Activity game) throws Exception {
        standin.dynamodb.DynamoDBServer dynamo = standin.dynamodb.DynamoDBServer.start(60_000);
        // The table is keyed by player_id, which is the key the gets below use.
        dynamo.createTable("cdx_players", "player_id");
        dynamo.pointCognitoHere("us-east-1", game.getCacheDir());
        com.nordanix.plugins.PluginManager.getInstance().mIsDebug = true;
        com.nordanix.plugins.Cocos2dDynamoDB db = new com.nordanix.plugins.Cocos2dDynamoDB();
        // The client is pointed at the local server's URL in the same region that Cognito was set
        // up for.
        db.setEndpoint(dynamo.url(), "us-east-1");
        // player-1 gets string, number, set and list attributes, and player-2 only its key and
        // name, so the batch get covers a full item and a sparse one.
        String saved = db.putItem("cdx_players", new String[] {"player_id", "player-1", "name", "Flo"}, new String[] {"coins", "250"},
                new String[] {"restaurants", "outfits"}, new int[] {2, 2, 3}, new String[] {"cafe", "diner", "apron"},
                new String[] {"best_scores"}, new int[] {1, 1}, new String[] {"1200", "980"});
        db.putItem("cdx_players", new String[] {"player_id", "player-2", "name", "Ann"}, new String[0],
                new String[0], new int[0], new String[0], new String[0], new int[0], new String[0]);
        System.out.println("DynamoDB put at " + saved + ", get " + db.getItem("cdx_players", "player-1", new String[0]));
        // The batch get asks only for "name" of both players.
        System.out.println("DynamoDB batch get " + db.batchGetItem("cdx_players", new String[] {"player-1", "player-2"}, new String[] {"name"}));
        dynamo.stop();

        // Port 0 lets the system pick a free port, which is read back when the download URL is
        // built.
        com.sun.net.httpserver.HttpServer files = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        // Every path under /dlc/ answers 200 with a body naming that path, so each downloaded file
        // holds its own path.
        files.createContext("/dlc/", exchange -> {
            byte[] body = ("content of " + exchange.getRequestURI().getPath()).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        files.start();
        com.nordanix.plugins.dlc.DLCDownloader.init(7L);
        com.nordanix.plugins.dlc.DLCDownloader.downloadFiles("http://127.0.0.1:" + files.getAddress().getPort() + "/dlc",
                game.getFilesDir() + "/dlc", new String[] {"recipes.pak", "music.pak"});
        // Polls for up to 10 seconds while the downloads run, then idles the looper so the results
        // posted for the engine's callback run.
        for (int i = 0; i < 200 && com.nordanix.plugins.dlc.DLCDownloader.isDownloading(); i++) {
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("DLC files " + Arrays.toString(new java.io.File(game.getFilesDir(), "dlc").list()));
        files.stop(0);

        com.nordanix.plugins.CommunicationUtils.sendSMS("Cook with me! https://short1.example/sharex/abc");
        // sendSMS starts an activity on the game, and the shadow hands back that intent so its
        // extras can be printed.
        System.out.println("SMS " + shadowOf(game).getNextStartedActivity().getExtras());
        com.nordanix.plugins.CommunicationUtils.sendEmail("Join me", "Cook with me! https://short1.example/sharee/abc");
        // The e-mail intent is wrapped in a chooser, so the real intent is read from EXTRA_INTENT.
        Intent mail = shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        System.out.println("E-mail " + mail.getExtras());

        String music = "file:///sdcard/cdx/kitchen.ogg";
        // Registers the file's media info, a 60000 ms duration and no preparation delay, so the
        // shadow media player can prepare that URI.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(game, Uri.parse(music)),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(60000, 0));
        org.cocos2dx.lib.Cocos2dxSoundLongEffects effects = new org.cocos2dx.lib.Cocos2dxSoundLongEffects(game);
        // The returned id addresses this effect in the pause, resume and playing-state calls that
        // follow.
        int sound = effects.playEffect(music, true, 1f, 0f, 1f);
        effects.pauseEffect(sound);
        // After the pause the effect reports not playing, and after the resume it reports playing
        // again.
        System.out.println("Long effect " + sound + " paused, playing: " + effects.isEffectPlaying(sound));
        effects.resumeEffect(sound);
        effects.setEffectsVolume(0.8f);
        System.out.println("Long effect " + sound + " resumed, playing: " + effects.isEffectPlaying(sound));
        effects.stopAllEffects();

        // Loads settings from the raw resource and from a file path, in that order, and prints the
        // result.
        System.out.println("Settings " + com.config.ConfigLoader.loadConfigs(game,
                Arrays.asList(Uri.parse("res:///raw/properties"), Uri.parse("file:///sdcard/cdx/none.properties"))));
    }

    /** The screen the game started answers; the game activity hands the result to its listeners. */
    private static void answer(Activity game, int resultCode, Intent data) {
        // The game must have just started an activity for a result; otherwise there is no started
        // intent to answer and the call fails.
        ShadowActivity activity = Shadows.shadowOf(game);
        // The result is delivered for the game's own intent, so the activity forwards it to its
        // listeners, such as ASocial.
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, resultCode, data);
    }
}
