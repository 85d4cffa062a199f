package com.nordanix.plugins;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.nordanix.plugins.aunityinstaller.Cocos2dLauncherActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PluginManagerTest {
	@Test
	public void pluginsHearTheGameActivityUntilDestroyed() {
		List<String> heard = new ArrayList<>();
		Plugin plugin = new Plugin() {
			public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) { heard.add("result " + requestCode); }
			public void onPause() { heard.add("pause"); }
			public void onResume() { heard.add("resume"); }
			public void onStop() { heard.add("stop"); }
			public void destroy() { heard.add("destroy"); }
		};
		PluginManager plugins = PluginManager.getInstance();
		plugins.addPlugin(plugin);
		plugins.addPlugin(plugin);
		ActivityController<Cocos2dLauncherActivity> game = Robolectric.buildActivity(Cocos2dLauncherActivity.class).create();
		game.get().addListener(PluginManager.class.getName(), plugins);

		game.start().resume().pause().stop();
		game.get().onActivityResult(7, Activity.RESULT_OK, null);
		plugins.destroy();
		game.get().onActivityResult(8, Activity.RESULT_OK, null);
		assertEquals("[resume, pause, stop, result 7, destroy]", heard.toString());
	}
}
