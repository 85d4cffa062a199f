/*
 * Exercises GluAdsFactory with a config that sets up the ironSource, anzu and tapjoy entries, a
 * frequency cap and rewards, and checks the results on LevelPlay, Tapjoy, AdSettings, UnityPlayer
 * and GluEventBus. Placement events are recorded as "type placement status [message]", rewards and
 * every bus event delivered to the test's handler are collected, and create applies privacy flags
 * before idling the main looper, where initialization happens. tearDown destroys the instance
 * under test so its listeners leave the shared bus before the next test subscribes again.
 */
package csdk.gluads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Base64;

import com.facebook.ads.AdSettings;
import com.tapjoy.Tapjoy;
import com.unity3d.mediation.LevelPlay;
import com.unity3d.player.UnityPlayer;

import csdk.gluads.eventbus.GluEventBus;
import csdk.gluads.util.JsonUtil;

import java.util.ArrayList;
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

@RunWith(RobolectricTestRunner.class)
public class GluAdsFactoryTest {
    /**
     * Uses single quotes, which JsonUtil.parseJsonObject accepts. levelEnd interstitials are
     * capped at 1. extraLife pays 5 gems, while daily names a reward but no amount.
     */
    static final String CONFIG = "{'csdk':{'gluAds':{"
            + "'ironSource':{'appKey':'is-key','interstitialAdUnitId':'int-unit','rewardedInsterstitialAdUnitId':'rv-unit',"
            + "  'rewards':{'extraLife':{'reward':'gems','amount':5},'daily':{'reward':'coins'}}},"
            + "'frequency':{'interstitial':{'levelEnd':{'cap':1}}},"
            + "'anzu':{'appKey':'anzu-key'},"
            + "'tapjoy':{'sdkKey':'tj-key','offerWallDefaultPlacementId':'offerwall'}}}}";
    /**
     * Published as a string, so the quotes are switched to double quotes before sending.
     */
    static final String GEMS = "{'playerId':'p-1','analyticDeviceId':'d-1','analyticGameName':'game'}";

    private Activity activity;
    private final List<String> events = new ArrayList<>();
    private final List<Reward> rewards = new ArrayList<>();
    private final List<GluEventBus.Event> bus = new ArrayList<>();
    private Object busToken;
    private IAdvertising created;

    private final IAdvertisingListener listener = new IAdvertisingListener() {
        @Override
        public void onPlacementEvent(PlacementEvent e) {
            // The error message is appended only when there is an error, which lets tests tell a
            // capped or failed load from a successful one.
            events.add(e.advertisementType + " " + e.placement + " " + e.status + (e.error != null ? " " + e.error.getMessage() : ""));
        }

        @Override
        public void onCustomActionReceived(CustomAction a) {
        }

        @Override
        public void onRewardReceived(Reward r) {
            rewards.add(r);
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // LevelPlay's fields are static, so they are reset to keep one test's init request and
        // meta-data out of the next.
        LevelPlay.initRequest = null;
        LevelPlay.metaData.clear();
        busToken = GluEventBus.SHARED.subscribe(GluEventBus.GLOBAL_TOKEN, "test", null, new GluEventBus.IEventHandler() {
            @Override
            public void handleEvent(GluEventBus eventBus, Object token, String handler, GluEventBus.Event e) {
                bus.add(e);
            }
        });
    }

    @After
    public void tearDown() {
        if (created != null) created.destroy(); // its listeners leave LevelPlay and the bus
        GluEventBus.SHARED.unsubscribe(busToken);
    }

    static Map<String, Object> json(String json) throws Exception {
        return JsonUtil.parseJsonObject(json);
    }

    /**
     * Always adds teen=false and userID "user-1"; the user id is what LevelPlay's init request
     * expects to receive.
     */
    static Map<String, Object> privacy(boolean gdpr, boolean consent, boolean ccpa, boolean optOut, boolean underAge) {
        Map<String, Object> flags = new HashMap<>();
        flags.put("gdprApplies", gdpr);
        flags.put("hasConsent", consent);
        flags.put("ccpaApplies", ccpa);
        flags.put("ccpaOptOut", optOut);
        flags.put("underAgeUser", underAge);
        flags.put("teen", false);
        flags.put("userID", "user-1");
        return flags;
    }

    /** Created as the native host does, with privacy set by the game before init. */
    private IAdvertising create(String config) throws Exception {
        // The chained assignment also stores the instance in created so tearDown destroys it.
        IAdvertising ads = created = new GluAdsFactory().createAdvertising(() -> activity, null, json(config));
        ads.setAdvertisingListener(listener);
        ads.setCustomProperties(privacy(false, true, false, false, false));
        // Initialization runs on the main looper, so create idles it before returning.
        idle();
        return ads;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void publish(String action, Map<String, Object> data) {
        GluEventBus.SHARED.publish(GluEventBus.GLOBAL_TOKEN, new GluEventBus.Event("#csdk.gluAds", action, "test", data));
    }

    /**
     * Returns the first matching event in arrival order, or null if none has arrived.
     */
    private GluEventBus.Event published(String channel, String action) {
        for (GluEventBus.Event e : bus) {
            if (channel.equals(e.channel) && action.equals(e.action)) return e;
        }
        return null;
    }

    @Test
    public void createQueuesCallsUntilEveryNetworkReportsThenInitializes() throws Exception {
        IAdvertising ads = created = new GluAdsFactory().createAdvertising(() -> activity, null, json(CONFIG));
        ads.setAdvertisingListener(listener);
        ads.setCustomProperties(privacy(false, true, false, false, false));
        // Before the looper runs, nothing has been initialized; the calls above are held until
        // then.
        assertNull(LevelPlay.initRequest);
        assertNull(published("#sdk.evt", "initialized"));

        idle();

        assertEquals("is-key", LevelPlay.initRequest.appKey);
        assertEquals("user-1", LevelPlay.initRequest.userId);
        assertEquals("GluAds", published("#sdk.evt", "initialized").data.get("name"));
    }

    @Test
    public void ironSourceSwitchedOffStillInitializesWithDummies() throws Exception {
        // Inserts the disabled ironSource switch just before the frequency key.
        IAdvertising ads = create(CONFIG.replace("'frequency'", "'disabled':{'ironSource':true},'frequency'"));

        assertNotNull(published("#sdk.evt", "initialized"));
        assertNull(LevelPlay.initRequest);
        ads.load("interstitial", "levelEnd", null);
        // The dummy answers at once, without idling, with a loadFinished carrying the message
        // "Dummy.".
        assertEquals(Arrays.asList("interstitial levelEnd loadFinished Dummy."), events);
    }

    @Test
    public void interstitialLoadsShowsAndIsCappedFromConfig() throws Exception {
        IAdvertising ads = create(CONFIG);

        ads.load("interstitial", "levelEnd", null);
        idle();
        assertTrue(ads.isLoaded("interstitial", "levelEnd", null));
        ads.show("interstitial", "levelEnd", null);
        idle();
        // With a cap of 1, the load after one show is refused with "FrequencyCap limit.".
        ads.load("interstitial", "levelEnd", null);

        assertEquals(Arrays.asList("interstitial levelEnd loadFinished", "interstitial levelEnd showStarted",
                "interstitial levelEnd showFinished", "interstitial levelEnd loadFinished FrequencyCap limit."), events);
    }

    @Test
    public void impressionReportsAdRevenueToAppTracking() throws Exception {
        IAdvertising ads = create(CONFIG);
        ads.load("interstitial", "levelEnd", null);
        idle();
        ads.show("interstitial", "levelEnd", null);
        idle();

        // The impression is reported on the app-tracking channel with IronSource as the platform,
        // the expected revenue of 0.01, and the placement name.
        GluEventBus.Event report = published("#csdk.gluAppTracking.singular.evt", "singularAdRevenueReport");
        Map<?, ?> extra = (Map<?, ?>) report.data.get("extra");
        assertEquals("IronSource", extra.get("ad_platform"));
        assertEquals(0.01, ((Number) extra.get("ad_revenue")).doubleValue(), 1e-9);
        assertEquals("levelEnd", extra.get("withAdPlacementName"));
    }

    @Test
    public void rewardedVideoNeedsGemsDataThenDeliversTheConfiguredReward() throws Exception {
        IAdvertising ads = create(CONFIG);
        // This first load runs before any gems data and yields loadStarted with "GemsData is
        // empty.".
        ads.load("rewardedInterstitial", "extraLife", null);
        Map<String, Object> gems = new HashMap<>();
        gems.put("gemsData", GEMS.replace('\'', '"'));
        publish("setGemsData", gems);
        ads.load("rewardedInterstitial", "extraLife", null);
        idle();
        Map<String, Object> extra = new HashMap<>();
        extra.put("customData", "level=3");
        ads.show("rewardedInterstitial", "extraLife", extra);
        idle();

        assertEquals(Arrays.asList("rewardedInterstitial extraLife loadStarted GemsData is empty.",
                "rewardedInterstitial extraLife loadStarted", "rewardedInterstitial extraLife loadFinished",
                "rewardedInterstitial extraLife showStarted", "rewardedInterstitial extraLife showFinished"), events);
        assertEquals(1, rewards.size());
        assertEquals("extraLife", rewards.get(0).placement);
        assertEquals("gems", rewards.get(0).item);
        assertEquals(5, rewards.get(0).amount);
        List<?> serverParams = (List<?>) LevelPlay.metaData.get("LevelPlay_Rewarded_Server_Params");
        // The customData extra reaches LevelPlay's rewarded server params as the gameData entry at
        // index 1.
        assertEquals("gameData=bGV2ZWw9Mw==", serverParams.get(1));
        // rewardReceived is the second-to-last bus event after the show.
        assertEquals("rewardReceived", bus.get(bus.size() - 2).action);
    }

    @Test
    public void rewardOfAPlacementComesFromConfig() throws Exception {
        IAdvertising ads = create(CONFIG);

        Reward reward = ads.getReward("rewardedInterstitial", "extraLife");
        assertEquals("gems", reward.item);
        assertEquals(5, reward.amount);
        // daily names no amount, so it reads 0; a placement missing from the config returns null.
        assertEquals(0, ads.getReward("rewardedInterstitial", "daily").amount);
        assertNull(ads.getReward("rewardedInterstitial", "unknown"));
    }

    @Test
    public void offerWallShowsOnceTapjoyIsConnectedAndGemsDataIsSet() throws Exception {
        IAdvertising ads = create(CONFIG);
        // Before gems data is set, the offer wall reports "UserId is empty.".
        ads.show("offerWall", "store", null);
        Map<String, Object> gems = new HashMap<>();
        gems.put("gemsData", GEMS.replace('\'', '"'));
        publish("setGemsData", gems);
        ads.show("offerWall", "store", null);
        idle();

        assertEquals(Arrays.asList("offerWall store showStarted UserId is empty.", "offerWall store showStarted",
                "offerWall store showFinished"), events);
        // Tapjoy's user id is Base64 of a JSON object built from the gems playerId.
        assertEquals(json("{'pId':'p-1','v':'2'}"), json(new String(Base64.decode(Tapjoy.getUserID(), 0))));
    }

    @Test
    public void nativeAdWithoutTheAnzuSdkAnswersWithAnError() throws Exception {
        IAdvertising ads = create(CONFIG);

        // No idle is needed: the load answers at once with a single loadFinished carrying an error
        // message.
        ads.load("nativeAd", "billboard", null);

        assertEquals(1, events.size());
        assertTrue(events.get(0).startsWith("nativeAd billboard loadFinished "));
    }

    @Test
    public void privacyFlagsReachTheNetworks() throws Exception {
        IAdvertising ads = create(CONFIG);

        // gdprApplies with no consent yields consent FALSE. underAgeUser sets the child-directed
        // and AdMob TFUA flags and the "Child" segment, and the CCPA opt-out sets do_not_sell and
        // Facebook's LDU option.
        ads.setCustomProperties(privacy(true, false, true, true, true));

        assertEquals(Boolean.FALSE, LevelPlay.consent);
        assertEquals("true", LevelPlay.metaData.get("is_child_directed"));
        assertEquals("true", LevelPlay.metaData.get("AdMob_TFUA"));
        assertEquals("true", LevelPlay.metaData.get("do_not_sell"));
        assertEquals("Child", LevelPlay.segmentName);
        assertEquals(Arrays.asList("LDU"), Arrays.asList(AdSettings.dataProcessingOptions));
    }

    @Test
    public void busActionsReachTheManagersAndPauseResumeReachTapjoy() throws Exception {
        IAdvertising ads = create(CONFIG);
        // Adds a per-session limit of 1. The load after the newSession events must finish without
        // the cap message.
        publish("updateAdsFrequency", json("{'interstitial':{'levelEnd':{'cap':1,'session':1}}}"));
        ads.load("interstitial", "levelEnd", null);
        idle();
        ads.show("interstitial", "levelEnd", null);
        idle();
        publish("newSession", null);
        publish("newSession", null);
        ads.load("interstitial", "levelEnd", null);
        idle();
        // Replaces the extraLife reward, so getReward now returns an amount of 7.
        publish("updateRewardList", json("{'extraLife':{'reward':'coins','amount':7}}"));

        assertEquals("interstitial levelEnd loadFinished", events.get(events.size() - 1));
        assertEquals(7, ads.getReward("rewardedInterstitial", "extraLife").amount);
        // Pause and resume are passed through as the end and start of Tapjoy's session.
        ads.onPause();
        assertFalse(Tapjoy.isSessionStarted());
        ads.onResume();
        assertTrue(Tapjoy.isSessionStarted());
    }

    @Test
    public void unityGameObjectReceivesTheEvents() throws Exception {
        UnityPlayer.currentActivity = activity;
        UnityPlayer.messages.clear();
        // The first argument is the Unity game object name; events arrive as
        // "Ads.AndroidAdvertisingOnPlacementEvent(json)" messages.
        IAdvertising ads = created = new UnityGluAdsFactory().createAdvertising("Ads", "", CONFIG);
        ads.setCustomProperties(privacy(false, true, false, false, false));
        idle();
        ads.load("interstitial", "levelEnd", null);
        idle();

        assertEquals(1, UnityPlayer.messages.size());
        assertTrue(UnityPlayer.messages.get(0).startsWith("Ads.AndroidAdvertisingOnPlacementEvent({\"advertisementType\":\"interstitial\",\"placement\":\"levelEnd\",\"status\":\"loadFinished\""));
    }
}
