/*
 * Shows a centered indeterminate spinner over an Activity's content and later removes it. All view
 * work is posted to the UI thread. The AtomicReference holds the current overlay, so repeated
 * starts add only one view and stop removes whatever start added.
 */
package com.google.android.vending.expansion.downloader_impl;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.concurrent.atomic.AtomicReference;

/**
 * A simple helper which displays an indeterminate progress indicator until
 * {@link #stop()} is called.
 */
class IndeterminateProgress {
    private final Activity mActivity;
    /**
     * Null means no overlay is showing; set only after the layout is attached, and cleared by
     * stop.
     */
    private final AtomicReference<View> mView;

    public IndeterminateProgress(Activity activity) {
        mActivity = activity;
        mView = new AtomicReference<View>();
    }

    public void start() {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Keeps a second overlay from stacking when start is posted twice before stop
                // runs.
                if (mView.get() != null) {
                    return;
                }

                ProgressBar progress = new ProgressBar(mActivity);
                progress.setIndeterminate(true);

                LinearLayout layout = new LinearLayout(mActivity);
                layout.setGravity(Gravity.CENTER);
                layout.addView(progress);

                // addContentView puts the layout on top of the existing content rather than
                // replacing it, using the window's own layout attributes.
                mActivity.getWindow().addContentView(layout, mActivity.getWindow().getAttributes());
                mView.set(layout);
            }
        });
    }

    public void stop() {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                // getAndSet clears the reference in one step, so a second stop finds null and does
                // nothing.
                View view = mView.getAndSet(null);
                if (view != null) {
                    ViewParent parent = view.getParent();
                    // A view with no ViewGroup parent is simply dropped.
                    if (parent instanceof ViewGroup) {
                        ((ViewGroup) parent).removeView(view);
                    }
                }
            }
        });
    }
}
