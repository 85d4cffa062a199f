/*
 * Checks that ASocial.onActivityResult forwards results under code 64206 to FacebookGlu and
 * ignores them under RC_RESOLVE. FacebookGlu turns each result into a message on
 * UnityPlayer.messages through UnityFacebookCallbacks named FB. The Facebook call made just before
 * (post, permission request or invite) decides how the next result is read: a cancelled post, a
 * login granting a permission and user ID, or a failed request.
 */
package com.nordanix.plugins.asocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.nordanix.plugins.asocial.facebook.FacebookGlu;
import com.nordanix.plugins.asocial.unity.UnityFacebookCallbacks;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ASocialTest {
	@Test
	public void activityResultsReachFacebookOnlyUnderItsRequestCodes() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FacebookGlu.init(() -> activity, new UnityFacebookCallbacks("FB"));
		// Cleared after init so the list holds only messages from the results below.
		UnityPlayer.messages.clear();

		FacebookGlu.post(new java.util.HashMap<String, String>(), true);
		// A result under RC_RESOLVE is ignored even though it carries a post_id, so no message
		// appears.
		ASocial.onActivityResult(ASocial.RC_RESOLVE, Activity.RESULT_OK, new Intent().putExtra("post_id", "p"));
		assertTrue(UnityPlayer.messages.isEmpty());
		ASocial.onActivityResult(64206, Activity.RESULT_CANCELED, null);
		assertEquals("FB.onFacebookPostFeedComplete(cancelled)", UnityPlayer.messages.get(0));

		FacebookGlu.requestPermission("user_friends");
		// The permission is not held until a login result grants it.
		assertFalse(FacebookGlu.hasPermission("user_friends"));
		ASocial.onActivityResult(64206, Activity.RESULT_OK, new Intent().putExtra("token", "t1")
				.putExtra("user_id", "u1").putExtra("permissions", new String[] {"user_friends"}));
		assertEquals("FB.onFacebookLoginComplete(t1)", UnityPlayer.messages.get(1));
		assertTrue(FacebookGlu.hasPermission("user_friends"));
		assertEquals("u1", FacebookGlu.getUserInfo("id"));

		FacebookGlu.sendInvite("https://game.example/app", "https://game.example/p.png");
		ASocial.onActivityResult(64206, Activity.RESULT_OK, new Intent().putExtra("error", "no network"));
		assertTrue(UnityPlayer.messages.get(2).startsWith("FB.onFacebookRequestComplete(failed|"));
	}
}
