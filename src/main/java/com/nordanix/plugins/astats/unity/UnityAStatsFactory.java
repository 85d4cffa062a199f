/*
 * Static entry points that build analytics and attribution objects from the flat arrays Unity
 * passes in. All of them share one factory bound to the current Unity activity's application
 * context. Key/value string arrays become maps through toMap, which UnityAnalytics also reuses for
 * per-event data.
 */
package com.nordanix.plugins.astats.unity;

import android.support.v4.util.ArrayMap;

import com.nordanix.plugins.astats.AStatsFactory;
import com.nordanix.plugins.astats.Analytics;
import com.nordanix.plugins.astats.adjust.GluAdjust;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

public class UnityAStatsFactory {

	/**
	 * This runs when the class loads, so UnityPlayer.currentActivity must already be non-null
	 * before any method here is first called.
	 */
	private static final AStatsFactory sFactory = new AStatsFactory(UnityPlayer.currentActivity.getApplicationContext());
	
	@SuppressWarnings("unused")
	public static GluAdjust createAdjust(String[] attribution, boolean callbacksEnabled) {
	    return sFactory.createAdjust(toMap(attribution), callbacksEnabled);
	}
	
	@SuppressWarnings("unused")
	public static UnityAnalytics createAnalytics(String[] attribution, boolean callbacksEnabled,
	        int[] udcKeys, String[] udcValues) {
	    Map<Integer, String> udc = new ArrayMap<Integer, String>();
	    // udcValues must be at least as long as udcKeys, or the loop throws. Extra values are
	    // ignored, and a repeated key keeps its last value.
	    int udcCount = udcKeys.length;
	    for (int i = 0; i < udcCount; i++) {
	        udc.put(udcKeys[i], udcValues[i]);
	    }
	    Analytics a = sFactory.createAnalytics(toMap(attribution), callbacksEnabled, udc);
	    return new UnityAnalytics(a);
	}
	
	public static Map<String, String> toMap(String[] kv) {
	    Map<String, String> map = new ArrayMap<String, String>();
	    // A null array yields an empty map, never null.
	    if (kv != null) {
    	    int length = kv.length;
    	    // This drops a trailing unpaired entry: a length of 5 becomes 4, giving the pairs
    	    // (0,1) and (2,3).
    	    length -= (length % 2);
    	    for (int i = 0; i < length; i += 2) {
    	        map.put(kv[i], kv[i + 1]);
    	    }
	    }
	    return map;
	}
	
}
