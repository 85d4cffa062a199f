// Stand-in for the Cocos2d-x engine helper: the game activity, and a "GL thread" that is the main looper here.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxHelper {
    private static Activity sActivity;

    public static void init(Activity activity) {
        sActivity = activity;
    }

    public static Activity getContext() {
        return sActivity;
    }

    public static Activity getActivity() {
        return sActivity;
    }

    /** Queues the runnable for the engine's thread; no renderer runs here, so it is the main looper. */
    public static void runOnGLThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
