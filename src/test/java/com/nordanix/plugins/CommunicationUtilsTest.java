/*
 * Checks that CommunicationUtils starts an SMS intent and an email chooser from the activity
 * registered with Cocos2dxHelper. Both must rewrite the share link in the text from the short1
 * host with the sharex or sharee path to the short2 host with the share path.
 */
package com.nordanix.plugins;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommunicationUtilsTest {
	@Test
	public void smsAndEmailCarryTheRewrittenLinkAndTheText() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Both send calls start their intents on this activity, so it has to be registered before
		// either is made.
		Cocos2dxHelper.init(activity);

		CommunicationUtils.sendSMS("Cook with me! https://short1.example/sharex/abc");
		Intent sms = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:", sms.getDataString());
		assertEquals("Cook with me! https://short2.example/share/abc", sms.getStringExtra("sms_body"));

		CommunicationUtils.sendEmail("Join me", "Cook with me! https://short1.example/sharee/abc");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The email intent is wrapped in a chooser, so its type, subject and text are read from
		// the chooser's EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		assertEquals("Join me", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Cook with me! https://short2.example/share/abc", mail.getStringExtra(Intent.EXTRA_TEXT));
	}
}
