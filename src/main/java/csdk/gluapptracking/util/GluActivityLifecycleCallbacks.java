/*
 * Watches the application's activities and reports two kinds of event to one IAction2 callback,
 * passing an event name and the activity. Per-activity resume and pause are forwarded directly.
 * Application-level foreground and background transitions come from the set of started activities:
 * the first activity added fires APPLICATION_RESUME and the last one removed fires
 * APPLICATION_PAUSE.
 */
package csdk.gluapptracking.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

public class GluActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    public final static String ACTIVITY_RESUME = "onActivityResumed";
    public final static String ACTIVITY_PAUSE = "onActivityPaused";
    public final static String APPLICATION_RESUME = "onApplicationResumed";
    public final static String APPLICATION_PAUSE = "onApplicationPaused";

    private Application mApplication;
    private IAction2<String, Activity> mOnActivityCallback;
    private Set<Activity> mActivities;

    public GluActivityLifecycleCallbacks(Context context, IAction2<String, Activity> onActivityCallback) {
        context = context.getApplicationContext();
        // Registration only happens when the application context is an Application. Otherwise
        // every field stays null and isRunning returns false.
        if (context instanceof Application) {
            mOnActivityCallback = onActivityCallback;
            mActivities = new HashSet<>();
            mApplication = (Application) context;
            mApplication.registerActivityLifecycleCallbacks(this);
        }
    }

    public boolean isRunning() {
        return mApplication != null;
    }

    public void destroy() {
        final Application.ActivityLifecycleCallbacks callbacks = this;
        //unregister on the main thread
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (mApplication != null) {
                    mApplication.unregisterActivityLifecycleCallbacks(callbacks);
                }
                // Clearing the fields makes isRunning return false, and the null checks in
                // onActivityStarted and onActivityStopped then skip any late callbacks.
                mApplication = null;
                mOnActivityCallback = null;
                mActivities = null;
            }
        });
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Example: A starts, giving {A}, and size 1 fires APPLICATION_RESUME. B starts over it,
        // giving {A, B}, with no event. A stops, leaving {B}. B stops, leaving {}, which fires
        // APPLICATION_PAUSE.
        if (mOnActivityCallback != null && addActivity(activity) && mActivities.size() == 1) {
            mOnActivityCallback.apply(APPLICATION_RESUME, activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        mOnActivityCallback.apply(ACTIVITY_RESUME, activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        mOnActivityCallback.apply(ACTIVITY_PAUSE, activity);
        // Re-adding on pause puts an activity whose start was not seen back into the set, so its
        // later stop can remove it and count toward APPLICATION_PAUSE. Adding one already present
        // changes nothing.
        addActivity(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (mOnActivityCallback != null && mActivities.remove(activity) && mActivities.size() == 0) {
            mOnActivityCallback.apply(APPLICATION_PAUSE, activity);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    private boolean addActivity(Activity activity) {
        if (mActivities != null) {
            return mActivities.add(activity);
        }
        return false;
    }
}
