/*
 * Drives a Cocos2dCustomerSupport built from a CustomerSupportFactory whose JSON config supplies
 * the Helpshift app ID and domain. It reads back what reached Helpshift through the static sent
 * list and shownConfig map. Because both are static, setUp clears sent before each test and
 * tearDown destroys the plugin.
 */
package com.nordanix.plugins.acustomersupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.helpshift.Helpshift;

import csdk.glucustomersupport.util.JsonUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Cocos2dCustomerSupportTest {
    private Cocos2dCustomerSupport plugin;

    @Before
    public void setUp() throws Exception {
        Helpshift.sent.clear();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The appID and domainName given here reappear in the install entry that launch produces.
        CustomerSupportFactory factory = new CustomerSupportFactory(activity, JsonUtil.parseJsonObject(
                "{'csdk':{'gluCustomerSupport':{'disabled':{'configUpdate':true},'helpshift':{'appID':'app-1','domainName':'support.example'}}}}"));
        plugin = new Cocos2dCustomerSupport(factory, Collections.<String, String>emptyMap(), false, false);
    }

    @After
    public void tearDown() {
        plugin.destroy();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void launchShowsSupportForTheUserWithTagsAndUserData() {
        plugin.setUserId("player-7");
        plugin.addTag("VIP");
        plugin.addUserData("level", "12");
        // launch installs with the configured ID and domain, logs in the user set earlier and then
        // shows the conversation, in that order.
        plugin.launch();

        assertEquals(Arrays.asList("install:app-1:support.example", "login:player-7", "showConversation"), Helpshift.sent);
        // The tag was added as VIP but reaches the shown config in lowercase.
        assertTrue(Arrays.asList((Object[]) Helpshift.shownConfig.get("tags")).contains("vip"));
        assertEquals("12", ((Map<String, Object>) Helpshift.shownConfig.get("customMetadata")).get("level"));
    }

    @Test
    public void notificationCountComesFromTheCountEvent() {
        // The count update from this push is posted to the main looper, so the count stays 0 until
        // the looper is idled.
        Helpshift.handlePush(Collections.singletonMap("origin", "helpshift"));
        assertEquals(0, plugin.getNotificationCount());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, plugin.getNotificationCount());
    }
}
