package csdk.glucentralservices.consent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConsentUITest {
    /**
     * Each status callback adds one entry to both statuses and errors, so index i of the two lists
     * belongs to the same dismissal.
     */
    private final List<String> statuses = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private final List<Throwable> errors = new ArrayList<>();

    private final IConsentListener listener = new IConsentListener() {
        @Override
        public void onConsentEventReceived(String name) {
            events.add(name);
        }

        @Override
        public void onConsentStatusReceived(String status, Throwable error) {
            statuses.add(status);
            errors.add(error);
        }
    };

    private WebView show(String config) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new ConsentUI(activity).showConsent(config, listener);
        // showConsent shows the dialog before returning, so the latest dialog is the form's.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return findWebView(dialog.getWindow().getDecorView());
    }

    /**
     * Depth-first search of the view tree that returns the first WebView found, or null when there
     * is none.
     */
    private static WebView findWebView(android.view.View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void formLoadsAndAcceptanceReachesListener() {
        WebView webView = show("{\"app_name\":\"Game\"}");
        // With no consent_form_url in the config, the loaded HTML defines setUpConsentDialog.
        String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("function setUpConsentDialog(args)"));

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Calling onPageFinished by hand acts as the page finishing; the client then loads a
        // javascript: URL that calls setUpConsentDialog with the config inside args.info.
        client.onPageFinished(webView, "about:blank");
        String script = shadowOf(webView).getLastLoadedUrl();
        assertTrue(script.startsWith("javascript:try{setUpConsentDialog({\"args\":{\"info\":"));
        assertTrue(script.contains("Game"));

        // An event action reaches onConsentEventReceived with its status; a dismiss action reports
        // its status and closes the dialog.
        client.shouldOverrideUrlLoading(webView, "consent://consent/?action=event&status=shown");
        client.shouldOverrideUrlLoading(webView, "consent://consent/?action=dismiss&status=accepted");
        assertEquals(List.of("shown"), events);
        assertEquals(1, statuses.size());
        assertEquals("accepted", statuses.get(0));
        assertNull(errors.get(0));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // only the first status of a showing reaches the listener
        client.shouldOverrideUrlLoading(webView, "consent://consent/?action=dismiss&status=declined");
        assertEquals(1, statuses.size());
    }

    @Test
    public void dismissWithErrorOrNoStatusIsAnError() {
        WebView webView = show("{}");
        // Error%3A+bad decodes to "Error: bad", which comes back as an error with that message and
        // a null status.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "consent://consent/?action=dismiss&status=Error%3A+bad");
        assertNull(statuses.get(0));
        assertEquals("Error: bad", errors.get(0).getMessage());

        webView = show("{}");
        // A dismiss with no status is reported as an error too, with a fixed message.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "consent://consent/?action=dismiss");
        assertNull(statuses.get(1));
        assertEquals("No information provided.", errors.get(1).getMessage());
    }

    @Test
    public void aRemoteFormIsReadOffTheMainThread() throws Exception {
        CountDownLatch shown = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, read back below through getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/form", exchange -> {
            try {
                // answers only once showConsent has returned to the main thread
                assertTrue(shown.await(5, TimeUnit.SECONDS));
                byte[] form = "<html>remote form</html>".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, form.length);
                exchange.getResponseBody().write(form);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            } finally {
                exchange.close();
            }
        });
        server.start();
        try {
            WebView webView = show("{\"consent_form_url\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/form\"}");
            // Released only after show() has returned; had the form been fetched on the main
            // thread, show() would have stalled until the handler's five-second await ran out.
            shown.countDown();
            long end = System.currentTimeMillis() + 5000;
            // Polls for up to five seconds, advancing the main looper each round so the fetched
            // form can be posted back and loaded.
            while (shadowOf(webView).getLastLoadDataWithBaseURL() == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
                Thread.sleep(10);
            }
            assertEquals("<html>remote form</html>", shadowOf(webView).getLastLoadDataWithBaseURL().data);
            // No error reached the listener while the remote form was fetched.
            assertTrue(errors.isEmpty());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void destroyingTheActivityDismissesTheFormAndUnregistersIt() throws Exception {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        ConsentUI consentUI = new ConsentUI(controller.get());
        consentUI.showConsent("{}", listener);
        Application application = controller.get().getApplication();
        // Destroying the activity must dismiss the dialog and remove the ConsentUI from the
        // application's activity lifecycle callbacks.
        controller.destroy();

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Application keeps the callbacks in a private field, so the list is read by reflection.
        java.lang.reflect.Field callbacks = Application.class.getDeclaredField("mActivityLifecycleCallbacks");
        callbacks.setAccessible(true);
        assertFalse(((List<?>) callbacks.get(application)).contains(consentUI));
    }
}
