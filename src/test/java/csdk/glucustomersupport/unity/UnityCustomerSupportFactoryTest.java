/*
 * Tests the customer-support plug-in as a Unity game reaches it. UnityCustomerSupportFactory
 * builds it from a receiver name, an empty string and a JSON config, and UnityMarshallingUtil
 * turns string arguments into plug-in calls. One test checks which Helpshift screen each show call
 * opens and when full privacy is forced on. The other checks that an unread-count query is
 * answered through UnityPlayer to the "Support" receiver.
 */
package csdk.glucustomersupport.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.helpshift.Helpshift;
import com.unity3d.player.UnityPlayer;

import csdk.glucentralservices.kvstore.StringStore;
import csdk.glucustomersupport.IGluCustomerSupport;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityCustomerSupportFactoryTest {
    /**
     * countriesThatRequireFullPrivacy lists RU and BY; a user located in either gets fullPrivacy
     * forced on.
     */
    private static final String CONFIG = "{\"csdk\":{\"gluCustomerSupport\":{\"disabled\":{\"configUpdate\":true},"
            + "\"helpshift\":{\"appID\":\"app-1\",\"domainName\":\"support.example\",\"countriesThatRequireFullPrivacy\":[\"RU\",\"BY\"]}}}}";

    private IGluCustomerSupport support;

    @Before
    public void setUp() {
        Helpshift.sent.clear();
        UnityPlayer.messages.clear();
        UnityPlayer.currentActivity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        support = new UnityCustomerSupportFactory().createCustomerSupport("Support", "", CONFIG);
    }

    @After
    public void tearDown() {
        support.destroy();
        // LocationISOCode lives in the static StringStore, so it is reset to keep later tests from
        // inheriting a country.
        StringStore.set("LocationISOCode", null);
    }

    @Test
    public void showOpensEachScreenWithFullPrivacyForUnderAgeUsersAndListedCountries() {
        // showDefault with an empty string opens the conversation screen, as the first recorded
        // show shows.
        UnityMarshallingUtil.showDefault(support, "");
        UnityMarshallingUtil.showFAQs(support, "{}");
        UnityMarshallingUtil.showSingleFAQ(support, "42", "{}");
        UnityMarshallingUtil.showFAQSection(support, "7", "{}");
        UnityMarshallingUtil.showConversation(support, "{\"fullPrivacy\":false}");
        assertEquals(Arrays.asList("install:app-1:support.example", "showConversation", "showFAQs", "showSingleFAQ:42",
                "showFAQSection:7", "showConversation"), Helpshift.sent);
        // The caller's fullPrivacy of false is kept while no country is set and the user is not
        // under age.
        assertEquals(false, Helpshift.shownConfig.get("fullPrivacy"));

        // The lowercase "by" still matches the listed BY, so the country comparison ignores case.
        StringStore.set("LocationISOCode", "by");
        UnityMarshallingUtil.showConversation(support, "{\"fullPrivacy\":false}");
        assertEquals(true, Helpshift.shownConfig.get("fullPrivacy"));

        StringStore.set("LocationISOCode", "US");
        // An under-age consent flag forces full privacy even in an unlisted country.
        support.setConsentFlags(Collections.singletonMap("underAgeUser", true));
        UnityMarshallingUtil.showConversation(support, "{\"fullPrivacy\":false}");
        assertEquals(true, Helpshift.shownConfig.get("fullPrivacy"));
    }

    @Test
    public void unreadMessageCountReachesTheGame() {
        // Two helpshift pushes leave two unread messages, which the count query then reports.
        Helpshift.handlePush(Collections.singletonMap("origin", "helpshift"));
        Helpshift.handlePush(Collections.singletonMap("origin", "helpshift"));
        UnityMarshallingUtil.queryNotificationCount(support);
        // The answer is posted to the main looper, which must be idled before UnityPlayer holds
        // the message.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(UnityPlayer.messages.contains("Support.AndroidCustomerSupportOnQueryNotificationCount({\"count\":2})"));
    }
}
