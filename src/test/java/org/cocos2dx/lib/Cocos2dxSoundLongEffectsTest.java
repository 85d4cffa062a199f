/*
 * Tests Cocos2dxSoundLongEffects against Robolectric's shadowed MediaPlayer. Only one URI is given
 * media info, so only that file can be loaded, and a create listener records each player the class
 * makes so its shadow can be inspected. One sound is then played, paused, resumed, unlooped,
 * turned up in volume and stopped, and afterwards a second play is checked for the next id.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaPlayer;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Cocos2dxSoundLongEffectsTest {
	private static final String MUSIC = "file:///sdcard/kitchen.ogg";

	@Test
	public void longEffectsPlayPauseResumeStopWithVolumeAndLoop() {
		Application app = RuntimeEnvironment.getApplication();
		// MediaInfo takes a duration of 60000 ms and a preparation delay of 0. The unregistered
		// none.ogg is why the first preload returns -1.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(MUSIC)), new ShadowMediaPlayer.MediaInfo(60000, 0));
		List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		Cocos2dxSoundLongEffects effects = new Cocos2dxSoundLongEffects(app);

		assertEquals(-1, effects.preloadEffect("file:///sdcard/none.ogg"));
		int id = effects.preloadEffect(MUSIC);
		assertEquals(id, effects.playEffect(MUSIC, true, 1f, 0.5f, 1f));
		// The last player created is the one the preload and play made for MUSIC.
		MediaPlayer player = players.get(players.size() - 1);
		ShadowMediaPlayer shadow = shadowOf(player);
		assertTrue(effects.isEffectPlaying(id));
		assertTrue(player.isLooping());
		assertEquals(0.25f, shadow.getLeftVolume(), 0.001f);
		assertEquals(0.5f, shadow.getRightVolume(), 0.001f);

		effects.pauseEffect(id);
		assertFalse(effects.isEffectPlaying(id));
		effects.resumeEffect(id);
		assertTrue(effects.isEffectPlaying(id));
		effects.setLoop(id, 0);
		assertFalse(player.isLooping());
		// A volume of 2 is held at 1, both in the player's left channel and in the value
		// getEffectsVolume reports.
		effects.setEffectsVolume(2f);
		assertEquals(1f, shadow.getLeftVolume(), 0.001f);
		assertEquals(1f, effects.getEffectsVolume(), 0.001f);

		effects.stopEffect(id);
		assertFalse(effects.isEffectPlaying(id));
		// State END means the player was released, not only stopped.
		assertEquals(ShadowMediaPlayer.State.END, shadow.getState());
		// a stopped sound is loaded anew under a new id
		assertEquals(id + 1, effects.playEffect(MUSIC, false, 1f, 0f, 1f));
	}
}
