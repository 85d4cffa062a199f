package com.nordanix.plugins;

/**
 * Process-wide state of the game-side plug-ins; the engine sets mIsDebug before it creates them.
 */
public class PluginManager {
	private static PluginManager sInstance;

	public boolean mIsDebug;

	public static synchronized PluginManager getInstance() {
		if (sInstance == null)
			sInstance = new PluginManager();
		return sInstance;
	}
}
