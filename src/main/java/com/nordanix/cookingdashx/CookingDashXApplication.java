package com.nordanix.cookingdashx;

import android.app.Activity;
import android.app.Application;

/**
 * The game's application; the launcher reports itself as the current activity.
 */
public class CookingDashXApplication extends Application {
    private static Activity sCurrentActivity;

    public static void setCurrentActivity(Activity activity) {
        sCurrentActivity = activity;
    }
}
