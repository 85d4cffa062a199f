/*
 * Connects the customer support calls to the Helpshift SDK. The constructor reads config, installs
 * Helpshift with options built from initializeData, and caches the install parameters in
 * SharedPreferences so the static internal_Install can later reinstall with only an Application.
 * It also registers an events listener that turns Helpshift events into prefixed analytics events
 * and listener callbacks. login, setMetadata and setConsentFlags keep user, metadata and consent
 * state in fields; each show call merges that state into its options through convertOptions, which
 * forces full privacy for under-age users or listed countries. If install threw
 * UnsupportedOSVersionException, a static flag makes show open the support URL in a browser
 * instead.
 */
package csdk.glucustomersupport.impl;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.helpshift.Helpshift;
import com.helpshift.HelpshiftAuthenticationFailureReason;
import com.helpshift.HelpshiftEventsListener;
import com.helpshift.UnsupportedOSVersionException;
import com.helpshift.core.HSContext;

import csdk.glucustomersupport.GluCustomerSupportSessionEndedEvent;
import csdk.glucustomersupport.GluCustomerSupportSessionStartedEvent;
import csdk.glucustomersupport.NotificationCountEvent;
import csdk.glucustomersupport.util.ConfigUtil;
import csdk.glucustomersupport.util.GluUtil;
import csdk.glucustomersupport.util.JsonUtil;
import csdk.glucustomersupport.util.StringStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

public class GluHelpshift extends GluImplBase {
    /**
     * Used by the unsupported-OS fallback in show when config has no
     * csdk.gluCustomerSupport.supportUrl.
     */
    private static final String DEFAULT_SUPPORT_URL = "https://help.ea.com/";

    private GluHelpShiftActivityLifecycleCallbacks mActivityLifeCycleCallbacks;
    private boolean mFetchNotificationCountFromServer;
    private String mSupportUrl;
    private boolean mGdprApplies;
    private boolean mCcpaApplies;
    private boolean mUnderAge;
    /**
     * Held until setConsentFlags decides whether it may be registered with Helpshift.
     */
    private String pushTokenCopy;
    /**
     * Replaced as a whole by setMetadata; convertOptions copies it as the base of every show call,
     * so per-call options never change it.
     */
    HashMap<String, Object> mConfig = new HashMap<String, Object>();
    private String mDefaultShowType;
    private boolean sendAnalyticsEvents;
    /**
     * Latest conversation publish ID from conversationStatus events, attached to every later
     * analytics event unless empty or "NOT_AVAILABLE".
     */
    private String mPublishID;
    /**
     * Country codes compared case-insensitively in convertOptions; elements are cast to String
     * there.
     */
    List<Object> countriesThatRequireFullPrivacy;

    /**
     * Static, so it is shared by all instances and set by both the constructor and
     * internal_Install; nothing in this class sets it back to false.
     */
    private static boolean mUnsupportedOSVersion = false;

    public GluHelpshift(Callable<Activity> getActivity, Map<String, Object> config, Map<String, Object> initializeData) {
        super(getActivity, config, "HELPSHIFT");

        // Helpshift-specific config values
        mDefaultShowType = ConfigUtil.getString(config, "csdk.gluCustomerSupport.helpshift.defaultShowType", "chat");

        // Either value is null when missing; it goes to Helpshift.install as is, and any exception
        // that results is caught below.
        String domainName = ConfigUtil.getString(config, "csdk.gluCustomerSupport.helpshift.domainName", null);
        String appID = ConfigUtil.getString(config, "csdk.gluCustomerSupport.helpshift.appID", null);

        // Unboxed both for the lifecycle check at the end and for getInstallConfig.
        Boolean manualLifecycleTracking =
            ConfigUtil.getBoolean(config, "csdk.gluCustomerSupport.helpshift.enableManualLifecycleTracking", false);

        mFetchNotificationCountFromServer =
            ConfigUtil.getBoolean(config, "csdk.gluCustomerSupport.helpshift.fetchNotificationCountFromServer", true);
        mSupportUrl =
            ConfigUtil.getString(config, "csdk.gluCustomerSupport.supportUrl", DEFAULT_SUPPORT_URL);
        mGdprApplies = false;
        mCcpaApplies = false;
        mUnderAge = false;

        // Analytics events are turned off when "csdk.gluCustomerSupport.disabled.sendAnalyticsEvents" is true.
        sendAnalyticsEvents = !ConfigUtil.getBoolean(config, "csdk.gluCustomerSupport.disabled.sendAnalyticsEvents", false);

        // The default list is just "RU", used only when config has no
        // countriesThatRequireFullPrivacy entry.
        List<Object> defaultCountriesThatRequireFullPrivacy = new ArrayList<Object>();
        defaultCountriesThatRequireFullPrivacy.add("RU");
        countriesThatRequireFullPrivacy = ConfigUtil.getList(config, "csdk.gluCustomerSupport.helpshift.countriesThatRequireFullPrivacy", defaultCountriesThatRequireFullPrivacy);

        // Both catch blocks store the exception so the handling below can tell an unsupported OS
        // apart from other failures.
        Exception startupException = null;

        try {
            Map<String, Object> installConfig = getInstallConfig(initializeData, manualLifecycleTracking);

            Helpshift.install(mActivity.getApplication(), appID, domainName, installConfig);

            // Set the language if the user provided a two-letter code.
            String language = ConfigUtil.getString(initializeData, "language", null);
            // Only a value exactly two characters long is applied: "en" is set, "en-US" is
            // skipped. Because this sits inside the try, it is skipped when install throws.
            if (language != null && language.length() == 2) {
                Helpshift.setLanguage(language);
            }

            // Caching runs only after install and the language step succeed, so a failed install
            // leaves any earlier cached values untouched.
            internal_cacheConfig(appID, domainName, installConfig);
        }
        catch(UnsupportedOSVersionException e) {
            // If we get here, the OS Version is lower than we can handle
            startupException = e;
        }
        catch (Exception e) {
            startupException = e;
        }

        // An unsupported OS only sets the flag without logging; any other exception is logged. In
        // both cases construction goes on, and the events listener and lifecycle tracking are
        // still set up.
        if (startupException != null) {
            if (startupException instanceof UnsupportedOSVersionException) {
                mUnsupportedOSVersion = true;
            }
            else {
                log("Exception", startupException.toString());
            }
        }

        // Each case forwards the event as a "C_"-prefixed analytics event, a listener callback, or
        // both; event names not listed are ignored.
        Helpshift.setHelpshiftEventsListener(new HelpshiftEventsListener() {
            @Override
            public void onEventOccurred(String eventName, Map<String, Object> event) {
                switch (eventName) {
                    case "helpshiftSessionStarted": {
                        log("m", "HelpshiftX session started.");
                        sendAnalyticsEvent("SESSION_STARTED", null);

                        // A fresh event object is built for every session start and handed to the
                        // listener held by the base class.
                        GluCustomerSupportSessionStartedEvent sessionStartedEvent = new GluCustomerSupportSessionStartedEvent(null);
                        mListener.onHelpshiftSessionStarted(sessionStartedEvent);
                        break;
                    }
                    case "helpshiftSessionEnded": {
                        log("m", "HelpshiftX session ended.");
                        sendAnalyticsEvent("SESSION_ENDED", null);

                        GluCustomerSupportSessionEndedEvent sessionEndedEvent = new GluCustomerSupportSessionEndedEvent(null);
                        mListener.onHelpshiftSessionEnded(sessionEndedEvent);
                        break;
                    }
                    case "csatSubmit": {
                        // Both rating and feedback are logged, but only the rating goes into the
                        // analytics data.
                        log(event.get("rating"));
                        log(event.get("additionalFeedback"));
                        Map<String, Object> data = GluUtil.createMap();
                        data.put("rating", event.get("rating"));
                        sendAnalyticsEvent("CSAT_SUBMIT", data);
                        break;
                    }
                    case "messageAdd": {
                        log(event.get("body"));
                        // An attachment only adds a log line; the same MESSAGE_ADD event is sent
                        // for every message.
                        if (event.get("type").equals("attachment")) {
                            log("m", "user sent an attachment");
                        }
                        sendAnalyticsEvent("MESSAGE_ADD", null);
                        break;
                    }
                    case "conversationEnd": {
                        sendAnalyticsEvent("CONVERSATION_ENDED", null);
                        break;
                    }
                    case "conversationStart": {
                        log(event.get("message"));
                        sendAnalyticsEvent("CONVERSATION_START", null);
                        break;
                    }
                    case "conversationReopened": {
                        log("m", "Conversation reopened.");
                        sendAnalyticsEvent("CONVERSATION_REOPENED", null);
                        break;
                    }
                    case "conversationRejected": {
                        log("m", "Conversation rejected.");
                        sendAnalyticsEvent("CONVERSATION_REJECTED", null);
                        break;
                    }
                    case "conversationResolved": {
                        log("m", "Conversation resolved.");
                        sendAnalyticsEvent("CONVERSATION_RESOLVED", null);
                        break;
                    }
                    case "widgetToggle": {
                        log(event.get("visible"));
                        break;
                    }
                    case "conversationStatus": {
                        log(event.get("latestIssuePublishId"));
                        // Stored so that sendAnalyticsEvent attaches it to every following event.
                        mPublishID = (String) event.get("latestIssuePublishId");
                        break;
                    }
                    case "receivedUnreadMessageCount": {
                        log("m", "HelpshiftX message count event.");
                        // The count is unboxed from the event map and passed on; this is how the
                        // result of queryNotificationCount reaches the listener.
                        int unreadCount = (Integer) event.get("count");
                        NotificationCountEvent notificationCountEvent = new NotificationCountEvent(unreadCount, null);
                        mListener.onQueryNotificationCount(notificationCountEvent);
                        break;
                    }
                }
            }

            @Override
            public void onUserAuthenticationFailure(HelpshiftAuthenticationFailureReason reason) {
            }
        });

        // With manual lifecycle tracking, forward app foreground/background changes to Helpshift.
        if(manualLifecycleTracking) {
            // The lifecycle callbacks registered next only see activity starts from now on, and
            // the current activity may already be started, so foreground is reported here. When
            // that activity later pauses and stops, the callbacks track it and report background.
            Helpshift.onAppForeground();

            // Passes the activity as the Context; the callbacks object registers with its
            // application context.
            mActivityLifeCycleCallbacks = new GluHelpShiftActivityLifecycleCallbacks(mActivity, new IAction2<String, Activity>() {
                @Override
                public void apply(String eventName, Activity activity) {
                    log("ACTIVITY", "event", eventName, "activity", activity);
                    if( GluHelpShiftActivityLifecycleCallbacks.APPLICATION_RESUME.equals(eventName)) {
                        Helpshift.onAppForeground();
                    }
                    else if( GluHelpShiftActivityLifecycleCallbacks.APPLICATION_PAUSE.equals(eventName)) {
                        Helpshift.onAppBackground();
                    }
                }
            });

        }
    }

    /**
     * Example: CSAT_SUBMIT with {rating: 5} is sent as "C_CSAT_SUBMIT" with rating, tier, and
     * publishID once one is known. A non-null map passed in is changed in place.
     */
    public void sendAnalyticsEvent(String eventName, Map<String, Object> data) {
        if( sendAnalyticsEvents ) {

            if (data == null) {
                data = new HashMap<String, Object>();
            }

            String name = "C_" + eventName;

            if (mPublishID != null && mPublishID.length() > 0 && !mPublishID.equals("NOT_AVAILABLE")) {
                data.put("publishID", mPublishID);
            }

            data.put("tier", tier);

            mEventHandler.sendAnalyticsEvent(name, data);
        }
    }

    /**
     * The three values go to the private "hs_shared" preferences; the install config is stored as
     * JSON and read back with JsonUtil.toMap in internal_Install. apply() commits the edit to
     * memory and writes it to disk in the background.
     */
    private void internal_cacheConfig(String appID, String domainName, Map<String, Object> installConfig) {
        Context appContext = mActivity.getApplication();
        SharedPreferences sharedPref = appContext.getSharedPreferences("hs_shared", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("hs_appID", appID);
        editor.putString("hs_domainName", domainName);
        editor.putString("hs_config", JsonUtil.toJson(installConfig));

        editor.apply();
    }

    /**
     * Static, so it works without an instance. It reinstalls only when Helpshift is not already
     * installed and all three cached strings are non-empty, which requires an earlier constructor
     * run whose install succeeded.
     */
    public static void internal_Install(Application application) {
        if (application == null || HSContext.verifyInstall() == true) {
            // Nothing to do when already installed
            return;
        }

        SharedPreferences sharedPref = application.getSharedPreferences("hs_shared", Context.MODE_PRIVATE);
        String appID = sharedPref.getString("hs_appID", "");
        String domainName = sharedPref.getString("hs_domainName", "");
        String json = sharedPref.getString("hs_config", "");

        if (appID.length() > 0 && domainName.length() > 0 && json.length() > 0) {
            Map<String, Object> config = JsonUtil.toMap(json);
            Exception startupException = null;
            try {
                Helpshift.install(application, appID, domainName, config);
            } catch (UnsupportedOSVersionException e) {
                // If we get here, the OS Version is lower than we can handle
                startupException = e;
            } catch (Exception e) {
                // There is no instance here, so the error goes straight to the Android log and
                // does not set the unsupported-OS flag.
                Log.e("GluHelpshift", "internal_Install exception: " + e.toString());
            }

            if (startupException != null) {
                if (startupException instanceof UnsupportedOSVersionException) {
                    mUnsupportedOSVersion = true;
                }
            }
        }
    }


    @Override
    public void login(Map<String, Object> data) {

        // Missing keys give null; only userID is required to be non-empty.
        String userID = toString(data.get("GCC_LOGIN_INFO_USERID"));
        String userName = toString(data.get("GCC_LOGIN_INFO_NAME"));
        String userEmail = toString(data.get("GCC_LOGIN_INFO_EMAIL"));

        // Check for null (User ID is the only one we really care about)
        GluUtil.require(!TextUtils.isEmpty(userID), "userID can't be null or empty.");


        // Trimming happens after the check, so a whitespace-only ID passes the check, trims to an
        // empty string, and is then left out of hsUserConfig.
        userID = userID.trim();
        final int idMaxLength = 750;
        final int nameAndEmailMaxLength = 255;

        // Example: an 800-character ID keeps its first 750 characters.
        if(userID.length() > idMaxLength) {
            userID = userID.substring(0, idMaxLength);
            log("m", "userID is too long, truncated to " + idMaxLength + " chars");
        }

        if(userName != null) {
            userName = userName.trim();
            if (userName.length() > nameAndEmailMaxLength) {
                userName = userName.substring(0, nameAndEmailMaxLength);
                log("m", "userName is too long, truncated to " + nameAndEmailMaxLength + " chars");
            }
        }

        // The email is trimmed but has no length limit, unlike the name.
        if (userEmail != null) {
            userEmail = userEmail.trim();
        }

        // Kept in fields so setMetadata can add a customer_id issue field later.
        mUserID = userID;
        mUserName = userName;
        mUserEmail = userEmail;

        Map<String, String> hsUserConfig = new HashMap<String, String>();

        // Only non-empty values become keys, and Helpshift.login runs only if at least one key was
        // added.
        if (mUserID != null && !TextUtils.isEmpty(mUserID)) {
            hsUserConfig.put("userId", mUserID);
        }
        if (mUserEmail != null && !TextUtils.isEmpty(mUserEmail)) { // Email address for the user.
            hsUserConfig.put("userEmail", mUserEmail);
        }
        if (mUserName != null && !TextUtils.isEmpty(mUserName)) {
            hsUserConfig.put("userName", mUserName);
        }

        if (hsUserConfig.size() > 0) {
            Helpshift.login(hsUserConfig);
        }
        else {
            log("m", "HelpShift login called with no data, ignoring.");
        }

    }

    @Override
    public void logout() {
        // The stored user fields are not cleared, so setMetadata still adds customer_id for the
        // previous user.
        Helpshift.logout();
    }

    @Override
    public void destroy() {
        // The callbacks object exists only when manual lifecycle tracking was enabled in the
        // constructor.
        if (mActivityLifeCycleCallbacks != null) {
            mActivityLifeCycleCallbacks.destroy();
        }
        super.destroy();
    }

    @Override
    public void queryNotificationCount() {
        log("m", "queryNotificationCount");
        // The count is not returned here; it comes back through the receivedUnreadMessageCount
        // case of the events listener.
        Helpshift.requestUnreadMessageCount(mFetchNotificationCountFromServer);
    }

    @Override
    public void show(final String showType, Map<String, Object> options) {
        // On an unsupported OS the fallback ignores showType and options and runs on the UI
        // thread, because it starts an activity.
        if( mUnsupportedOSVersion ) {
            GluUtil.runOnUIThread( new Runnable() {
                @Override
                public void run() {
                    try {
                        log("m", "show - Helpshift not supported for this OS version, trying to open support url!");

                        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mSupportUrl));
                        mActivity.startActivity(intent);
                    }
                    catch (ActivityNotFoundException e) {
                        log("m", "show() Exception - " + "No Activity found to handle browser intent.");
                    }
                    catch (Exception e) {
                        log("show() Exception", e.toString());
                    }
                }
            });

        }
        else {
            // Two of the four branches call helpers that merge stored metadata and privacy rules
            // into the options; DEFAULT calls show again with CHAT or FAQ.
            switch (showType) {
                case "GCC_SHOW_TYPE_FAQ": {
                    // A FAQ ID wins over a section: if both keys are present, only the single FAQ
                    // is shown.
                    if (options != null && options.containsKey("GCC_SHOW_OPTION_FAQ_ID")) {
                        String ID = toString(options.get("GCC_SHOW_OPTION_FAQ_ID"));
                        showSingleFAQ(ID, options);
                    }
                    else if (options != null && options.containsKey("GCC_SHOW_OPTION_FAQ_SECTION")) {
                        String SectionID = toString(options.get("GCC_SHOW_OPTION_FAQ_SECTION"));
                        showFAQSection(SectionID, options);
                    }
                    else {
                        showFAQs(options);
                    }

                    break;
                }

                case "GCC_SHOW_TYPE_DEFAULT": {
                    // Recurses one level, mapping DEFAULT to CHAT or FAQ; mDefaultShowType is
                    // "chat" unless config says otherwise.
                    if (mDefaultShowType.equals("chat")) {
                        show("GCC_SHOW_TYPE_CHAT", options);
                    }
                    else if (mDefaultShowType.equals("faq")) {
                        show("GCC_SHOW_TYPE_FAQ", options);
                    }
                    else {
                        log("Unsupported default type", mDefaultShowType);
                        break;
                    }
                    break;
                }

                case "GCC_SHOW_TYPE_CHAT": {
                    showConversation(options);
                    break;
                }

                default: {
                    log("Unsupported type", showType);
                    break;
                }
            }
        }
    }


    @Override
    @SuppressWarnings("unchecked")
    public void setMetadata(Map<String, Object> metadata, List<Object> tags, Map<String, Object> customIssueFieldsInput) {
        log("setMetadata", metadata, "tags", tags);

        // The returned pair holds a metadata map and a tag set; the set becomes the tags array
        // below.
        Pair<Map<String, Object>, Set<String>> metadataAndTags = getMetadata(metadata, tags);

        Map<String, Object> customIssueFields = new HashMap<String, Object>();

        // Copied so that adding customer_id does not change the caller's map.
        if(customIssueFieldsInput != null) {
            customIssueFields.putAll(customIssueFieldsInput);
        }

        // Example: with mUserID "abc" and no customer_id supplied, this adds customer_id = {type:
        // "singleline", value: "abc"}.
        if (mUserID != null && mUserID.length() > 0 && !customIssueFields.containsKey("customer_id")) {
            // Add a default customer_id field only if the caller didn't supply their own.
            Map<String, Object> customerID = new HashMap<String, Object>();
            customerID.put("type", "singleline");
            customerID.put("value", mUserID);
            customIssueFields.put("customer_id", customerID);
        }

        Map<String, Object> customMetadata = metadataAndTags.first;

        // Send the gdpr/ccpa values with every session.
        customMetadata.put("gdpr_applies", mGdprApplies ? "true" : "false");
        customMetadata.put("ccpa_applies", mCcpaApplies ? "true" : "false");

        // Replaces any earlier metadata, tags and issue fields instead of merging with them.
        mConfig = new HashMap<String, Object>();
        mConfig.put("customMetadata", customMetadata);
        mConfig.put("tags", metadataAndTags.second.toArray());

        // The key is left out entirely when there are no issue fields.
        if(customIssueFields.size() > 0) {
            mConfig.put("customIssueFields", customIssueFields);
        }
    }

    @Override
    public void setLanguageCode(String code) {

        log("m", "setLanguageCode", "code", code);
        // Unlike the constructor, any code is passed through here with no length check.
        Helpshift.setLanguage(code);

    }

    @Override
    public void setPushToken(String token) {

        // Cache the push token if there is one, we won't do anything with it
        // until we know consent values.
        pushTokenCopy = token;

        log("m", "setPushToken");

    }

    @Override
    public void setConsentFlags(Map<String, ?> data) {

        // Missing keys count as false.
        mGdprApplies = ConfigUtil.getBoolean(data, "gdprApplies", false);
        mCcpaApplies = ConfigUtil.getBoolean(data, "ccpaApplies", false);
        mUnderAge = ConfigUtil.getBoolean(data, "underAgeUser", false);

        // Not going to send a push token if consent conditions are not satisfed.
        if (!mUnderAge) {
            // The token is registered on every setConsentFlags call that finds a non-under-age
            // user and a cached token; setPushToken on its own never registers it.
            if (pushTokenCopy != null) {
                log("m", "setConsentFlags");
                Helpshift.registerPushToken(pushTokenCopy);
            }
        }
    }

    // Private Helper functions.
    private void showFAQs(Map<String, Object> options) {
        log("m", "showFAQs");
        Helpshift.showFAQs(mActivity, convertOptions(options));
    }

    private void showSingleFAQ(String publishID, Map<String, Object> options) {
        log("m", "showSingleFAQ", "faq", publishID);
        Helpshift.showSingleFAQ(mActivity, publishID, convertOptions(options));
    }

    private void showFAQSection(String sectionPublishID, Map<String, Object> options) {
        log("m", "showFAQSection", "section", sectionPublishID);
        Helpshift.showFAQSection(mActivity, sectionPublishID, convertOptions(options));
    }

    private void showConversation(Map<String, Object> options) {
        log("m", "showConversation");
        Helpshift.showConversation(mActivity, convertOptions(options));
    }

    private void logUserAction(String action) {
        log("logUserAction", action);
        Helpshift.leaveBreadCrumb(action);
    }

    private void clearUserActions() {
        log("m", "clearUserActions");
        Helpshift.clearBreadCrumbs();
    }

    /**
     * Maps caller keys to Helpshift keys, for example supportNotificationChannelId to
     * notificationChannelId and largeNotificationIcon to notificationLargeIcon. Unknown keys are
     * dropped. For the boolean options, a value that does not convert to a Boolean counts as true.
     */
    private Map<String, Object> getInstallConfig(Map<String, Object> data, boolean mManualLifecycleTracking) {

        Map<String, Object> installConfig = new HashMap<String, Object>();

        if (data != null) {
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                Object value = entry.getValue();
                Boolean boolValue = toBoolean(value);
                Integer intValue = toInteger(value);

                switch (entry.getKey()) {
                    case "enableLogging":
                        installConfig.put("enableLogging", boolValue == null || boolValue);
                        break;

                    case "supportNotificationChannelId":
                        installConfig.put("notificationChannelId", value);
                        break;

                    case "enableInAppNotification":
                        installConfig.put("enableInAppNotification", boolValue == null || boolValue);
                        break;

                    case "notificationIcon": {
                        // Looks the name up as a drawable resource; Android's getIdentifier
                        // returns 0 when there is no match, and that 0 is stored.
                        int res = mActivity.getResources().getIdentifier(toString(value), "drawable", mActivity.getPackageName());
                        installConfig.put("notificationIcon", res);
                        break;
                    }

                    case "largeNotificationIcon": {
                        int res = mActivity.getResources().getIdentifier(toString(value), "drawable", mActivity.getPackageName());
                        installConfig.put("notificationLargeIcon", res);
                        break;
                    }

                    case "isForChina":
                        installConfig.put("isForChina", boolValue == null || boolValue);
                        break;

                    case "screenOrientation":
                        // Falls back to 0 when the value is not an integer.
                        installConfig.put("screenOrientation", intValue == null ? 0 : intValue);
                        break;

                    case "notificationSound": {
                        int res = mActivity.getResources().getIdentifier(toString(value), "raw", mActivity.getPackageName());
                        installConfig.put("notificationSoundId", res);
                        break;
                    }
                }
            }
        }

        // Match the app's logging setting unless we were given a value.
        if(data == null || !data.containsKey("enableLogging")) {
            installConfig.put("enableLogging", mIsDebug);
        }

        if( mManualLifecycleTracking ) {
            // The key is added only when tracking is on; otherwise it is left out.
            installConfig.put("manualLifecycleTracking", true);
        }

        return installConfig;
    }

    private Map<String, Object> convertOptions(Map<String, Object> data) {
        // Per-call options start from a copy of the stored metadata; only the two full-privacy
        // keys are honoured, and any other key is logged and dropped.
        HashMap<String, Object> options = new HashMap<>(mConfig); // copy

        boolean doFullPrivacy = false;
        if (data != null) {
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                Boolean boolValue = toBoolean(entry.getValue());

                switch (entry.getKey()) {
                    case "enableFullPrivacy":
                    case "fullPrivacy":
                        // If both aliases are present, whichever the map iterates over last
                        // decides the value.
                        options.put("fullPrivacy", boolValue != null ? boolValue : false);
                        break;
                    default:
                        log("Option is not supported:", entry.getKey());
                        break;
                }
            }
        }

        // Do we hit the fullPrivacy logic?
        try {
            // If the stored code is missing, or a list entry is not a String, the exception is
            // swallowed below and doFullPrivacy stays false.
            String locIsoCodeLowerCase = StringStore.get(StringStore.Key.LOCATION_ISO_CODE).toLowerCase();

            if (locIsoCodeLowerCase != null) {
                for (int index = 0; index < countriesThatRequireFullPrivacy.size(); index++) {
                    // Example: a stored "RU" becomes "ru", which compares equal to the list entry
                    // "RU" ignoring case, so full privacy is forced.
                    if (((String) countriesThatRequireFullPrivacy.get(index)).compareToIgnoreCase(locIsoCodeLowerCase) == 0) {
                        // Here we force the fullPrivacy for any areas that the user is from where fullPrivacy is "required"
                        doFullPrivacy = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {}

        // Here we force the privacy when user is under age
        if (mUnderAge || doFullPrivacy) {
            // This can only turn privacy on: a caller's false is overridden for under-age users or
            // listed countries, but a caller's true is never turned off.
            options.put("fullPrivacy", true);
        }

        return options;
    }
}
