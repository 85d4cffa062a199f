// Stand-in for the Helpshift support SDK: opens no real support screen or conversation; it keeps what it
// is sent and reports the events its listener expects (session start and end, the unread-message count).
package com.helpshift;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Helpshift {
    /** Every call this SDK received, in order, e.g. "showSingleFAQ:42". */
    public static final List<String> sent = Collections.synchronizedList(new ArrayList<String>());
    public static boolean installed;
    /** The logged-in user (userId, userName, userEmail), or null. */
    public static Map<String, String> user;
    /** The config of the last screen shown (customMetadata, tags, fullPrivacy ...). */
    public static Map<String, Object> shownConfig;

    private static HelpshiftEventsListener listener;
    private static boolean inSession;
    /** Pushes that came in since the user last opened the conversation. */
    private static int unread;

    private static void keep(String call) {
        sent.add(call);
        System.out.println("Helpshift " + call);
    }

    private static void report(String eventName, Map<String, Object> data) {
        if (listener != null) {
            listener.onEventOccurred(eventName, data);
        }
    }

    public static void install(Application application, String appId, String domain, Map<String, Object> config) throws UnsupportedOSVersionException {
        // A new install starts without an open session or unread messages.
        installed = true;
        inSession = false;
        unread = 0;
        keep("install:" + appId + ":" + domain);
    }

    public static void setHelpshiftEventsListener(HelpshiftEventsListener eventsListener) {
        listener = eventsListener;
    }

    public static void setLanguage(String language) {
        keep("language:" + language);
    }

    public static void login(Map<String, String> userData) {
        user = new HashMap<>(userData);
        keep("login:" + userData.get("userId"));
    }

    public static void logout() {
        user = null;
        keep("logout");
    }

    public static void onAppForeground() {
        keep("foreground");
    }

    /** The app went to the background: an open support session ends. */
    public static void onAppBackground() {
        keep("background");
        if (inSession) {
            inSession = false;
            report("helpshiftSessionEnded", new HashMap<String, Object>());
        }
    }

    public static void requestUnreadMessageCount(boolean fromServer) {
        keep("requestUnreadMessageCount:" + fromServer);
        Map<String, Object> data = new HashMap<>();
        data.put("count", unread);
        data.put("fromCache", !fromServer);
        report("receivedUnreadMessageCount", data);
    }

    private static void show(String screen, Map<String, Object> config) {
        shownConfig = config;
        keep(screen);
        if (!inSession) {
            inSession = true;
            report("helpshiftSessionStarted", new HashMap<String, Object>());
        }
    }

    public static void showFAQs(Activity activity, Map<String, Object> config) {
        show("showFAQs", config);
    }

    public static void showSingleFAQ(Activity activity, String publishId, Map<String, Object> config) {
        show("showSingleFAQ:" + publishId, config);
    }

    public static void showFAQSection(Activity activity, String sectionPublishId, Map<String, Object> config) {
        show("showFAQSection:" + sectionPublishId, config);
    }

    /** The user sees the conversation, so its messages count as read. */
    public static void showConversation(Activity activity, Map<String, Object> config) {
        unread = 0;
        show("showConversation", config);
    }

    public static void leaveBreadCrumb(String breadCrumb) {
        keep("breadCrumb:" + breadCrumb);
    }

    public static void clearBreadCrumbs() {
        keep("clearBreadCrumbs");
    }

    public static void registerPushToken(String token) {
        keep("registerPushToken:" + token);
    }

    /** A support push: one more unread message. */
    public static void handlePush(Map<String, String> data) {
        unread++;
        keep("handlePush:" + data.get("origin"));
    }
}
