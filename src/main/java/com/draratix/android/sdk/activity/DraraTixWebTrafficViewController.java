/*
 * Runs a web-traffic offer, where the user visits a list of pages in a WebView and must stay on
 * each one for a minimum time before the NEXT button unlocks. Offer data arrives either from the
 * base controller or, when skipProscenium is set, from a native player request whose trampoline is
 * turned into a WebTrafficObject by handleTrampolineResponse. loadWebTrafficOffer moves the
 * WebView under a header with a page counter, timer and NEXT button, then openPage loads each URL.
 * Page-finished callbacks and a per-page timeout both lead to runOnPageLoadJS and startCountdown,
 * and lifecycle callbacks pause and resume the one-second countdown posted on the shared handler.
 * The last page leads to loadThankYouPage, which either reports completion directly or shows the
 * completion URL.
 */
package com.draratix.android.sdk.activity;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draratix.android.R;
import com.draratix.android.sdk.ApiHelper;
import com.draratix.android.sdk.DraraTixHelper;
import com.draratix.android.sdk.DraraTixOfferHolder;
import com.draratix.android.sdk.api.data.Offer;
import com.draratix.android.sdk.api.data.Trampoline;
import com.draratix.android.sdk.api.data.WebTrafficObject;
import com.draratix.android.sdk.graphics.BitmapDrawables;
import com.draratix.android.sdk.utility.BaseThreadPoolExecutor;
import com.draratix.android.sdk.utility.DurationTrackingRequest;
import com.draratix.android.sdk.utility.HttpRequest;
import com.draratix.android.sdk.utility.DraraTixErrorType;
import com.draratix.android.sdk.utility.DraraTixLog;
import com.draratix.android.sdk.utility.DraraTixViewUtilities;
import com.draratix.android.sdk.utility.OfferJSInterface;
import com.draratix.android.sdk.utility.OnOffersAvailableBaseImpl;
import com.draratix.android.sdk.utility.PlayerRequestTask;
import com.draratix.android.sdk.utility.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import okhttp3.hyprmx.Call;
import okhttp3.hyprmx.Callback;
import okhttp3.hyprmx.Response;

import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class DraraTixWebTrafficViewController extends DraraTixBaseWebViewController implements DraraTixBaseWebViewController.PageLoadListener, DraraTixBaseWebViewController.ProgressListener {
    /**
     * Indexes of pages whose on-load JavaScript has already run, so a page-finished event and the
     * load timeout cannot both inject the same scripts; created in setupNavigation, which must run
     * before runOnPageLoadJS.
     */
    private List<Integer> loadedPageIndexes;
    /**
     * True from openPage until the first non-blank page-finished event, and gates progress-bar
     * updates.
     */
    private boolean loadingPage;
    private ProgressBar progressBar;
    private int currentPageIndex;
    private TextView pageCounterText;
    private TextView timerText;
    /**
     * Negative history offset computed in openPage; onBackPressed goes back inside the WebView
     * only while this offset can still be reached.
     */
    private int historyOffset;
    /**
     * Pending one-second tick of the visit countdown; non-null means a countdown is already
     * scheduled, which startCountdown uses to avoid scheduling a second one.
     */
    private Runnable countdownTask;
    /**
     * Fallback that runs the page's JavaScript and starts the countdown if the page has not
     * finished loading within the offer's maximum wait.
     */
    private Runnable pageLoadTimeoutTask;
    private PlayerRequestTask playerRequestTask;
    /**
     * Set once per page by the first qualifying page-finished event and cleared again by openPage.
     */
    private boolean pageReady;
    /**
     * Set when the completion URL is shown; it blocks WebView back navigation and makes
     * page-finished re-attach the WebView.
     */
    private boolean showingThankYou;
    /**
     * Set when offer data arrives; until then page-finished events are ignored unless
     * skipProscenium is set.
     */
    private boolean offerLoaded;
    /**
     * Single static thread shared by every instance, so player requests run one at a time in
     * submission order.
     */
    private static final ExecutorService playerRequestExecutor = BaseThreadPoolExecutor.newFixedThreadPool("player_request_thread", 1);

    final boolean skipProscenium;

    WebTrafficObject webTrafficOffer;
    String thankYouUrl;
    LinearLayout containerLayout;
    Button nextButton;
    /**
     * Seconds the user must still stay on the current page before NEXT unlocks.
     */
    int remainingSeconds;
    /**
     * Set by onPause while a tick was pending; startCountdown refuses to start while it is true.
     */
    boolean timerPaused;
    /**
     * True while a countdown is running or was interrupted by a pause, so onResume restarts it and
     * openPage keeps the remaining seconds instead of resetting them.
     */
    boolean countdownActive;

    private ImageView closeButton;

    DraraTixWebTrafficViewController(Activity activity, Bundle savedInstanceState, Offer offer,
                                         DraraTixBaseViewController.OrientationListener listener,
                                         ApiHelper apiHelper, DraraTixWebView webview,
                                         OfferViewerHandler handler,
                                         OfferJSInterface offerJSInterface,
                                         DraraTixWebViewClient webViewClient) {
        // The controller registers itself for page-load and progress callbacks, which drive
        // handleOnPageFinished and handleOnProgressChanged.
        super(activity, savedInstanceState, offer, listener, apiHelper, webview, handler, offerJSInterface, webViewClient);
        skipProscenium = offer.skipProscenium;
        pageLoadListener = this;
        progressListener = this;
    }

    @Override
    final void setupNavigation() {
        super.setupNavigation();
        // Buttons are wired only while an offer is actually being shown; with a pending load or an
        // already completed offer nothing here is set up.
        if (pendingOfferLoad == null && !offerCompleted) {
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // On the last page NEXT finishes the offer and is disabled to prevent a second
                    // completion; otherwise it advances and clears countdownActive so openPage
                    // resets the timer to the full minimum visit time.
                    if (currentPageIndex == webTrafficOffer.urls.size() - 1) {
                        // navigate to offer completion
                        nextButton.setEnabled(false);
                        loadThankYouPage();
                    } else {
                        currentPageIndex++;
                        countdownActive = false;
                        openPage(currentPageIndex);
                    }
                }
            });

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onCloseClicked();
                }
            });

            if (showCloseButton) closeButton.setVisibility(View.VISIBLE);
            else closeButton.setVisibility(View.GONE);

            loadedPageIndexes = new ArrayList<>();
        }
    }

    @Override
    protected final void onResume() {
        super.onResume();
        // Clearing the pause flag first is needed, or startCountdown would return without
        // scheduling anything.
        timerPaused = false;
        if (countdownActive) {
            startCountdown();
        }
    }

    @Override
    protected final void onPause() {
        // removeCallbacksAndMessages(null) drops every pending runnable on the handler, not only
        // the countdown tick; countdownActive is left set so onResume can restart it with the
        // remaining seconds.
        Utils.assertRunningOnMainThread();
        if (countdownTask != null) {
            handler.removeCallbacksAndMessages(null);
            countdownTask = null;
            timerPaused = true;
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back navigates the WebView only if the history reaches the stored offset, i.e. the user
        // has followed links past the offer page; otherwise, or once the thank-you page or
        // completion is reached, the base controller handles back.
        if (webView.canGoBackOrForward(historyOffset) && !showingThankYou && !offerCompleted) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    final void onDestroy() {
        if (playerRequestTask != null) {
            // Cancels the running player request with interruption so its result is not delivered
            // after the screen is gone.
            playerRequestTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void loadWebTrafficOffer(WebTrafficObject webTrafficObject) {
        Utils.assertRunningOnMainThread();
        offerLoaded = true;
        // Offer data has arrived, so the page-ready timer started in loadOffer is stopped.
        handler.finishPageReadyTimeout();
        String baseEventDistributor = "0";
        String token = webTrafficObject.token;
        String viewingId = webTrafficObject.viewingId;
        Utils.assertRunningOnMainThread();
        // Register for tracking offer duration
        DurationTrackingRequest offerDurationTrackingRequest = new DurationTrackingRequest(token, viewingId);
        // Duration tracking is registered with the fixed distributor value "0" before any page is
        // opened.
        offerDurationTrackingRequest.enqueue(baseEventDistributor);

        webTrafficOffer = webTrafficObject;

        if (skipProscenium && loadingView.getVisibility() == View.VISIBLE) {
            loadingView.setVisibility(View.GONE);
        }
        offerContainer.removeView(webView);
        // Index 2 places the WebView under the header (index 0) and progress bar (index 1) added
        // in buildLayout, and MATCH_PARENT lets it fill the rest of the column.
        containerLayout.addView(webView, 2, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        Utils.assertRunningOnMainThread();
        offerContainer.addView(containerLayout, layoutParams);
        // Starts at currentPageIndex, which is 0 unless it was already advanced.
        openPage(currentPageIndex);
    }

    @Override
    public void handleOnPageFinished(String url, boolean isReady) {
        // if the page finished loading is the about:blank page, then don't attempt to
        // run the javascript
        Utils.assertRunningOnMainThread();
        // Blank-page loads never count as page loads, so they neither start the countdown nor
        // inject scripts.
        if (url.equals("about:blank")) return;

        if (offerLoaded || skipProscenium) {
            if (skipProscenium && loadingView.getVisibility() == View.VISIBLE) {
                loadingView.setVisibility(View.GONE);
            }
            if (webView.getVisibility() == View.GONE) {
                webView.setVisibility(View.VISIBLE);
            }
            Utils.assertRunningOnMainThread();

            // Only the first finished load after openPage starts the countdown; redirects or
            // in-page navigations finishing later do not restart it.
            if (!pageReady) {
                pageReady = true;
                startCountdown();
            }
            // Runs at most once per page index, even if the load timeout already ran it.
            runOnPageLoadJS();
            if (loadingPage) {
                loadingPage = false;
                // Shows the bar as full, then hides it 100 ms later so the completed bar is
                // briefly visible.
                progressBar.setProgress(100);
                Runnable hideLoadingBar = new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                };
                handler.postDelayed(hideLoadingBar, 100);
            } else if (showingThankYou) {
                DraraTixLog.d("Adding WebView to Offer Container. \nWebView parents: " + webView.getParent());
                if (webView.getParent() != offerContainer) {
                    Utils.assertRunningOnMainThread();
                    offerContainer.addView(webView, layoutParams);
                }
            }
        }
    }

    @Override
    public void handleOnProgressChanged(WebView view, int newProgress) {
        // Only values strictly between 0 and 100 are applied; openPage sets 0 and
        // handleOnPageFinished sets 100.
        if (loadingPage && newProgress > 0 && newProgress < 100) {
            progressBar.setProgress(newProgress);
        }
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    public void loadThankYouPage() {
        Utils.assertRunningOnMainThread();
        // skip webview completion if the thank you screen is not enabled
        if (offer.skipThankYouScreen) {
            // if we don't get correct completion data fail silently and finishWithResult with the normal callback
            String distributorId = DraraTixHelper.getInstance().getDistributorId();
            String viewingId = webTrafficOffer.viewingId;
            String token = webTrafficOffer.token;
            String rewardToken = webTrafficOffer.rewardToken;
            String userId = DraraTixHelper.getInstance().getUserId();

            apiHelper.sendOfferCompletionRequest(userId,
                    rewardToken,
                    token,
                    viewingId,
                    distributorId,
                    new ApiHelper.OnComplete() {
                @Override
                public void onSuccess(Object o,
                                      okhttp3.hyprmx.Response response,
                                      OnOffersAvailableBaseImpl offersAvailableListener,
                                      DraraTixOfferHolder.OnCanShowAdListener onCanShowAdListener) {
                    // The callback is moved onto the UI thread before touching controller state or
                    // finishing.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            offerCompleted = true;
                            finishWithResult();
                        }
                    });
                }

                @Override
                public void onFailure(int resultCode,
                                      Exception e,
                                      OnOffersAvailableBaseImpl offersAvailableListener,
                                      DraraTixOfferHolder.OnCanShowAdListener onCanShowAdListener) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DraraTixLog.e("Error handling offer completion with RESULT CODE: "
                                    + resultCode + " and ERROR MSG: " + e.getMessage());
                            finishWithResult();
                        }
                    });
                }
            });
        } else {
            // Otherwise the header layout is dropped, the WebView is detached and stopped, and the
            // completion URL is loaded; showingThankYou makes handleOnPageFinished put the WebView
            // back into the offer container.
            offerContainer.setBackgroundColor(Color.WHITE);
            containerLayout.removeView(webView);
            offerContainer.removeView(containerLayout);
            webView.stopLoading();
            showingThankYou = true;
            webView.loadUrl(webTrafficOffer.completionUrl);
        }
    }

    protected final void handleTrampolineResponse(boolean loadComplete, String catalogFrameUrl, Trampoline trampoline, String offerId) {
        // All of these must hold, including at least one trampoline URL; any other result ends the
        // offer with an error.
        if (loadComplete &&
                catalogFrameUrl != null &&
                trampoline != null &&
                trampoline.urls != null &&
                trampoline.urls.size() > 0) {
            // The completion URL is the catalog frame URL with thank-you phase parameters
            // appended; it also becomes the new offer's completion URL.
            String completionUrl = catalogFrameUrl + "&do_completion=1&phase=thank_you&recovery=1";
            thankYouUrl = completionUrl;
            String viewingId = String.valueOf(trampoline.viewingId);
            String trackingImpressingHtml = trampoline.trackingImpressingHtml;
            if (trackingImpressingHtml != null) {
                String startTokenPrefix = "<img src=\"";
                if (trackingImpressingHtml.startsWith(startTokenPrefix)){
                    // grab the URL in the following format
                    // "<img src="https:\\\\example.com/impression"
                    //      border="0" width="1" height="1" />"
                    int searchStartIndex = trackingImpressingHtml.indexOf(startTokenPrefix) + startTokenPrefix.length();
                    int endIndex = trackingImpressingHtml.indexOf("\"", searchStartIndex + 1);
                    String impressionUrl = trackingImpressingHtml.substring(searchStartIndex, endIndex);
                    Utils.assertRunningOnMainThread();
                    // Fire-and-forget impression ping: the response body is ignored and failures
                    // are only logged.
                    HttpRequest.createGet(impressionUrl).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // There was an error with making the request
                            DraraTixLog.e("Error sending tracking webview impression.", e);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            response.body().close();
                        }
                    });
                } else {
                    DraraTixLog.d("trackingImpressionHtml expected to start with <img src=\" but wasn't" +
                            " the case for viewing id " + viewingId);
                    // A malformed impression tag is reported as a client error but does not stop
                    // the offer.
                    apiHelper.sendClientError(DraraTixErrorType.HYPRErrorTypeUnspecified,
                            "Error with call to catalog frame for WebtrafficOffer with offer id: "
                            + offerId, 5);
                }
            }

            List<WebTrafficObject.WebTrafficURL> transWebTrafficURLs = new ArrayList<>();
            // Each map entry pairs a URL index with a JavaScript index; every entry becomes one
            // page with a single on-load script, pages follow the map's iteration order, and URLs
            // with no entry are not included.
            for (Map.Entry<Integer, Integer> entry : trampoline.pageLoadJS.map.entrySet()) {
                int urlIdx = entry.getKey();
                int jsIdx = entry.getValue();

                String url = trampoline.urls.get(urlIdx);

                String js = trampoline.pageLoadJS.js.get(jsIdx);
                List<String> jsList = Collections.singletonList(js);

                WebTrafficObject.WebTrafficURL webTrafficURL = new WebTrafficObject.WebTrafficURL(url, jsList);
                transWebTrafficURLs.add(webTrafficURL);
            }

            // The trampoline's visit length and maximum page-load time become the per-page minimum
            // visit time and load timeout used by openPage.
            WebTrafficObject webTrafficObject = new WebTrafficObject(completionUrl,
                    viewingId, trampoline.visitLength, trampoline.maxPageLoadTimeSec,
                    transWebTrafficURLs, trampoline.rewardToken, trampoline.token);
            loadWebTrafficOffer(webTrafficObject);
        } else {
            finishWithError(activity);
            DraraTixLog.e("Error with call to catalog frame for WebtrafficOffer with offer id: "
                    + offerId);
            apiHelper.sendClientError(DraraTixErrorType.HYPRErrorTypeWebTrafficEmptyResponse,
                             "Error with call to catalog frame for WebtrafficOffer with offer id: "
                                     + offerId, 3);
        }
    }

    @Override
    final void buildLayout() {
        super.buildLayout();
        Utils.assertRunningOnMainThread();

        // The view ids are fixed numbers used only inside this layout.
        containerLayout = new LinearLayout(activity);
        containerLayout.setId(253);
        containerLayout.setOrientation(LinearLayout.VERTICAL);
        containerLayout.setBackgroundColor(Color.BLACK);

        // Header Section
        RelativeLayout headerLayout = new RelativeLayout(activity);
        headerLayout.setId(250);
        headerLayout.setBackgroundColor(Color.BLACK);

        RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        closeButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
        closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        closeButtonParams.setMargins(DraraTixViewUtilities.convertDpToPixel(10, activity), 0, 0, 0);

        Utils.assertRunningOnMainThread();
        closeButton = new ImageView(activity);
        closeButton.setId(255); // arbitrary id
        closeButton.setImageResource(R.drawable.close_button);
        closeButton.setPadding(DraraTixViewUtilities.convertDpToPixel(4, activity),
                DraraTixViewUtilities.convertDpToPixel(4, activity),
                DraraTixViewUtilities.convertDpToPixel(4, activity),
                DraraTixViewUtilities.convertDpToPixel(4, activity));
        closeButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        closeButton.setAdjustViewBounds(true);
        closeButton.setTag("closeButton");

        headerLayout.addView(closeButton, closeButtonParams);

        RelativeLayout.LayoutParams linearParams = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        linearParams.addRule(RelativeLayout.CENTER_VERTICAL);
        linearParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        LinearLayout linearLayout = new LinearLayout(activity);

        LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        textViewParams.gravity = Gravity.CENTER;

        pageCounterText = new TextView(activity);
        pageCounterText.setId(251);
        // Placeholder text; openPage and updateTimerText overwrite both labels before a page is
        // shown.
        pageCounterText.setText("1 of 20");
        pageCounterText.setTextColor(Color.WHITE);
        pageCounterText.setGravity(Gravity.CENTER);
        pageCounterText.setTextSize(17);
        linearLayout.addView(pageCounterText, textViewParams);

        textViewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        textViewParams.gravity = Gravity.CENTER;
        textViewParams.setMargins(DraraTixViewUtilities.convertDpToPixel(20, activity), 0, 0, 0);

        timerText = new TextView(activity);
        timerText.setId(252);
        timerText.setText("10:00");
        timerText.setTextColor(Color.WHITE);
        timerText.setGravity(Gravity.CENTER);
        timerText.setTextSize(17);
        linearLayout.addView(timerText, textViewParams);

        headerLayout.addView(linearLayout, linearParams);

        // next button
        linearParams = new RelativeLayout.LayoutParams(DraraTixViewUtilities.convertDpToPixel(85, activity), RelativeLayout.LayoutParams.MATCH_PARENT);
        linearParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        linearParams.setMargins(0, DraraTixViewUtilities.convertDpToPixel(10, activity), DraraTixViewUtilities.convertDpToPixel(6, activity), DraraTixViewUtilities.convertDpToPixel(10, activity));

        nextButton = new Button(activity);
        nextButton.setId(254);
        // gray while disabled or pressed, green otherwise
        StateListDrawable buttonBackground = new StateListDrawable();
        // A StateListDrawable uses the first matching state, so disabled wins over pressed, and
        // the empty state set matches everything as the green default.
        buttonBackground.addState(new int[]{-android.R.attr.state_enabled}, BitmapDrawables.GRAY_BUTTON.getBitmapDrawable(activity));
        buttonBackground.addState(new int[]{android.R.attr.state_pressed}, BitmapDrawables.GRAY_BUTTON.getBitmapDrawable(activity));
        buttonBackground.addState(new int[0], BitmapDrawables.GREEN_BUTTON.getBitmapDrawable(activity));
        nextButton.setBackground(buttonBackground);
        nextButton.setTextSize(12);
        nextButton.setText("NEXT");
        nextButton.setSingleLine(true);
        nextButton.setTextColor(Color.BLACK);
        nextButton.setPadding(0, 0, 0, 0);
        headerLayout.addView(nextButton, linearParams);

        RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DraraTixViewUtilities.convertDpToPixel(45, activity));
        containerLayout.addView(headerLayout, 0, headerParams);

        // Progress Bar
        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setId(256);
        progressBar.setVisibility(View.INVISIBLE);
        progressBar.setMax(100);
        Utils.assertRunningOnMainThread();
        ShapeDrawable progressBackground = new ShapeDrawable();
        progressBackground.getPaint().setStyle(Paint.Style.STROKE);
        progressBackground.getPaint().setStrokeWidth(0);
        progressBackground.getPaint().setColor(Color.TRANSPARENT);
        ShapeDrawable progressFill = new ShapeDrawable();
        progressFill.getPaint().setStyle(Paint.Style.FILL);
        progressFill.getPaint().setColor(Color.parseColor("#45ac43"));
        // The green fill is clipped horizontally from the left, so its visible width follows the
        // drawable level as progress changes; the transparent background adds no visible track.
        ClipDrawable progressClip = new ClipDrawable(progressFill, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        progressBar.setProgressDrawable(new LayerDrawable(new Drawable[]{progressClip, progressBackground}));
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DraraTixViewUtilities.convertDpToPixel(2, activity));
        containerLayout.addView(progressBar, 1, progressParams);
    }

    @Override
    protected final void loadOffer() {
        // With skipProscenium the offer data is fetched natively instead of through the base
        // controller.
        if (skipProscenium) {
            final Offer offer = this.offer;
            Utils.assertRunningOnMainThread();
            DraraTixLog.d("Request to Player natively.");
            JSONObject bodyJson = apiHelper.getPlayerRequestBody(offer.id, offer.getTransactionId(), offer.getRewardToken());
            if (bodyJson != null) {
                // The page-ready timer runs until loadWebTrafficOffer stops it when the trampoline
                // arrives.
                handler.startPageReadyTimer(pageReadyTimeout);
                playerRequestTask = (PlayerRequestTask) new PlayerRequestTask(new PlayerRequestTask.PlayerRequestTaskListener() {
                    @Override
                    public void onComplete(boolean loadComplete, String catalogFrameUrl, Trampoline trampoline) {
                        Utils.assertRunningOnMainThread();
                        // Results go through handleTrampolineResponse, which either loads the
                        // offer or finishes with an error.
                        handleTrampolineResponse(loadComplete, catalogFrameUrl, trampoline, offer.id);
                    }
                }, offer.catalogFrameUrl).executeOnExecutor(playerRequestExecutor, bodyJson);
            } else {
                DraraTixLog.e("Catalog Frame request body null.");
                // Without a request body there is nothing to send, so the screen closes at once.
                finishWithResult();
            }
        } else {
            super.loadOffer();
        }
    }

    final void openPage(int pageNumber) {
        Utils.assertRunningOnMainThread();

        loadingPage = true;

        DraraTixLog.d("Open Web Page: " + String.valueOf(pageNumber));

        String loadUrl = webTrafficOffer.urls.get(pageNumber).url;
        // The offset is taken before the new URL is loaded: with n history entries
        // getHistoryOffset returns -n, so -n-1 needs one more entry than the history holds once
        // the page loads, which means back works only after the user follows a link; the first
        // page of a non-skipProscenium offer needs one extra entry.
        if (skipProscenium || pageNumber != 0) {
            historyOffset = getHistoryOffset() - 1;
        } else {
            historyOffset = getHistoryOffset() - 2;
        }
        webView.loadUrl(loadUrl);
        webView.requestFocus();
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        // Lets the next qualifying page-finished event start the countdown for this page.
        pageReady = false;
        if (pageLoadTimeoutTask != null) {
            handler.removeCallbacks(pageLoadTimeoutTask);
        }
        pageLoadTimeoutTask = new Runnable() {
            public void run() {
                DraraTixLog.d("webview maximum page load wait time hit");
                runOnPageLoadJS();
                pageLoadTimeoutTask = null;
                startCountdown();
            }
        };
        // The timeout is given in seconds, so 15 becomes 15000 ms; it runs the page's scripts and
        // starts the countdown even if loading never finishes.
        handler.postDelayed(pageLoadTimeoutTask,
                webTrafficOffer.maximumPageLoadWaitTimeInSeconds * 1000);

        Utils.assertRunningOnMainThread();
        pageCounterText.setText(String.valueOf(currentPageIndex + 1) + " of " + String.valueOf(webTrafficOffer.urls.size()));
        nextButton.setText("LOADING...");
        // Keeps the remaining seconds when a countdown was interrupted, otherwise resets to the
        // minimum visit time; NEXT is enabled straight away only when no waiting is left.
        remainingSeconds = countdownActive ? remainingSeconds : webTrafficOffer.minimumVisitTimeInSeconds;
        nextButton.setEnabled(remainingSeconds <= 0);
        countdownActive = false;
        updateTimerText();

        // An impression is tracked for every page opened, before it has finished loading.
        apiHelper.sendTrackWebViewImpression(loadUrl, webTrafficOffer.viewingId);
    }

    private int getHistoryOffset() {
        Utils.assertRunningOnMainThread();
        int offset = 0;
        // Offset 0 is always reachable, so the loop walks back until the history runs out; with
        // three entries and the current one last, -1 and -2 succeed and -3 is returned.
        while (webView.canGoBackOrForward(offset)) {
            offset--;
        }
        return offset;
    }

    private void startCountdown() {
        Utils.assertRunningOnMainThread();
        // Does nothing if a tick is already scheduled, no time is left, or the screen is paused.
        if (countdownTask != null || remainingSeconds <= 0 || timerPaused) return;

        countdownActive = true;
        countdownTask = new Runnable() {
            @Override
            public void run() {
                // Each tick removes one second; at zero NEXT unlocks and the task clears itself,
                // otherwise it reposts itself for another second.
                remainingSeconds--;
                if (remainingSeconds <= 0) {
                    DraraTixLog.d("CountDownTimer fired!");
                    nextButton.setEnabled(true);
                    countdownActive = false;
                    countdownTask = null;
                } else {
                    handler.postDelayed(countdownTask, 1000);
                }
                Utils.assertRunningOnMainThread();
                // The first tick replaces the LOADING... label with FINISH on the last page and
                // NEXT elsewhere.
                if (currentPageIndex == webTrafficOffer.urls.size() - 1) {
                    nextButton.setText("FINISH");
                } else {
                    nextButton.setText("NEXT");
                }
                updateTimerText();
            }
        };
        handler.postDelayed(countdownTask, 1000);
    }

    private void updateTimerText() {
        Utils.assertRunningOnMainThread();
        StringBuilder timeText = new StringBuilder();
        // Splits the seconds into units: 125 gives seconds 5, minutes 2, hours 0, shown as 2:05;
        // the hour form is used only from 3600 seconds up.
        int seconds = remainingSeconds % 60;
        int minutes = ((remainingSeconds - seconds) / 60) % 60;
        int hours = ((remainingSeconds - seconds) / 60 - minutes) / 60;
        if (hours > 0) {
            timeText.append(String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds));
        } else {
            timeText.append(String.format(Locale.US, "%d:%02d", minutes, seconds));
        }
        timerText.setText(timeText.toString());
    }

    private void runOnPageLoadJS() {
        Utils.assertRunningOnMainThread();
        // Nothing to run until offer data has arrived.
        if (webTrafficOffer == null || webTrafficOffer.urls == null) {
            return;
        }

        // Recording the index first makes a later page-finished event or timeout for the same page
        // skip the scripts.
        if (!loadedPageIndexes.contains(currentPageIndex)) {
            loadedPageIndexes.add(currentPageIndex);
            List<String> jsArray = webTrafficOffer.urls.get(currentPageIndex).onPageLoadJS;
            DraraTixLog.d("Executing JavaScript");
            for (String s : jsArray) {
                if (webView != null) {
                    // Each script is run in the current page through a javascript: URL, in list
                    // order.
                    webView.loadUrl("javascript:" + s);
                }
            }
        }
    }
}
