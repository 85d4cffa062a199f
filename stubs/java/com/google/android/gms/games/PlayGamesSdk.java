// Stand-in for the Play Games Services v2 SDK entry point.
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk {
    static boolean sInitialized;

    public static void initialize(Context context) {
        sInitialized = true;
    }
}
