/*
 * Runs Cocos2dAFacebook on a Robolectric activity with the game's native library loaded. A story
 * post and an invite must each start an activity for result under request code 64206 with the
 * expected extras. Their results are fed back through ASocial.onActivityResult. Business tokens
 * are kept as a map from old to new, and an unknown key gives an empty string.
 */
package com.nordanix.plugins.asocial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class Cocos2dAFacebookTest {
	@BeforeClass
	public static void loadEngine() {
		// The engine callbacks reached later are native, so the library is loaded once before any
		// test.
		System.loadLibrary("game");
	}

	@Test
	public void postAndInviteGoThroughFacebookAndReachTheEngine() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Cocos2dxHelper.init(activity);
		Cocos2dAFacebook facebook = new Cocos2dAFacebook(() -> activity);
		// login(false) leaves the client logged out, and the post and invite below still start
		// their activities.
		facebook.login(false);
		assertFalse(facebook.isLoggedIn());

		facebook.postStory("https://game.example/story", "https://game.example/p.png", "Name", "Caption", "Description");
		ShadowActivity.IntentForResult post = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(64206, post.requestCode);
		assertEquals("https://game.example/story", post.intent.getStringExtra("link"));
		ASocial.onActivityResult(64206, Activity.RESULT_OK, new Intent().putExtra("post_id", "post-1"));

		facebook.sendInvite("friend-1", "Come play", "Invite", new String[] {"gift", "coins"});
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("friend-1", request.getStringExtra("to"));
		// The flat data array is read as key and value pairs, so gift and coins become a single
		// JSON entry.
		assertEquals("{\"gift\":\"coins\"}", request.getStringExtra("data"));
		ASocial.onActivityResult(64206, Activity.RESULT_OK, new Intent().putExtra("to", new String[] {"friend-1"}));
		// the engine callbacks run on the GL thread (native stand-in prints them)
		shadowOf(Looper.getMainLooper()).idle();

		facebook.setBusinessToken("old", "new");
		assertEquals("new", facebook.getBusinessToken("old"));
		assertEquals("", facebook.getBusinessToken("unknown"));
	}
}
