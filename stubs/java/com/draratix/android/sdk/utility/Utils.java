// Stand-in for the DraraTix SDK's utilities: the optional-string read and the main-thread check.
package com.draratix.android.sdk.utility;

import android.os.Looper;

import org.json.JSONObject;

public class Utils {
    /** The key's value as a string, or null when the key is absent or JSON null. */
    public static String optString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    public static void assertRunningOnMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Not running on the main thread");
        }
    }
}
