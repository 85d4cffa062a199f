/*
 * Exercises the customer-support plug-in created through GluFactory, the way the native host does.
 * Each test builds a Robolectric activity and a CoreBus on the plug-in's, central services' and
 * SDK event channels, then creates the plug-in from a JSON config. It drives the plug-in through
 * its interface or through bus actions. It then checks what reached Helpshift through its
 * recording fields sent, user and shownConfig, and what was published on the bus. The shared
 * config disables configUpdate so creation installs Helpshift at once; tests that drop that flag
 * cover the remote-config round trip and its timeout.
 */
package csdk.glucustomersupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.helpshift.Helpshift;

import csdk.glucentralservices.kvstore.StringStore;
import csdk.glucustomersupport.util.JsonUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
public class GluFactoryTest {
    /**
     * Single-quoted JSON, which the parser accepts. ltvTiers gives the boundaries that turn an ltv
     * value into a tier tag, and the helpshift block gives the install and language settings.
     */
    private static final String CONFIG = "{'csdk':{'gluCustomerSupport':{'disabled':{'configUpdate':true},'ltvTiers':[0.01,50,100],"
            + "'helpshift':{'appID':'app-1','domainName':'support.example','language':'fr'}}}}";

    /**
     * Filled by the listener in create(), in the order its callbacks arrive.
     */
    private final List<String> heard = new ArrayList<>();
    private CoreBus core;
    private ActivityController<Activity> controller;
    private IGluCustomerSupport support;

    @Before
    public void setUp() {
        // Helpshift.sent is static, so it is cleared to keep one test's calls out of the next.
        Helpshift.sent.clear();
        controller = Robolectric.buildActivity(Activity.class).setup();
        // Listens on the three event channels whose publications the tests read back through
        // published().
        core = new CoreBus("#csdk.gluCustomerSupport.evt", "#csdk.gluCentralServices.evt", "#sdk.evt");
    }

    @After
    public void tearDown() {
        // Every test assigns support. In languageAndDestroy it is already destroyed, so this
        // second destroy must be harmless; stopping the bus keeps its subscription from hearing
        // later tests.
        support.destroy();
        core.stop();
    }

    /** Creates customer support as the native host does, with a listener that keeps what it hears. */
    private IGluCustomerSupport create(String config) throws Exception {
        // The activity is passed as a supplier (controller::get), and the second argument is null.
        IGluCustomerSupport created = new GluFactory().createCustomerSupport(controller::get, null, JsonUtil.parseJsonObject(config));
        created.setListener(new IGluCustomerSupportListener() {
            @Override
            public void onQueryNotificationCount(NotificationCountEvent event) {
                heard.add("count:" + event.count);
            }

            @Override
            public void onHelpshiftSessionStarted(GluCustomerSupportSessionStartedEvent event) {
                heard.add("started");
            }

            @Override
            public void onHelpshiftSessionEnded(GluCustomerSupportSessionEndedEvent event) {
                heard.add("ended");
            }
        });
        return created;
    }

    private void coreSends(String action, Map<String, Object> data) {
        core.send("#csdk.gluCustomerSupport", action, data);
    }

    @Test
    public void createAsksTheHostForConfigAndReplaysQueuedCallsOnceItArrives() throws Exception {
        // Without the configUpdate flag, the plug-in asks the host for config. The login made
        // before the reply must be held back, not lost.
        support = create(CONFIG.replace("'disabled':{'configUpdate':true},", ""));
        support.login(Collections.<String, Object>singletonMap("GCC_LOGIN_INFO_USERID", "player-1"));

        assertEquals(1, core.published("configRequested").size());
        assertTrue(Helpshift.sent.isEmpty());

        Map<String, Object> reply = new HashMap<>();
        // The reply swaps in remote-app and double quotes. Helpshift then installing with
        // remote-app shows that the remote config replaced the local one.
        reply.put("jsonConfig", CONFIG.replace("app-1", "remote-app").replace('\'', '"'));
        reply.put("source", "remote");
        coreSends("reconfigure", reply);

        // The order is checked: install first, then the configured language, then the queued login
        // replayed.
        assertEquals(Arrays.asList("install:remote-app:support.example", "language:fr", "login:player-1"), Helpshift.sent);
        assertEquals("3.6.1-a01e119", core.published("initialized").get(0).get("version"));
    }

    @Test
    public void withoutAnAnswerTheDefaultConfigIsUsedAfterTheTimeout() throws Exception {
        // configUpdate.timeoutInSec is 0.5. Idling the main looper for a full second passes that
        // deadline, so the local app-1 config is installed instead.
        support = create(CONFIG.replace("'disabled':{'configUpdate':true}", "'configUpdate':{'timeoutInSec':0.5}"));
        assertTrue(Helpshift.sent.isEmpty());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals("install:app-1:support.example", Helpshift.sent.get(0));
    }

    @Test
    public void loginCutsIdAndNameToTheirLimits() throws Exception {
        support = create(CONFIG);
        Map<String, Object> login = new HashMap<>();
        // The id is 800 'i's wrapped in spaces, and the name is 300 'n's. The expected lengths of
        // 750 and 255 pin the limits, and the email shows that surrounding spaces are trimmed.
        login.put("GCC_LOGIN_INFO_USERID", " " + new String(new char[800]).replace('\0', 'i') + " ");
        login.put("GCC_LOGIN_INFO_NAME", new String(new char[300]).replace('\0', 'n'));
        login.put("GCC_LOGIN_INFO_EMAIL", " player@example.com ");
        support.login(login);

        assertEquals(750, Helpshift.user.get("userId").length());
        assertEquals(255, Helpshift.user.get("userName").length());
        assertEquals("player@example.com", Helpshift.user.get("userEmail"));

        support.logout();
        // logout clears the user that Helpshift holds.
        assertNull(Helpshift.user);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void metadataCarriesTierStoreStringStoreValuesAndPrivacyFlags() throws Exception {
        // Set before creation; these values surface as analytics_id and country_code in the custom
        // metadata.
        StringStore.set("AnalyticsID", "analytics-1");
        StringStore.set("LocationISOCode", "US");
        support = create(CONFIG);
        support.login(Collections.<String, Object>singletonMap("GCC_LOGIN_INFO_USERID", "player-1"));
        // Only gdprApplies is given, yet ccpa_applies still appears as the string "false". So a
        // flag that is not set is sent as false, and flags are sent as text.
        support.setConsentFlags(Collections.singletonMap("gdprApplies", true));
        Map<String, Object> metadata = new HashMap<>();
        // With ltvTiers [0.01, 50, 100], an ltv of 75.5 falls between 50 and 100, and the test
        // expects the tag "tier2".
        metadata.put("ltv", 75.5);
        // The "VIP" tag reaches Helpshift lowercased, alongside the "google" and tier tags.
        support.setMetadata(metadata, Arrays.<Object>asList("VIP"), null);
        support.show("GCC_SHOW_TYPE_FAQ", null);

        Map<String, Object> custom = (Map<String, Object>) Helpshift.shownConfig.get("customMetadata");
        assertEquals("analytics-1", custom.get("analytics_id"));
        assertEquals("US", custom.get("country_code"));
        assertEquals("player-1", custom.get("player_id"));
        assertEquals("true", custom.get("gdpr_applies"));
        assertEquals("false", custom.get("ccpa_applies"));
        assertEquals(new java.util.HashSet<>(Arrays.asList("vip", "google", "tier2")),
                new java.util.HashSet<>(Arrays.asList((Object[]) Helpshift.shownConfig.get("tags"))));
        // The logged-in user id is also sent as the value of the customer_id custom issue field.
        assertEquals("player-1", ((Map<String, Object>) ((Map<String, Object>) Helpshift.shownConfig.get("customIssueFields")).get("customer_id")).get("value"));
    }

    @Test
    public void sessionStartAndEndReachTheListenerAndAreLoggedOnTheBus() throws Exception {
        // enableManualLifecycleTracking replaces the language setting. Sessions then follow the
        // activity: showing chat starts one, and pausing and stopping the activity ends it.
        support = create(CONFIG.replace("'language':'fr'", "'enableManualLifecycleTracking':true"));
        support.show("GCC_SHOW_TYPE_CHAT", null);
        controller.pause().stop();

        assertEquals(Arrays.asList("started", "ended"), heard);
        // Each session change is also published as logCareEvent, with the event name in st2.
        List<Map<String, Object>> logged = core.published("logCareEvent");
        assertEquals("C_SESSION_STARTED", logged.get(0).get("st2"));
        assertEquals("C_SESSION_ENDED", logged.get(1).get("st2"));
    }

    @Test
    public void pushTokenIsRegisteredOnlyOnceConsentSaysTheUserIsNotUnderAge() throws Exception {
        support = create(CONFIG);
        // The token arrives before consent. It is registered only after a consent update reports
        // that the user is not under age.
        coreSends("setPushToken", Collections.<String, Object>singletonMap("val", "fcm-token"));
        coreSends("updateGDPRConsentStatus", Collections.<String, Object>singletonMap("underAgeUser", true));
        assertFalse(Helpshift.sent.contains("registerPushToken:fcm-token"));

        coreSends("updateGDPRConsentStatus", Collections.<String, Object>singletonMap("underAgeUser", false));
        assertTrue(Helpshift.sent.contains("registerPushToken:fcm-token"));
    }

    @Test
    public void languageAndDestroy() throws Exception {
        support = create(CONFIG);
        support.setLanguageCode("de");
        assertTrue(Helpshift.sent.contains("language:de"));

        // After destroy, bus actions must no longer reach the plug-in. An empty consent update
        // follows the late token, giving a still-subscribed plug-in the chance to register it.
        support.destroy();
        assertEquals("GluCustomerSupport", core.published("destroyed").get(0).get("name"));
        coreSends("setPushToken", Collections.<String, Object>singletonMap("val", "late-token"));
        coreSends("updateGDPRConsentStatus", Collections.<String, Object>emptyMap());
        assertFalse(Helpshift.sent.contains("registerPushToken:late-token"));
    }
}
