/*
 * Turns per-activity lifecycle events into app-level foreground and background notifications.
 * Started activities are kept in a set; the callback receives APPLICATION_RESUME when the set
 * grows from empty to one, and APPLICATION_PAUSE when the last one stops. The instance registers
 * itself with the Application on construction, and destroy unregisters it and clears all state on
 * the UI thread.
 */
package com.nordanix.plugins.gluanalytics.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

public class GluActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    public static final String APPLICATION_PAUSE = "onApplicationPaused";
    public static final String APPLICATION_RESUME = "onApplicationResumed";

    private Application mApplication;
    private IAction2<String, Activity> mOnActivityCallback;
    private Set<Activity> mActivities;

    /**
     * If the application context is not an Application, nothing is registered, all fields stay
     * null, and isRunning returns false.
     */
    public GluActivityLifecycleCallbacks(Context context, IAction2<String, Activity> onActivityCallback) {
        Context applicationContext = context.getApplicationContext();

        if (applicationContext instanceof Application) {
            mOnActivityCallback = onActivityCallback;
            mActivities = new HashSet<Activity>();
            mApplication = (Application) applicationContext;
            mApplication.registerActivityLifecycleCallbacks(this);
        }
    }

    public boolean isRunning() {
        return mApplication != null;
    }

    public void destroy() {
        // Unregister and clear state on the UI thread.
        final GluActivityLifecycleCallbacks callbacks = this;
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (mApplication != null)
                    mApplication.unregisterActivityLifecycleCallbacks(callbacks);
                mApplication = null;
                mOnActivityCallback = null;
                mActivities = null;
            }
        });
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (mOnActivityCallback != null) {
            // Only a newly added activity counts. An activity already recorded, for example by
            // onActivityPaused, does not trigger a resume.
            if (addActivity(activity)) {
                if (mActivities.size() == 1)
                    mOnActivityCallback.apply(APPLICATION_RESUME, activity);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Records the activity without a callback. An activity started before registration is
        // therefore tracked once it pauses, so its later stop can still fire APPLICATION_PAUSE.
        addActivity(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (mOnActivityCallback != null) {
            // mActivities is non-null whenever mOnActivityCallback is, because both are set
            // together and cleared together.
            if (mActivities.remove(activity)) {
                if (mActivities.size() == 0)
                    mOnActivityCallback.apply(APPLICATION_PAUSE, activity);
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    private boolean addActivity(Activity activity) {
        return mActivities != null ? mActivities.add(activity) : false;
    }
}
