/*
 * Shows a cancelable dialog that holds only a progress spinner over the current activity.
 * initialize must run first, because show, isShowing and dismiss do nothing until it has. show
 * rebuilds the dialog when the activity returned by the getter is no longer the one the dialog was
 * built on.
 */
package csdk.gluads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import csdk.gluads.util.Common;

import java.util.concurrent.Callable;

public class LoadingScreen {
    private boolean mInitialized = false;
    private CustomProgressBar mLoadingScreen;
    private Callable<Activity> mActivityGetter;
    /**
     * Context the current dialog was built with; show compares it by identity with a fresh result
     * of the getter.
     */
    private Context mCurrentContext;

    private class CustomProgressBar extends Dialog {
        CustomProgressBar(Context context) {
            super(context, R.style.CustomProgressBar);
        }
    }

    /**
     * Each call builds a new dialog and overwrites the previous one, so show can call this again
     * to rebind to a new activity.
     */
    public void initialize(Callable<Activity> callable) {
        mActivityGetter = callable;
        final Context context = Common.call(mActivityGetter);
        mCurrentContext = context;
        mLoadingScreen = new CustomProgressBar(context);
        mLoadingScreen.setCancelable(true);
        // Cancelling closes the dialog and nothing else happens, since the listener does nothing.
        mLoadingScreen.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // nop.
            }
        });
        ProgressBar progressBar = new ProgressBar(context);
        mLoadingScreen.addContentView(progressBar, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mInitialized = true;
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    public void show() {
        if (!mInitialized || isShowing()) {
            return;
        }

        Context activity = Common.call(mActivityGetter);
        // Identity check: a recreated activity is a new object, so the dialog is rebuilt before
        // showing.
        if (activity != mCurrentContext) {
            initialize(mActivityGetter);
        }
        mLoadingScreen.show();
    }

    public boolean isShowing() {
        // Checking mInitialized first keeps this from touching mLoadingScreen, which is null
        // before initialize.
        return mInitialized && mLoadingScreen.isShowing();
    }

    public void dismiss() {
        if (isShowing()) {
            mLoadingScreen.dismiss();
        }
    }
}
