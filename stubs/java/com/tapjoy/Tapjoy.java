// Stand-in for the Tapjoy SDK: connects with any SDK key that is not empty; keeps the user id and session, prints the
// custom parameter; its placements are offer walls that open and close at once.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;

import java.util.Hashtable;

public class Tapjoy {
    private static volatile boolean sConnected;
    private static volatile String sUserId;
    private static volatile boolean sSessionStarted;

    public static void connect(Context context, String sdkKey, Hashtable<String, ?> connectFlags, TJConnectListener listener) {
        sConnected = sdkKey != null && !sdkKey.isEmpty();
        if (sConnected) {
            listener.onConnectSuccess();
        } else {
            listener.onConnectFailure();
        }
    }

    public static boolean isConnected() {
        return sConnected;
    }

    public static void setUserID(String userId, TJSetUserIDListener listener) {
        if (!sConnected || userId == null || userId.isEmpty()) {
            listener.onSetUserIDFailure(sConnected ? "user id is empty" : "not connected");
            return;
        }
        sUserId = userId;
        listener.onSetUserIDSuccess();
    }

    public static String getUserID() {
        return sUserId;
    }

    public static void setCustomParameter(String customParameter) {
        System.out.println("Tapjoy: custom parameter " + customParameter);
    }

    public static void setActivity(Activity activity) {
    }

    public static TJPlacement getPlacement(String placementName, TJPlacementListener listener) {
        return new TJPlacement(placementName, listener);
    }

    public static void startSession() {
        sSessionStarted = true;
    }

    public static void endSession() {
        sSessionStarted = false;
    }

    public static boolean isSessionStarted() {
        return sSessionStarted;
    }
}
