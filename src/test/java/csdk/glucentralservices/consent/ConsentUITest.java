package csdk.glucentralservices.consent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConsentUITest {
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
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return findWebView(dialog.getWindow().getDecorView());
    }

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
        String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("function setUpConsentDialog(args)"));

        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageFinished(webView, "about:blank");
        String script = shadowOf(webView).getLastLoadedUrl();
        assertTrue(script.startsWith("javascript:try{setUpConsentDialog({\"args\":{\"info\":"));
        assertTrue(script.contains("Game"));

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
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "consent://consent/?action=dismiss&status=Error%3A+bad");
        assertNull(statuses.get(0));
        assertEquals("Error: bad", errors.get(0).getMessage());

        webView = show("{}");
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "consent://consent/?action=dismiss");
        assertNull(statuses.get(1));
        assertEquals("No information provided.", errors.get(1).getMessage());
    }
}
