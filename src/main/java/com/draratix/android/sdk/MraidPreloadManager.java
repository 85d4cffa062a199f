/*
 * Loads an MRAID offer into a WebView ahead of display, so it can be shown without waiting for the
 * page. preloadMraidOffer either keeps the WebView already loading the same reward token or resets
 * it and posts to the player URL. It installs a WebViewClient and a JS event listener that report
 * page start, finish, readiness and errors. The shared OfferViewerHandler runs the page-ready
 * timer, which calls back into onHandleMessageTimeOut, and a cache-timeout runnable that clears
 * the WebView if it is still not displayed. Errors go to the registered listener when there is one
 * and otherwise clear the preload, which resets all per-offer state.
 */
package com.draratix.android.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.draratix.android.sdk.activity.DraraTixMraidViewController;
import com.draratix.android.sdk.activity.DraraTixWebView;
import com.draratix.android.sdk.activity.OfferViewerHandler;
import com.draratix.android.sdk.api.data.Offer;
import com.draratix.android.sdk.utility.DraraTixErrorType;
import com.draratix.android.sdk.utility.DraraTixLog;
import com.draratix.android.sdk.utility.OnJSEventListener;

public class MraidPreloadManager implements OfferViewerHandler.OfferViewerHandlerListener {
    private OfferViewerHandler offerViewerHandler;
    private MraidPreloadManagerListener listener;

    private DraraTixWebView webView;

    /**
     * True when nothing is preloaded. It starts true, preloadMraidOffer sets it to false, and
     * clearPreloadedMraidOffer acts only while it is false, so repeated clears do no extra work.
     */
    private boolean cleared = true;
    private Runnable cacheTimeoutRunnable;
    /**
     * Identifies the preloaded offer. canReusePreloadedWebView compares a new offer's token with
     * it.
     */
    private String rewardToken;
    /**
     * URL of the last page start. Only HTTP errors for this URL count as preload failures.
     */
    private String startedUrl;
    /**
     * URL of the last finished page. Errors reported when it is about:blank are ignored.
     */
    private String loadedUrl;
    /**
     * Raised once per fresh preload. Each finished non-blank load of an uncleared preload lowers
     * it and fires the ready events, so they fire at most once per preload started.
     */
    private int preloadCount;

    public boolean pageReadyCalled;

    MraidPreloadManager(OfferViewerHandler offerViewerHandler) {
        this.offerViewerHandler = offerViewerHandler;
    }

    public interface MraidPreloadManagerListener {
        void onHandleMraidPreloadErrorInActivity();
    }

    @Override
    public void onHandleMessageTimeOut() {
        // The timeout matters only while the MRAID view is not yet displayed. After display it is
        // ignored.
        if (DraraTixMraidViewController.MraidDisplayType.NOT_DISPLAYED.equals(DraraTixMraidViewController.mraidDisplayType)) {
            DependencyHolder.getInstance().apiHelper.sendClientError(DraraTixErrorType.HYPRErrorTypeUnspecified, "Page load timeout. pageReady was not called for preloaded mraid offer.", 3);
            handlePreloadError("page ready was not called for preloaded mraid offer.");
        }
    }

    public void setMraidPreloadManagerListener(MraidPreloadManagerListener listener) {
        this.listener = listener;
    }

    public void preloadMraidOffer(final Offer offer, Context context, DraraTixWebView webView) {
        // Display type is reset to NOT_DISPLAYED on both the fresh and the reuse path.
        DraraTixMraidViewController.mraidDisplayType = DraraTixMraidViewController.MraidDisplayType.NOT_DISPLAYED;

        if (!canReusePreloadedWebView(offer)) {
            DraraTixLog.d("preloadMraidOffer for offer id " + offer.id);

            // The previous WebView is stopped and blanked before it is replaced, so its old page
            // stops running.
            if (this.webView != null) {
                this.webView.setWebViewClient(new WebViewClient());
                this.webView.stopLoading();
                this.webView.loadUrl("about:blank");
            }

            offerViewerHandler.setOfferViewerHandlerListener(this);
            preloadCount = preloadCount + 1;
            rewardToken = offer.getRewardToken();
            cleared = false;
            pageReadyCalled = false;
            // Drops every pending handler task, including an earlier cache-timeout runnable and
            // page-ready timer.
            offerViewerHandler.removeCallbacksAndMessages(null);
            this.webView = webView;
            this.webView.initializeWebViewSettings(context);
            this.webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    DraraTixLog.d("WebView onPageStarted for url - " + url);

                    startedUrl = url;
                    // The page-ready timer converts seconds to milliseconds and restarts on every
                    // page start.
                    offerViewerHandler.startPageReadyTimer(offer.preloadMraidPageReadyTimeout * 1000);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    DraraTixLog.d("WebView onPageFinished for url - " + url);

                    loadedUrl = url;
                    if (cleared) {
                        DraraTixLog.i("Mraid offer was cleared before WebView was finished loading.");
                    } else if ("about:blank".equals(url)) {
                        DraraTixLog.i("about:blank finished loading so ignoring firing MRAID events.");
                    } else if (preloadCount > 0) {
                        preloadCount = preloadCount - 1;
                        DraraTixLog.d("Mraid Preloading finished. Firing mraid ready events.");
                        // If the page defined draratix, the script fires the default state and ready
                        // events. Otherwise it calls draratixFailedToLoadError through the interface
                        // name registered below.
                        String jsToLoadInWebView = "javascript:if (typeof draratix !== 'undefined') { draratix.fireStateChangeEvent('default');" +
                                "draratix.fireReadyEvent();} else {AndroidOfferViewerJavascriptInterface.draratixFailedToLoadError();}";
                        view.loadUrl(jsToLoadInWebView);
                    }
                }

                @TargetApi(Build.VERSION_CODES.M)
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    if (request != null && !request.isForMainFrame()) {
                        return;
                    }
                    if (error != null) {
                        handlePreloadError("onReceivedError called while loading in MRAID offer: " + error.getDescription());
                    } else {
                        handlePreloadError("onReceivedError called while loading in MRAID offer");
                    }
                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    // Errors for sub-resources are ignored. Only a failure of the main URL started
                    // above ends the preload.
                    if ((request.getUrl() != null) && request.getUrl().toString().equals(startedUrl)) {
                        handlePreloadError("onReceivedHttpError called while loading in MRAID offer");
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    handlePreloadError("deprecated onReceivedError called while loading in MRAID offer: " + description);
                }
            });

            com.draratix.android.sdk.activity.DependencyHolder.getInstance().getOfferJSInterface().setOnJSEventListener(new OnJSEventListener() {
                @Override
                public void pageReady() {
                    // JS callbacks are posted to offerViewerHandler, so pageReadyCalled and the
                    // timer are updated on the handler's thread.
                    offerViewerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            DraraTixLog.d("PAGE READY for Preloaded Mraid");
                            pageReadyCalled = true;
                            offerViewerHandler.finishPageReadyTimeout();
                        }
                    });
                }

                @Override
                public void onError() {
                    offerViewerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handlePreloadError("onError called from js for preloaded mraid");
                        }
                    });
                }

                @Override
                public void onDraraTixFailedToLoadError() {

                    // The missing-draratix error is acted on only for SDK_INT up to LOLLIPOP_MR1,
                    // and only when the last finished page was not about:blank.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 && !"about:blank".equals(loadedUrl)) {
                        offerViewerHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                handlePreloadError("draratix is undefined error for preloading MRAID offer.");
                            }
                        });
                    }
                }
            });

            String postData = DependencyHolder.getInstance().apiHelper.getPlayerRequestBodyString(offer.id, offer.getTransactionId(), offer.getRewardToken());
            String urlToLoad = offer.preloadPlayerUrl;

            // Both interfaces are registered before postUrl, so the page and the injected script
            // can find them by these names.
            this.webView.addJavascriptInterface(com.draratix.android.sdk.activity.DependencyHolder.getInstance().getOfferJSInterface(), "AndroidOfferViewerJavascriptInterface");
            this.webView.addJavascriptInterface(com.draratix.android.sdk.activity.DependencyHolder.getInstance().getMraidJSInterface(), "mraidJSInterface");
            // The request body is the player request string encoded with the platform default
            // charset.
            this.webView.postUrl(urlToLoad, postData.getBytes());
        } else {
            DraraTixLog.d("Mraid offer is already preloaded or is being preloaded");
            // Reusing drops the old cache-timeout runnable and restarts the page-ready timer only
            // if pageReady has not arrived yet.
            offerViewerHandler.removeCallbacksAndMessages(null);
            if (!pageReadyCalled) {
                offerViewerHandler.startPageReadyTimer(offer.preloadMraidPageReadyTimeout * 1000);
            }
        }
        // A fresh cache timeout is scheduled on both paths. For example, a webviewTimeout of 60
        // clears the WebView after 60000 ms, but only if it still exists and was never displayed.
        cacheTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (MraidPreloadManager.this.webView != null && DraraTixMraidViewController.MraidDisplayType.NOT_DISPLAYED.equals(DraraTixMraidViewController.mraidDisplayType)) {
                    DraraTixLog.d("WebView cache timeout reached so clearing preloaded WebView.");
                    clearPreloadedMraidOffer(false);
                }
            }
        };
        offerViewerHandler.postDelayed(cacheTimeoutRunnable, offer.webviewTimeout * 1000);
    }

    public boolean canReusePreloadedWebView(Offer offer) {
        // An offer with a null reward token is never reused.
        return offer.getRewardToken() != null && offer.getRewardToken().equals(rewardToken) && webView != null;
    }

    // The boolean indicates whether this is called to invalidate the cache after the preloaded WebView
    // has been displayed; in that case about:blank is not loaded into it.
    public void clearPreloadedMraidOffer(boolean isDisplayed) {
        // Handler tasks are always removed, even when nothing is preloaded.
        offerViewerHandler.removeCallbacksAndMessages(null);

        if (!cleared) {
            if (cacheTimeoutRunnable != null) {
                cacheTimeoutRunnable = null;
            }
            if (webView != null) {
                // A WebView that is already displayed is not blanked, so the ad on screen keeps
                // its content.
                if (!isDisplayed) {
                    webView.loadUrl("about:blank");
                    DraraTixLog.d("preloaded mraid offer is cleared");
                } else {
                    DraraTixLog.d("invalidating cache after offer is displayed");
                }
                // The fields in the holder are cleared together with the WebView.
                webView = null;
                com.draratix.android.sdk.activity.DependencyHolder.getInstance().resetInstanceFields();
            }
            // The listener is dropped, so a displaying component must register again for the next
            // preload.
            listener = null;
            pageReadyCalled = false;
            cleared = true;
            rewardToken = null;
            preloadCount = 0;
        }
    }

    public DraraTixWebView getWebView() {
        return webView;
    }

    private void handlePreloadError(String errorMessage) {
        DraraTixLog.e(errorMessage);
        offerViewerHandler.finishPageReadyTimeout();
        if (listener != null) {
            // A registered listener handles the error itself. Without one, the preload is cleared
            // here.
            listener.onHandleMraidPreloadErrorInActivity();
        } else {
            clearPreloadedMraidOffer(false);
        }
    }
}
