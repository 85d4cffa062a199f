package com.nordanix.plugins;

import android.app.Activity;
import android.content.Intent;

import com.nordanix.plugins.aunityinstaller.AndroidActivityListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the game-side plug-ins the engine creates and hands each of them the activity's events, as a
 * listener of the game activity. The engine sets mIsDebug before it creates the plug-ins.
 */
public class PluginManager extends AndroidActivityListener {
	private static PluginManager sInstance;

	public boolean mIsDebug;

	private final List<Plugin> mPlugins = new ArrayList<Plugin>();

	public static synchronized PluginManager getInstance() {
		if (sInstance == null)
			sInstance = new PluginManager();
		return sInstance;
	}

	public synchronized void addPlugin(Plugin plugin) {
		if (!mPlugins.contains(plugin))
			mPlugins.add(plugin);
	}

	public synchronized void removePlugin(Plugin plugin) {
		mPlugins.remove(plugin);
	}

	@Override
	public synchronized void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		for (Plugin plugin : mPlugins)
			plugin.onActivityResult(activity, requestCode, resultCode, data);
	}

	@Override
	public synchronized void onPause(Activity activity) {
		for (Plugin plugin : mPlugins)
			plugin.onPause();
	}

	@Override
	public synchronized void onResume(Activity activity) {
		for (Plugin plugin : mPlugins)
			plugin.onResume();
	}

	@Override
	public synchronized void onStop(Activity activity) {
		for (Plugin plugin : mPlugins)
			plugin.onStop();
	}

	/** Destroys every plug-in and forgets them. */
	public synchronized void destroy() {
		for (Plugin plugin : mPlugins)
			plugin.destroy();
		mPlugins.clear();
	}
}
