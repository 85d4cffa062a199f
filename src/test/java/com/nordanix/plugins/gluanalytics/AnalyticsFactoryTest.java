/*
 * Creates Analytics through AnalyticsFactory the way a native host would and checks what reaches
 * the outside world: records captured from KinesisRecorder.sink as "stream json" lines, bus
 * events, FirebaseAnalytics.sent, and the key-value stores. setUp starts an HTTPS server backed by
 * AnalyticsServices, pauses the Choreographer, and subscribes to the bus as the native core would,
 * answering each configRequested with a reconfigure that echoes the config back. create builds a
 * config whose endpoints all point at that server and returns once setAnalyticsData has been
 * published. Every check polls through await, which keeps draining the main looper because the
 * plug-in's results are posted there.
 */
package com.nordanix.plugins.gluanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sun.net.httpserver.HttpsServer;

import csdk.glucentralservices.eventbus.IServerEventBus;
import csdk.glucentralservices.eventbus.ServerEventBus;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import standin.analytics.AnalyticsServices;
import testsupport.LocalHttps;

/**
 * The analytics plug-in as the native host creates it: the factory with a config, the bus
 * answered as the native core would, and the geo, session and cache services on 127.0.0.1. Records
 * are taken from the Kinesis recorder stand-in's sink.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsFactoryTest {
    /**
     * Synchronized because the sink is called from recorder threads while awaitIn reads the list
     * on the test thread.
     */
    private final List<String> records = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Each entry has the form "channel action data", which is what the bus assertions match
     * substrings against.
     */
    private final List<String> bus = Collections.synchronizedList(new ArrayList<String>());
    /**
     * "SE" is the country the geo service reports; the test later expects it in StringStore and in
     * the geo record.
     */
    private final AnalyticsServices services = new AnalyticsServices("SE");
    private final IServerEventBus mBus = ServerEventBus.getShared();
    private HttpsServer server;
    private Object token;
    private Analytics analytics;

    @Before
    public void setUp() throws Exception {
        // the performance monitor asks for every frame: with frames coming on their own the main
        // looper would never be idle
        ShadowChoreographer.setPaused(true);
        server = LocalHttps.start(services);
        // Replaced before each test so every record carries its stream name, such as
        // "glu_mobile_kinesis_qa", ahead of the JSON.
        KinesisRecorder.sink = (stream, data) -> records.add(stream + " " + new String(data, StandardCharsets.UTF_8));
        // The list is static, so entries left by an earlier test would otherwise satisfy later
        // assertions.
        FirebaseAnalytics.sent.clear();
        token = mBus.subscribe(mBus.globalToken(), "test-core", Arrays.asList("#csdk.gluAnalytics.evt", "#sdk.evt"),
                (b, t, name, event) -> {
                    bus.add(event.get("channel") + " " + event.get("action") + " " + event.get("data"));
                    // Plays the native core's part. Without this reconfigure reply, create would
                    // never see setAnalyticsData and would time out.
                    if ("configRequested".equals(event.get("action"))) {
                        Map<String, Object> reply = new HashMap<>();
                        reply.put("jsonConfig", ((Map<?, ?>) event.get("data")).get("jsonConfig"));
                        reply.put("source", "remote");
                        Map<String, Object> answer = new HashMap<>();
                        answer.put("channel", "#csdk.gluAnalytics");
                        answer.put("action", "reconfigure");
                        answer.put("data", reply);
                        mBus.publish(mBus.globalToken(), answer);
                    }
                });
    }

    @After
    public void tearDown() {
        // Null when a test builds no Analytics or has already destroyed it.
        if (analytics != null) {
            analytics.destroy();
        }
        // The bus is shared across tests, so a handler left subscribed would keep answering and
        // recording into an old test's lists.
        mBus.unsubscribe(token);
        server.stop(0);
    }

    private Analytics create(String extraConfig) {
        String url = LocalHttps.url(server, "");
        // extraConfig is spliced inside the gluAnalytics object, so callers pass it with a leading
        // comma, or as "" for the defaults. "transaction" is listed as a critical event, which
        // flush relies on.
        String config = "{\"build\":{\"buildTag\":\"test\",\"development\":true},\"csdk\":{\"gluAnalytics\":{"
                + "\"gluAnalytics\":{\"applicationName\":\"CDX\",\"criticalEvents\":[\"transaction\"]},"
                + "\"endpoint\":{\"geoPublish\":\"" + url + "/geoservice/v2/publishdetailed\",\"sessionID\":\"" + url + "\","
                + "\"cacheService\":\"" + url + "/api/v1/putData\"},"
                + "\"playerProfileService\":{\"applicationId\":\"cdx-pps\"},"
                + "\"firebase\":{\"skipInit\":false,\"googleAppID\":\"1:42:android:cdx\",\"APIKey\":\"key\","
                + "\"disableTrackRevenueEvent\":false}" + extraConfig + "}}}";
        Application context = RuntimeEnvironment.getApplication();
        analytics = new AnalyticsFactory(context).createAnalytics(config, null);
        awaitBus("setAnalyticsData");
        return analytics;
    }

    private void await(BooleanSupplier condition) {
        // Allows 15 seconds in total. The failure message dumps every captured channel to help
        // find what never arrived.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out; records " + records + " / bus " + bus + " / firebase " + FirebaseAnalytics.sent);
            }
            // Results are posted to the main looper, so it is drained on each pass or the
            // condition could never become true.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private String awaitBus(String text) {
        return awaitIn(bus, text);
    }

    private String awaitRecord(String... texts) {
        return awaitIn(records, texts);
    }

    private String awaitIn(List<String> lines, String... texts) {
        // A one-element array lets the lambda pass the matched line out.
        String[] found = new String[1];
        await(() -> {
            // Iterating a synchronizedList needs its lock held, because the sink may append while
            // the loop runs.
            synchronized (lines) {
                for (String line : lines) {
                    // A line matches only if it contains every one of the given texts.
                    if (Arrays.stream(texts).allMatch(line::contains)) {
                        found[0] = line;
                        return true;
                    }
                }
            }
            return false;
        });
        return found[0];
    }

    private long count(List<String> lines, String text) {
        synchronized (lines) {
            return lines.stream().filter(l -> l.contains(text)).count();
        }
    }

    /** Flushes the records through a critical event and waits for it. */
    private void flush() {
        // A critical event pushes the queued records out. Waiting for this event guarantees that
        // everything logged before it has reached the sink.
        analytics.logEvent("transaction", null, null, null, null, null);
        awaitRecord("\"n\":\"transaction\"");
    }

    @Test
    public void createdAnalyticsIsInitializedAndSharesItsIds() {
        // Turns off the disabled switches for the cache service and for setting the UID from the
        // runtime config, so this test can follow both paths.
        create(",\"disabled\":{\"cacheService\":false,\"setUIDFromRTConf\":false}");
        awaitBus("#sdk.evt initialized {");
        String deviceId = analytics.getAnalyticsDeviceIdentifier();
        assertTrue(awaitBus("setAnalyticsData").contains("analyticsDeviceId=" + deviceId));
        // The device id has to match in three places: the getter, the setAnalyticsData payload and
        // StringStore's "AnalyticsID".
        assertEquals(deviceId, csdk.glucentralservices.kvstore.StringStore.get("AnalyticsID"));
        await(() -> "SE".equals(csdk.glucentralservices.kvstore.StringStore.get("LocationISOCode")));
        assertEquals("127.0.0.1", csdk.glucentralservices.kvstore.StringStore.get("LocationIPAddress"));
        String geo = awaitRecord("\"event_type\":\"geo\"");
        // The "_qa" stream name follows from "development":true in the build config.
        assertTrue(geo.startsWith("glu_mobile_kinesis_qa "));
        assertTrue(geo.contains("\"n\":\"SE\""));
        Map<String, Object> user = new HashMap<>();
        user.put("channel", "#sdk");
        user.put("action", "setUserID");
        user.put("data", Collections.singletonMap("id", "player-7"));
        // Publishes setUserID as the game would. The id must show up in userIdChanged and in the
        // data sent to the cache service, together with the device id and the first session id the
        // server issued.
        mBus.publish(mBus.globalToken(), user);
        assertTrue(awaitBus("userIdChanged").contains("newUserId=player-7"));
        awaitIn(services.cached, "\"s\":\"" + deviceId + "\"", "\"uid\":\"player-7\"",
                "\"sess_id\":\"" + services.sessions.get(0) + "\"");
    }

    @Test
    public void eventsOfEachFamilyReachTheRecorder() {
        create("");
        analytics.logEvent("LEVEL_UP", "PROG", "level", 3L, 120L, Collections.singletonMap("stars", 2L));
        analytics.logInAppPurchaseInUsd(1.99, "coins", "m1", null, null, 10, 20, 30, null);
        analytics.logTutorialStepCompleted("intro", 7, "tap", 5, null);
        analytics.logMissionStarted("m1", "CAFE", "NORMAL", 1, 2, 3, null);
        analytics.logMissionFailed("timeout", "m1", null, null, 1, 2, 3, null);
        analytics.logCurrencySink(5, "hc", "pie", "food", null, null, null, 1, 2, 3, null);
        AnalyticsHelper.logAdvertisementShown(analytics, "menu", "net", "interstitial", 0.015, null);
        AnalyticsHelper.logCrossPromoShown(analytics, "promo", null);
        flush();
        String event = awaitRecord("\"n\":\"LEVEL_UP\"");
        // Numeric arguments 3L and 120L appear as "v" and "l", and the map is nested under
        // "json_data". The game name and the "QA" environment come from the config.
        assertTrue(event, event.contains("\"st1\":\"PROG\",\"st2\":\"level\",\"v\":3,\"l\":120"));
        assertTrue(event, event.contains("\"json_data\":{\"stars\":2}"));
        assertTrue(event, event.contains("\"game_name\":\"CDX\",\"env\":\"QA\""));
        // 1.99 USD is recorded as 199, so the value is scaled by 100.
        assertTrue(awaitRecord("\"st2\":\"IAP_SUCCESS\"").contains("\"v\":199"));
        // Step 7 of "intro" becomes "007_intro", zero-padded to three digits.
        assertTrue(awaitRecord("TUTORIAL_STEP_COMPLETED").contains("\"tid\":\"007_intro\""));
        assertTrue(awaitRecord("MISSION_STARTED").contains("\"mid\":\"m1\""));
        assertTrue(awaitRecord("MISSION_FAILED").contains("\"st3\":\"timeout\""));
        assertTrue(awaitRecord("HC_SINK").contains("\"item\":\"pie\""));
        // The ad revenue 0.015 is recorded as 1.5, the same ×100 scaling seen for purchases.
        assertTrue(awaitRecord("AD_IMPRESSION").contains("\"v\":1.5"));
        assertTrue(awaitRecord("CROSS_PROMO").contains("\"st3\":\"IMPRESSION\""));
    }

    @Test
    public void revenueFromBroadcastsIsRecordedAndPpsUpdatesAreThrottled() {
        // The frequency for "revenue" is set to 2, and three revenue broadcasts follow.
        create(",\"ppsEvents\":{\"frequencyList\":{\"revenue\":2}}");
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        Bundle data = new Bundle();
        data.putString("shop", "main");
        // The event arrives by local broadcast rather than a direct call; the extras map onto
        // record fields, and the "data" bundle carries extra parameters.
        lbm.sendBroadcast(new Intent("com.nordanix.intent.action.LOG_EVENT").putExtra("n", "SHOP_OPENED")
                .putExtra("st1", "UI").putExtra("v", 2.9).putExtra("data", data));
        for (int i = 0; i < 3; i++) {
            lbm.sendBroadcast(new Intent("com.nordanix.intent.action.TRACK_REVENUE").putExtra("price-usd", 4.99)
                    .putExtra("st1", "pack" + i).putExtra("st2", "google").putExtra("st3", "card"));
        }
        shadowOf(Looper.getMainLooper()).idle();
        flush();
        // The double 2.9 is written as the integer 2.
        assertTrue(awaitRecord("SHOP_OPENED").contains("\"st1\":\"UI\",\"v\":2,"));
        String revenue = awaitRecord("\"event_type\":\"mtu\"", "pack2");
        // 4.99 USD becomes 499.
        assertTrue(revenue, revenue.contains("\"st1\":\"pack2\",\"st2\":\"google\",\"st3\":\"card\",\"v\":499"));
        awaitRecord("revtech_pps_update_qa ", "\"n\":\"rev_id\"");
        awaitRecord("revtech_pps_update_qa ", "\"product_id\":\"pack2\"");
        // With a frequency of 2 across three purchases, only two revenue updates are expected, and
        // none of them for pack1, the middle purchase.
        assertEquals(2, count(records, "\"n\":\"revenue\""));
        assertEquals(0, count(records, "\"product_id\":\"pack1\""));
    }

    @Test
    public void storageCapSetRightAfterCreateTakesEffect() {
        Application context = RuntimeEnvironment.getApplication();
        // Builds a recorder stream directly, without Analytics, on its own looper. Analytics stays
        // null, so tearDown skips destroy.
        Looper looper = com.nordanix.plugins.gluanalytics.util.Common.createLooper("test-recorder");
        IRecordStream stream = KinesisRecorderStream.create(context, "test", looper, new KinesisSharedCognito(context,
                new AwsProperties("000000000000", "us-east-1:pool", "arn:unauth", null, "us-east-1")), "captest");
        // The cap is set right after create. The 27-character record exceeds 20 and must be
        // dropped, while "{}" fits and is the only record that arrives.
        stream.setMaxStorageSize(20);
        stream.saveRecord("s", "{\"n\":\"too-big-for-the-cap\"}");
        stream.saveRecord("s", "{}");
        stream.flush();
        // The stream's work runs on its own looper, so that looper is drained rather than the main
        // one.
        shadowOf(looper).idle();
        assertEquals(Collections.singletonList("s {}"), records);
        looper.quit();
    }

    @Test
    public void sessionAndRevenueIdsArePublishedAndTakenByThePurchasePlugin() {
        create("");
        String session = awaitBus("#csdk.gluAnalytics.evt sessionID");
        String revenue = awaitBus("#csdk.gluAnalytics.evt revenueID");
        assertTrue(session, session.endsWith("{id=" + analytics.getSessionIdentifier() + "}"));
        assertTrue(revenue, revenue.endsWith("{id=" + analytics.getRevenueIdentifier() + "}"));
        // The purchase plug-in's store must end up holding the same session, revenue and device
        // ids that Analytics reports.
        assertEquals(analytics.getSessionIdentifier(),
                csdk.gluiap.kvstore.StringStore.get(csdk.gluiap.kvstore.StringStore.Key.SESSION_ID));
        assertEquals(analytics.getRevenueIdentifier(),
                csdk.gluiap.kvstore.StringStore.get(csdk.gluiap.kvstore.StringStore.Key.REV_ID));
        assertEquals(analytics.getAnalyticsDeviceIdentifier(),
                csdk.gluiap.kvstore.StringStore.get(csdk.gluiap.kvstore.StringStore.Key.ANALYTICS_ID));
    }

    @Test
    public void firebaseGetsEventsUserPropertiesRevenueIdAndGivesThePushToken() {
        create("");
        awaitBus("#csdk.gluAnalytics.evt setPushToken {val=");
        Map<String, Object> extra = new HashMap<>();
        // A key equal to the event name but a separate String instance. It is expected to be left
        // out of the Firebase parameters, so the filter has to compare by equality, not identity.
        extra.put(new String("LEVEL_UP"), "left out");
        extra.put("level", 4L);
        analytics.logEvent("LEVEL_UP", null, null, null, null, extra);
        analytics.internal_trackRevenueInUsd(2.5, "pack", null, null, null);
        analytics.setCustomProperties(Collections.<String, Object>singletonMap("internalTargetedAds", false));
        // The revenue id is set as the Firebase user id; the test waits for that before checking
        // the rest.
        await(() -> FirebaseAnalytics.sent.contains("setUserId " + analytics.getRevenueIdentifier()));
        assertTrue(FirebaseAnalytics.sent.contains("logEvent LEVEL_UP {level=4}"));
        assertTrue(FirebaseAnalytics.sent.contains("logEvent trackRevenue {currency=USD, product_id=pack, value=2.5}"));
        // internalTargetedAds=false reaches Firebase as allow_personalized_ads=false and is also
        // announced on the bus.
        assertTrue(FirebaseAnalytics.sent.contains("setUserProperty allow_personalized_ads=false"));
        awaitBus("internalTargetedAdsChanged {enabled=false}");
    }

    @Test
    public void performanceSamplesAreRecorded() {
        create("");
        analytics.perfSampleStart("LOAD_LEVEL", IAnalytics.PerfTypeTime, Collections.singletonMap("level", "3"));
        // Actions on an existing sample return true; on an unknown name they return false.
        assertTrue(analytics.perfSampleAction("LOAD_LEVEL", IAnalytics.PerfActionPause));
        assertFalse(analytics.perfSampleAction("NO_SUCH_SAMPLE", IAnalytics.PerfActionPause));
        analytics.perfSampleEnd("LOAD_LEVEL", null);
        assertTrue(analytics.perfGetValues().time >= 0);
        flush();
        String sample = awaitRecord("\"n\":\"LOAD_LEVEL\"");
        // Samples are recorded as events with st1 "PERFORMANCE" and the perf type in st2, together
        // with the elapsed time and the parameters passed to perfSampleStart.
        assertTrue(sample, sample.contains("\"st1\":\"PERFORMANCE\",\"st2\":\"1\""));
        assertTrue(sample, sample.contains("\"time_ms\":") && sample.contains("\"level\":\"3\""));
    }

    @Test
    public void customPropertiesChangeWhatIsSent() {
        create("");
        analytics.logEvent("FIRST", null, null, null, null, null);
        flush();
        assertTrue(awaitRecord("\"n\":\"FIRST\"").contains("\"idfa\":"));
        Map<String, Object> properties = new HashMap<>();
        properties.put("internalTargetedAds", false);
        // With internalTargetedAds off, later records leave out "idfa".
        analytics.setCustomProperties(properties);
        analytics.logEvent("SECOND", null, null, null, null, null);
        // The same map is reused, so this second call sends both flags. With usageSharing off,
        // THIRD must not be recorded at all.
        properties.put("usageSharing", false);
        analytics.setCustomProperties(properties);
        analytics.logEvent("THIRD", null, null, null, null, null);
        // Turning usageSharing back on lets the closing transaction through, and waiting for it
        // flushes SECOND.
        analytics.setCustomProperties(Collections.<String, Object>singletonMap("usageSharing", true));
        analytics.logEvent("transaction", "last", null, null, null, null);
        awaitRecord("\"st1\":\"last\"");
        assertFalse(awaitRecord("\"n\":\"SECOND\"").contains("\"idfa\":"));
        assertEquals(0, count(records, "\"n\":\"THIRD\""));
        assertEquals(false, analytics.getCustomProperties().get("internalTargetedAds"));
    }

    @Test
    public void destroyFlushesTheRecords() {
        create("");
        analytics.logEvent("BEFORE_EXIT", null, null, null, null, null);
        analytics.destroy();
        // Cleared so tearDown does not destroy the same instance twice.
        analytics = null;
        // destroy must push out records still queued, then announce destroyed on the bus.
        awaitRecord("\"n\":\"BEFORE_EXIT\"");
        awaitBus("#sdk.evt destroyed {name=GluAnalytics}");
    }

    @Test
    public void disabledAnalyticsWorksAndRecordsNothing() throws Exception {
        // The config carries nothing but the gluAnalytics disabled switch.
        analytics = new AnalyticsFactory(RuntimeEnvironment.getApplication())
                .createAnalytics("{\"csdk\":{\"disabled\":{\"gluAnalytics\":true}}}", null);
        analytics.logEvent("transaction", null, null, null, null, null);
        analytics.logInAppPurchaseInUsd(0.99, "coins", null, null, null, 0, 0, 0, null);
        assertTrue(analytics.getCustomProperties().isEmpty());
        assertEquals(0.0, analytics.perfGetValues().time, 0.0);
        // Gives background threads time to emit anything, so the empty-list checks are meaningful.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(records.isEmpty());
        assertTrue(bus.isEmpty());
    }
}
