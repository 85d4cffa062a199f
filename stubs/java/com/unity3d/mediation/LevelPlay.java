// Stand-in for Unity LevelPlay (ironSource mediation): keeps the settings it is given and runs the ads of this process.
package com.unity3d.mediation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.mediation.impression.LevelPlayImpressionData;
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener;
import com.unity3d.mediation.segment.LevelPlaySegment;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class LevelPlay {
    /** Meta data by key, as last set; values are a String or a List of String. */
    public static final Map<String, Object> metaData = new ConcurrentHashMap<>();
    public static volatile Boolean consent;
    public static volatile String segmentName;
    public static volatile String dynamicUserId;
    public static volatile LevelPlayInitRequest initRequest;

    private static final List<LevelPlayImpressionDataListener> sImpressionListeners = new CopyOnWriteArrayList<>();

    public static void validateIntegration(Context context) {
        System.out.println("LevelPlay: validateIntegration");
    }

    public static void setAdaptersDebug(boolean enabled) {
    }

    public static void setMetaData(String key, String value) {
        metaData.put(key, value);
    }

    public static void setMetaData(String key, List<String> values) {
        metaData.put(key, values);
    }

    public static void setConsent(boolean hasConsent) {
        consent = hasConsent;
    }

    public static void setSegment(LevelPlaySegment segment) {
        segmentName = segment.getSegmentName();
    }

    public static void setDynamicUserId(String userId) {
        dynamicUserId = userId;
    }

    /** Succeeds for any app key that is not empty. */
    public static void init(Context context, LevelPlayInitRequest request, LevelPlayInitListener listener) {
        if (request.appKey == null || request.appKey.isEmpty()) {
            listener.onInitFailed(new LevelPlayInitError("app key is empty"));
            return;
        }
        initRequest = request;
        System.out.println("LevelPlay: initialized appKey=" + request.appKey + " userId=" + request.userId);
        listener.onInitSuccess(new LevelPlayConfiguration());
    }

    public static boolean isInitialized() {
        return initRequest != null;
    }

    public static String getSdkVersion() {
        return "8.0.0-standin";
    }

    public static void launchTestSuite(Context context) {
        System.out.println("LevelPlay: test suite");
    }

    public static void addImpressionDataListener(LevelPlayImpressionDataListener listener) {
        sImpressionListeners.add(listener);
    }

    public static void removeImpressionDataListener(LevelPlayImpressionDataListener listener) {
        sImpressionListeners.remove(listener);
    }

    /** Ad callbacks come later on the main thread, as from the network. */
    public static void later(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    /** An ad was shown: every impression listener hears of it. */
    public static void reportImpression(LevelPlayImpressionData data) {
        for (LevelPlayImpressionDataListener listener : sImpressionListeners) {
            listener.onImpressionSuccess(data);
        }
    }
}
