package csdk.glucentralservices.consent;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import csdk.glucentralservices.util.Common;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the presentation of a consent form.
 *
 * To pass the information you need to create Json object and convert to the string.
 * All attributes of the Json object are passed on to the consent form.
 * Attributes read here:
 *
 * app_icon              Icon of the host application. If omitted, the icon of the host app is used.
 *
 * app_name              Name of the host application. If omitted, the name of the host app is used.
 *
 * consent_form_url      String containing the URL of the remote page to use to request the User Consent.
 *                       Default is the bundled asset consentform.html.
 *
 * disableAgeGateHardwareAcceleration
 *                       Use a software layer instead of hardware acceleration for the dialog.
 */
public class ConsentUI implements Application.ActivityLifecycleCallbacks {
    /**
     * Keys and defaults read from the consent JSON; any URL starting with the asset prefix loads
     * consentform.html from the app's assets, whatever follows that prefix.
     */
    private static final String CONSENT_FORM_URL = "consent_form_url";
    private static final String DISABLE_AGE_GATE_HARDWARE_ACCELERATION = "disableAgeGateHardwareAcceleration";
    private static final String DEFAULT_CONSENT_FORM_URL = "file:///android_asset/consentform.html";
    private static final String ANDROID_ASSETS_CONSENTFORM_HTML = "consentform.html";

    private static final String CONSENT_ACTION_PARAM = "action";
    private static final String CONSENT_STATUS_PARAM = "status";
    private static final String ACTION_BROWSER = "browser";
    private static final String ACTION_DISMISS = "dismiss";
    private static final String ACTION_LOAD_COMPLETE = "load_complete";
    private static final String ACTION_EVENT = "event";
    private static final String CONSENT_URL_PARAM = "url";

    /**
     * Name of the page's JavaScript function that receives the config; plat is always set to
     * android in that config, replacing any value given.
     */
    private static final String CONSENT_LAYOUT_SETUP_METHOD = "setUpConsentDialog";
    private static final String APP_NAME = "app_name";
    private static final String APP_ICON = "app_icon";
    private static final String PLAT = "plat";
    private static final String PLAT_ANDROID = "android";

    private final Activity mActivity;
    private final WebView mWebView;
    /**
     * Set to null only when the activity is destroyed while the dialog is showing.
     */
    private Dialog mDialog;
    /**
     * Replaced by initConfig on each showConsent call; load, doShowConsent and updateDialogContent
     * read it.
     */
    private JSONObject mConfig;
    /**
     * Never holds null: a null listener is replaced with NullConsentListener, and after each
     * status report the listener is swapped back to it, so only the first status of a showConsent
     * call reaches the caller.
     */
    private AtomicReference<IConsentListener> mListener;

    public ConsentUI(Activity activity) {
        mActivity = activity;
        // Lifecycle callbacks re-hide the system bars on resume and dismiss the dialog when this
        // activity is destroyed, which also unregisters them.
        mActivity.getApplication().registerActivityLifecycleCallbacks(this);
        mDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        mListener = new AtomicReference<>(NullConsentListener.INSTANCE);
        mWebView = new WebView(activity);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mDialog.setContentView(mWebView);
        // Not cancelable, so the back key does not close the dialog; it closes on a dismiss action
        // from the page or when the activity is destroyed.
        mDialog.setCancelable(false);
        // JavaScript is needed because updateDialogContent drives the form through javascript:
        // URLs.
        mWebView.getSettings().setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Keeps the system from darkening the page, so the transparent background and the
            // page's own colors stay as loaded.
            mWebView.setForceDarkAllowed(false);
        }
        mWebView.setWebViewClient(new WebViewClient() {
            boolean isInternalRedirect;

            @Override
            public void onLoadResource(WebView view, String url) {
                handleUrl(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (isConsentFormUrl(url)) {
                    handleUrl(url);
                    return true;
                }
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (isConsentFormUrl(url)) {
                    handleUrl(url);
                    return true;
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The config is injected after each finished page unless a consent URL was handled
                // since the last dismiss.
                if (!isInternalRedirect) {
                    updateDialogContent(view);
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Forwards to the older overload so both API paths share the same filtering.
                onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Failures of consent URLs are ignored because they are intercepted; other
                // failures are reported with the description as the message, except URLs starting
                // with "http" (which also covers https) or chrome-extension.
                if (!isConsentFormUrl(failingUrl)) {
                    System.out.println("WebViewClient::onReceivedError: "+failingUrl);
                    if (!failingUrl.startsWith("http") && !failingUrl.startsWith("chrome-extension")) {
                        // don't report errors for http(s) or chrome-extension urls
                        Exception exception = new Exception(description);
                        onConsentStatusEventReceived(null, exception);
                    }
                }
            }

            private boolean isConsentFormUrl(String url) {
                return !TextUtils.isEmpty(url) && url.startsWith("consent://");
            }

            private void handleUrl(String url) {
                if (!isConsentFormUrl(url)) {
                    return;
                }
                isInternalRedirect = true;
                Uri uri = Uri.parse(url);
                String action = uri.getQueryParameter(CONSENT_ACTION_PARAM);
                String status = uri.getQueryParameter(CONSENT_STATUS_PARAM);
                String redirectUrl = uri.getQueryParameter(CONSENT_URL_PARAM);
                switch (action) {
                    case ACTION_BROWSER:
                        handleOpenBrowser(redirectUrl);
                        break;
                    case ACTION_DISMISS:
                        // Clearing the flag lets the next finished page load receive the config
                        // again.
                        isInternalRedirect = false;
                        handleDismiss(status);
                        break;
                    case ACTION_LOAD_COMPLETE:
                        handleLoadComplete(status);
                        break;
                    case ACTION_EVENT:
                        handleEvent(status);
                        break;
                }
            }
        });
    }

    /**
     * The order matters: the listener is set first, so a load failure reaches it. The dialog is
     * shown before load, which reads a bundled form synchronously and a remote one on a worker
     * thread. consentJSON must be JSON object text, or initConfig rethrows the parse error.
     */
    public void showConsent(String consentJSON, IConsentListener listener) {
        mListener.set((listener == null ? NullConsentListener.INSTANCE : listener));
        initConfig(consentJSON);
        doShowConsent();
        load();
    }

    /**
     * Reads the application label from the manifest through the PackageManager.
     */
    private static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        PackageManager packageManager = context.getPackageManager();

        return applicationInfo.loadLabel(packageManager).toString();
    }

    /**
     * Draws the app icon onto a bitmap at its intrinsic size, compresses it to PNG and returns a
     * base64 data URI the page can use as an image source.
     */
    private static String getAppIconURIString(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = context.getApplicationInfo();

        Drawable drawable = packageManager.getApplicationIcon(applicationInfo);
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);

        return "data:image/png;base64," + Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);
    }

    // If there are errors, then report the errors and dismiss the age gate.
    private static String createJavascriptCommandAndDismissOnError(String setUpConsentDialog, String infoJSON) {
        Object[] argsJSON = new Object[2];
        argsJSON[0] = setUpConsentDialog;
        JSONObject arg = new JSONObject();
        try {
            JSONObject config = new JSONObject();
            config.put("info", infoJSON);
            arg.put("args", config);
        } catch (JSONException e) {
            throw Common.propagate(e);
        }
        argsJSON[1] = arg.toString();
        // Produces e.g. javascript:try{setUpConsentDialog({"args":{"info":"..."}})}catch(...),
        // where info carries the config JSON as a string inside another JSON object; if the call
        // throws, the page navigates to a dismiss URL with status "Error: " plus the error, which
        // handleDismiss reports as an exception.
        return "javascript:try{" + String.format("%s(%s)", argsJSON) + "}catch(e){window.location.href=\"consent://consent/?action=dismiss&status=Error%3A+\" + encodeURIComponent(e);}";
    }

    /**
     * A parse error is passed to Common.propagate and its result is thrown, so showConsent stops
     * before the dialog is shown.
     */
    private void initConfig(String consentJSON) {
        try {
            mConfig = new JSONObject(consentJSON);
        } catch (JSONException e) {
            throw Common.propagate(e);
        }
    }

    private void load() {
        String url = mConfig.optString(CONSENT_FORM_URL, DEFAULT_CONSENT_FORM_URL);
        // Network reads throw on the main thread, so a remote form is read on a worker thread;
        // the WebView and the listener are still called on the main thread.
        if (!url.startsWith("file:///android_asset") && Looper.myLooper() == Looper.getMainLooper()) {
            // On the worker thread Looper.myLooper() is not the main looper, so this recursive
            // call goes on to read the stream.
            new Thread(this::load).start();
            return;
        }
        InputStream is = null;
        // Any exception here, such as a malformed URL, a network failure or a missing asset, is
        // reported to the listener on the main thread while the dialog stays up.
        try {
            if (url.startsWith("file:///android_asset")) {
                is = mActivity.getAssets().open(ANDROID_ASSETS_CONSENTFORM_HTML);
            } else {
                is = new URL(url).openStream();
            }

            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Copies the stream in 1024-byte chunks until read returns -1.
            for (int length; (length = is.read(buffer)) != -1; ) {
                result.write(buffer, 0, length);
            }
            String html = result.toString("UTF-8");
            result.close();
            // The page content is passed to the WebView after it has been read.
            mActivity.runOnUiThread(() -> mWebView.loadDataWithBaseURL("", html, "text/html", "UTF-8", null));
        } catch (Exception e) {
            // An error occurred loading the resource
            mActivity.runOnUiThread(() -> onConsentStatusEventReceived(null, e));
        }
    }

    /**
     * Sizes the dialog window to match its parent, applies the chosen layer type, hides the system
     * bars, then shows it.
     */
    private void doShowConsent() {
        boolean disableAgeGateHardwareAcceleration = mConfig.optBoolean(DISABLE_AGE_GATE_HARDWARE_ACCELERATION, false);
        Objects.requireNonNull(mDialog.getWindow()).setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Use a software layer when hardware acceleration is disabled.

        if (disableAgeGateHardwareAcceleration) {
            System.out.println("doShowConsent LAYER_TYPE_SOFTWARE");
            mDialog.getWindow().getDecorView().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } else {
            System.out.println("doShowConsent FLAG_HARDWARE_ACCELERATED");
            mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        // The window cannot take focus while the bars are hidden and the dialog is shown; the flag
        // is cleared afterwards so the WebView can receive input.
        mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        hideSystemUIBars();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams layoutParams = mDialog.getWindow().getAttributes();
            // Lets the dialog content extend into the display cutout area.
            layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
            mDialog.getWindow().setAttributes(layoutParams);
        }
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
            }
        });
        mDialog.show();
        // If show() did not make the dialog visible, an error is reported, yet showConsent still
        // goes on to load the form.
        if (!mDialog.isShowing()) {
            onConsentStatusEventReceived(null, new Exception("Consent form could not be displayed."));
        }
        mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * Every status report and error goes through here; the listener is cleared after the call, so
     * later reports in the same session go to NullConsentListener.
     */
    private void onConsentStatusEventReceived(String status, Throwable error) {
        mListener.get().onConsentStatusReceived(status, error);
        // clean up
        mListener.set(NullConsentListener.INSTANCE);
    }

    /**
     * Copies every config entry, fills app_name and app_icon when they are missing or empty, sets
     * plat, then hands the result to the page function.
     */
    private void updateDialogContent(WebView view) {
        JSONObject json = new JSONObject();
        try {
            if (mConfig != null) {
                Iterator<String> iterator = mConfig.keys();
                while (iterator.hasNext()) {
                    String name = iterator.next();
                    json.put(name, mConfig.get(name));
                }
            }
            String appName = json.optString(APP_NAME);
            String appIcon = json.optString(APP_ICON);
            // An explicit "app_name": "" counts as missing and is replaced by the app's label.
            if (TextUtils.isEmpty(appName)) {
                json.put(APP_NAME, getApplicationName(mActivity));
            }
            if (TextUtils.isEmpty(appIcon)) {
                json.put(APP_ICON, getAppIconURIString(mActivity));
            }
            json.put(PLAT, PLAT_ANDROID);
        } catch (JSONException e) {
            throw Common.propagate(e);
        }
        view.loadUrl(createJavascriptCommandAndDismissOnError(CONSENT_LAYOUT_SETUP_METHOD, json.toString()));
    }
    /**
     * A status without "Error" does nothing; an empty or error status is reported and clears the
     * listener while the dialog stays open.
     */
    private void handleLoadComplete(String status) {
        if (TextUtils.isEmpty(status)) {
            onConsentStatusEventReceived(null, new Exception("No information"));
            return;
        }
        if (status.contains("Error")) {
            onConsentStatusEventReceived(null, new Exception(status));
        }
    }
    /**
     * An empty URL is reported as an error, which clears the listener; a failed launch is shown
     * only as a Toast and is not reported.
     */
    private void handleOpenBrowser(String url) {
        String toastMessage = null;
        if (TextUtils.isEmpty(url)) {
            onConsentStatusEventReceived(null, new Exception("No valid URL for browser navigation."));
            return;
        }
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            mActivity.startActivity(browserIntent);
        } catch (ActivityNotFoundException anfe) {
            toastMessage = "Please setup a default browser(No Activity found to handle the link).";
        } catch (Exception e) {
            toastMessage = e.getMessage() == null ? e.toString() : e.getMessage();
        }
        if (toastMessage != null) {
            try {
                // User may not always have a default browser
                // Displays a Toast message notifying the user of this issue
                Toast.makeText(mActivity, toastMessage, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                // makeText may fail on a thread without a Looper
            }
        }
    }
    /**
     * The dialog is dismissed before reporting; a status containing "Error" anywhere becomes an
     * exception with the status as its message, and any other non-empty status is passed on with a
     * null error.
     */
    private void handleDismiss(String status) {
        mDialog.dismiss();
        if (TextUtils.isEmpty(status)) {
            onConsentStatusEventReceived(null, new Exception("No information provided."));
            return;
        }
        if (status.contains("Error")) {
            onConsentStatusEventReceived(null, new Exception(status));
            return;
        }
        onConsentStatusEventReceived(status, null);
    }
    /**
     * Events do not clear the listener, so any number of them may arrive before the final status.
     */
    private void handleEvent(String status) {
        mListener.get().onConsentEventReceived(status);
    }

    /**
     * Pre-API-30 flags; IMMERSIVE_STICKY lets a swipe bring the bars back temporarily, after which
     * they hide again.
     */
    private void hideSystemUIBarsBeforeAndroid11() {
        Objects.requireNonNull(mDialog.getWindow()).getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide navigation bars
                        | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bars
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    private void hideSystemUIBars() {
        // setDecorFitsSystemWindows(false) lets the content draw under the bars, and the
        // controller shows them only transiently after a swipe.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // For Android 11 ("R") API 30
            Objects.requireNonNull(mDialog.getWindow()).setDecorFitsSystemWindows(false);
            WindowInsetsController controller = mDialog.getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            hideSystemUIBarsBeforeAndroid11();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The bars are hidden again whenever the host activity resumes, since they may have
        // reappeared meanwhile; this runs while mDialog is non-null, even when it is not showing.
        if (activity == mActivity && mDialog != null) {
            hideSystemUIBars();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) { }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

    @Override
    public void onActivityStarted(Activity activity) { }

    @Override
    public void onActivityStopped(Activity activity) { }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Callbacks are removed for the host activity only; the dialog is dismissed and nulled
        // only if it is still showing.
        if (activity == mActivity) {
            mActivity.getApplication().unregisterActivityLifecycleCallbacks(this);
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
                mDialog = null;
            }
        }
    }
}
