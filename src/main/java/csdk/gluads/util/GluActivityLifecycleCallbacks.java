/*
 * Turns per-activity lifecycle events into application-level resume and pause notifications. The
 * constructor registers the object with the Application and keeps a set of activities seen started
 * or paused. The callback gets APPLICATION_RESUME when the set goes from empty to one entry, and
 * APPLICATION_PAUSE when a stop empties it. destroy unregisters the object and nulls its state
 * through Common.runOnUIThread.
 */
package csdk.gluads.util;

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
    /**
     * The activities currently counted as visible; it is null when registration did not happen and
     * after destroy.
     */
    private Set<Activity> mActivities;

    public boolean isRunning() {
        return (mApplication != null);
    }

    /**
     * When the application context is not an Application, nothing is registered, every field stays
     * null and isRunning returns false.
     */
    public GluActivityLifecycleCallbacks(Context context, IAction2<String, Activity> onActivityCallback) {
        Context applicationContext = context.getApplicationContext();

        if (applicationContext instanceof Application) {
            mOnActivityCallback = onActivityCallback;
            mActivities = new HashSet<Activity>();
            mApplication = (Application)applicationContext;
            mApplication.registerActivityLifecycleCallbacks(this);
        }
    }

    /**
     * Once the teardown has run, isRunning returns false, and later lifecycle calls find a null
     * callback and do nothing.
     */
    public void destroy() {
        final GluActivityLifecycleCallbacks callbacks = this;

        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (mApplication != null) {
                    mApplication.unregisterActivityLifecycleCallbacks(callbacks);
                }

                mApplication = null;
                mOnActivityCallback = null;
                mActivities = null;
            }
        });
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    /**
     * Resume fires only when this activity is newly added and is now the only entry. Going from
     * zero to one activity fires it; a second activity starting makes two and fires nothing.
     */
    @Override
    public void onActivityStarted(Activity activity) {
        if (mOnActivityCallback != null &&
                addActivity(activity) &&
                mActivities.size() == 1) {
            mOnActivityCallback.apply(APPLICATION_RESUME, activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {}

    /**
     * An activity is also counted at pause. One first seen here, for example one already started
     * before registration, is still tracked, so its later stop can fire the pause event.
     */
    @Override
    public void onActivityPaused(Activity activity) {
        addActivity(activity);
    }

    /**
     * Pause fires only when a tracked activity is removed and the set becomes empty; stopping an
     * activity that was never added does nothing.
     */
    @Override
    public void onActivityStopped(Activity activity) {
        if (mOnActivityCallback != null &&
                mActivities.remove(activity) &&
                mActivities.size() == 0) {
            mOnActivityCallback.apply(APPLICATION_PAUSE, activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}

    private boolean addActivity(Activity activity) {
        if (mActivities != null) {
            return mActivities.add(activity);
        }
        return false;
    }
}
