/*
 * Gives the controllers that show an offer inside a host Activity their shared behaviour: a
 * full-screen black content layout, finishing with a result code, and a closable web view laid
 * over the offer. The Activity forwards lifecycle and input events to the abstract and hook
 * methods. The overlay is referenced both here and in the DependencyHolder singleton, so adding
 * and removing it update both places. Most UI steps assert they run on the main thread.
 */
package com.draratix.android.sdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.draratix.android.sdk.graphics.DraraTixWebViewWithClosableNavBar;
import com.draratix.android.sdk.utility.DraraTixLog;
import com.draratix.android.sdk.utility.Utils;

/**
 * Controllers that implement this should manage how to display an offer in a specific orientation or environment.
 */

public abstract class DraraTixBaseViewController {

    /**
     * OrientationListener.onSetRequestedOrientation - sends an orientation from one of the
     * controllers to the Activity.
     */
    interface OrientationListener {
        void onSetRequestedOrientation(int orientation);
    }

    // ## fields start
    final Activity activity;
    final OrientationListener listener;
    boolean offerCompleted;
    /**
     * Non-null only while an overlay is attached. It is the guard that makes repeated add or
     * remove calls do nothing but log.
     */
    DraraTixWebViewWithClosableNavBar webViewWithClosableNavBar;
    // fields that are not initialized in the constructor, but in createLayout():
    RelativeLayout layout;
    /**
     * Also used as the overlay's params in addNewClosableWebView, so createLayout must run before
     * an overlay is added.
     */
    RelativeLayout.LayoutParams layoutParams;
    // ## fields end

    /**
     * Constructor.
     * @param activity activity
     * @param listener activity's event listener
     */
    DraraTixBaseViewController(
        final Activity activity,
        final OrientationListener listener) {

        // Make sure that the construction happens on the main thread
        Utils.assertRunningOnMainThread();

        this.activity = activity;
        this.listener = listener;
    }

    void createLayout() {
        Utils.assertRunningOnMainThread();

        this.layout = new RelativeLayout(this.activity);
        this.layout.setBackgroundColor(Color.BLACK);
        this.layoutParams = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        );

        // Center the content inside
        this.layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        this.activity.setContentView(this.layout, this.layoutParams);
    }

    // methods that must be defined from the implementing class

    abstract void onCreate(final Bundle savedInstanceState);

    abstract void onResume();

    abstract void onPause();

    /**
     * Acts only when an overlay exists, is visible, and its web view has no URL or shows
     * about:blank. A hidden overlay, or one showing a real page, is left alone.
     */
    void removeBlankWebView() {
        // closes the closable webview when it shows no page or a blank page.
        if (webViewWithClosableNavBar != null && webViewWithClosableNavBar.getVisibility() == View.VISIBLE
                && (webViewWithClosableNavBar.getWebView().getUrl() == null ||
                "about:blank".equals(webViewWithClosableNavBar.getWebView().getUrl()))) {

            removeNewClosableWebViewAndResumeOffer(true);
        }

    }

    abstract ViewGroup getContainer();

    // a place to add any specific code out of onActivityResult
    void onActivityResult(final int requestCode, final int resultCode, final Intent data) {}

    /**
     * Hook for subclasses when the offer starts.
     */
    void onStart() {}

    abstract void onBackPressed();

    void onOrientationChanged(int newOrientation) {}

    void onWindowFocusChanged(final int action) {}

    /**
     * Always finishes the Activity. The result is 1 when offerCompleted is set and 2 otherwise,
     * with the Activity's own launching intent as its data.
     */
    protected void finishWithResult() {
        Utils.assertRunningOnMainThread();

        if (offerCompleted) {
            activity.setResult(1, activity.getIntent());
        } else {
            activity.setResult(2, activity.getIntent());
        }

        activity.finish();
    }

    /**
     * Pending handler callbacks are dropped first, so none run against the shared objects the
     * reset then nulls. The overlay is removed last, which also clears the holder's copy of it.
     */
    void cleanupOffer() {
        // remove pending OfferViewerHandler callbacks
        DependencyHolder.getInstance().getHandler().removeCallbacksAndMessages(null);
        // reset some important fields in DependencyHolder
        DependencyHolder.getInstance().resetInstanceFields();
        removeNewClosableWebViewAndResumeOffer(false);
    }

    /**
     * Returns whether Utils opened the link in another Activity. Only then, and only when
     * bClearMainView is true, the given web view is pointed at about:blank, which
     * removeBlankWebView counts as blank.
     */
    public boolean startNewActivityIfApplicable(final WebView webView, final String link, boolean bClearMainView) {
        boolean bNewActivityOpened = Utils.openUrlInNewActivity(activity, link, this);
        if (bNewActivityOpened && bClearMainView) {
            webView.loadUrl("about:blank");
        }
        return bNewActivityOpened;
    }

    public void addNewClosableWebView() {
        if (webViewWithClosableNavBar == null) {
            DraraTixLog.d("addNewClosableWebView");
            final DependencyHolder dependencyHolder = DependencyHolder.getInstance();
            WebView webView = new WebView(activity);
            // The nav-bar view is shared through DependencyHolder. A view the holder still keeps
            // from an earlier controller is detached and replaced by one bound to this controller.
            if (dependencyHolder.webViewWithClosableNavBar == null) {
                DraraTixLog.d("creating new instance of DraraTixWebViewWithClosableNavBar");
                dependencyHolder.webViewWithClosableNavBar = new DraraTixWebViewWithClosableNavBar(activity, this, webView);
            } else {
                DraraTixLog.d("draraTixWebViewWithClosableNavBar already exists");
                final DraraTixWebViewWithClosableNavBar previous = dependencyHolder.webViewWithClosableNavBar;
                if (previous.getParent() instanceof ViewGroup) {
                    ((ViewGroup) previous.getParent()).removeView(previous);
                }
                dependencyHolder.webViewWithClosableNavBar = new DraraTixWebViewWithClosableNavBar(activity, this, webView);
            }

            webViewWithClosableNavBar = dependencyHolder.webViewWithClosableNavBar;
            webViewWithClosableNavBar.setId(750);

            final ViewGroup webViewContainer = getContainer();
            Utils.assertRunningOnMainThread();
            // Added as the container's last child with the match-parent params built in
            // createLayout.
            webViewContainer.addView(webViewWithClosableNavBar, layoutParams);
        } else {
            DraraTixLog.d("webViewWithClosableNavBar is not null for addNewClosableWebView");
        }
    }

    /**
     * Designed to remove both the blank web view as well as the closable web view.
     *
     * @param blankPage indicates whether the webview to be removed is blank
     */
    public void removeNewClosableWebViewAndResumeOffer(final boolean blankPage) {

        // Hides, detaches and releases the overlay, then clears this controller's reference and
        // the holder's, so the next add builds a new one. With no overlay, only a log line is
        // written.
        if (webViewWithClosableNavBar != null) {
            DraraTixLog.d("removeNewClosableWebViewAndResumeOffer");
            webViewWithClosableNavBar.setVisibility(View.GONE);
            getContainer().removeView(webViewWithClosableNavBar);
            webViewWithClosableNavBar.removeWebView();
            webViewWithClosableNavBar = null;
            DependencyHolder.getInstance().webViewWithClosableNavBar = null;
        } else {
            DraraTixLog.d("webViewWithClosableNavBar null for removeNewClosableWebViewAndResumeOffer");
        }
    }
}
