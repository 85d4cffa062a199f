/*
 * Turns per-activity lifecycle callbacks into application-level foreground and background events.
 * The constructor registers itself with the Application only when the given context's application
 * context is an Application. It then keeps a set of started activities and calls the supplied
 * two-argument action with APPLICATION_RESUME when the set grows from empty to one entry, and with
 * APPLICATION_PAUSE when it shrinks back to empty. destroy unregisters on the UI thread and clears
 * all state, after which every callback does nothing.
 */
package csdk.glucustomersupport.impl;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import csdk.glucustomersupport.util.GluUtil;

import java.util.HashSet;
import java.util.Set;

public class GluHelpShiftActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    /**
     * Receives APPLICATION_RESUME or APPLICATION_PAUSE together with the activity that caused the
     * change.
     */
    private IAction2<String, Activity> mOnActivityCallback;
    /**
     * Holds the activities that are started and not yet stopped; its size going 0 to 1 or 1 to 0
     * is what raises the events.
     */
    private Set<Activity> mActivities;
    private Application mApplication;

    public static final String APPLICATION_PAUSE = "onApplicationPaused";
    public static final String APPLICATION_RESUME = "onApplicationResumed";

    /**
     * When the application context is not an Application, all three fields stay null: isRunning
     * returns false and every callback is a no-op through the null checks.
     */
    public GluHelpShiftActivityLifecycleCallbacks(Context appContext, IAction2<String, Activity> onActivityCallback) {
        Context applicationContext = appContext.getApplicationContext();
        if (applicationContext instanceof Application) {
            mOnActivityCallback = onActivityCallback;
            mActivities = new HashSet<Activity>();
            mApplication = (Application)applicationContext;
            mApplication.registerActivityLifecycleCallbacks(this);
        }
    }

    /**
     * True only between a successful registration and the moment destroy's runnable runs on the UI
     * thread.
     */
    public boolean isRunning() {
        return mApplication != null;
    }

    public void destroy() {
        // Captured because inside the anonymous Runnable, this refers to the Runnable, not to the
        // object that was registered.
        final GluHelpShiftActivityLifecycleCallbacks callbacks = this;

        GluUtil.runOnUIThread(new Runnable() {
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
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (mOnActivityCallback != null) {
            // Example: A starts, so the set is {A}, size 1, and resume fires; B starts before A
            // stops, giving {A, B} and no event; A stops, leaving {B} and no event; B stops,
            // leaving {} and pause fires.
            if (addActivity(activity) && mActivities.size() == 1) {
                // Application has changed from inactive to active.
                mOnActivityCallback.apply(APPLICATION_RESUME, activity);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Adds without raising an event, so an activity that was already started before
        // registration, and so never seen in onActivityStarted, is still tracked and its later
        // stop can raise the pause event; re-adding a known activity changes nothing.
        addActivity(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (mOnActivityCallback != null) {
            // remove returns false for an activity never added, so stopping an untracked activity
            // cannot raise a pause event.
            if (mActivities.remove(activity) && mActivities.size() == 0) {
                // Application will become inactive.
                mOnActivityCallback.apply(APPLICATION_PAUSE, activity);
            }
        }
    }

    /**
     * Returns false after destroy (set is null) or when the activity is already present, so a
     * repeated start cannot fire resume twice.
     */
    private boolean addActivity(Activity activity) {
        return mActivities != null ? mActivities.add(activity) : false;
    }
}
