/*
 * Bridges the app-tracking interface to the Singular SDK, adapting init, events, revenue, user
 * ids, push tokens and deep links to Singular calls. The constructor only stores settings and,
 * when IAP tracking is on, builds a Google revenue-reporting helper; init must then run to build a
 * SingularConfig, wire deep-link resolution and start the SDK. User and rev ids share one cached
 * custom id, so each call that changes it sends a session_attribution event. Ad revenue arrives
 * separately as event-bus messages on a private channel and is forwarded as SingularAdData, while
 * IAP revenue goes through the helper and returns via internal_trackRevenue.
 */
package csdk.gluapptracking.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.singular.sdk.Singular;
import com.singular.sdk.SingularAdData;
import com.singular.sdk.SingularConfig;
import com.singular.sdk.SingularLinkHandler;
import com.singular.sdk.SingularLinkParams;

import csdk.gluapptracking.DeepLinkActivity;
import csdk.gluapptracking.DeepLinkEvent;
import csdk.gluapptracking.IAppTrackingListener;
import csdk.gluapptracking.IGluAppTracking;
import csdk.gluapptracking.IRevenueReportingImpl;
import csdk.gluapptracking.PrivacyStatus;
import csdk.gluapptracking.eventbus.GluEventBus;
import csdk.gluapptracking.eventbus.IAppTrackingInternalCallback;
import csdk.gluapptracking.revenue.GoogleRevenueReportingImpl;
import csdk.gluapptracking.util.Common;
import csdk.gluapptracking.util.ConfigUtil;
import csdk.gluapptracking.util.JsonUtil;
import csdk.gluapptracking.util.log.YLogger;
import csdk.gluapptracking.util.log.YLoggerFactory;
import csdk.gluapptracking.util.log.YLoggers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GluSingular implements IGluAppTracking, IGluAppTrackingInternal, GluEventBus.IEventHandler {
    private final YLogger mLog = YLoggerFactory.getLogger(this.getClass());

    private final Activity mActivity;
    private final Context mApplicationContext;
    private Intent mMainIntent;

    private final String mApiKey;
    private final String mApiSecret;
    private final boolean mIsDebug;

    private final boolean mSendRevID;
    private final boolean mSendUserID;
    private String mUserIDFromRTConfig;
    private String mCustomUserID;
    private final String mNotificationService;
    /**
     * Names dropped by both logEvent overloads before anything is sent; when non-null it is the
     * caller's own list object, so the two names appended in the constructor land in that list
     * too.
     */
    private List<Object> mEventExclusionList;

    private final boolean mShouldLogAdRevenue;
    private final boolean mShouldLogZeroRevenue;
    private final boolean mShouldTrackIapRevenue;
    private final boolean mShouldTrackWebStoreRevenue;
    private final boolean mShouldTrackOfferWallRevenue;
    private final boolean mShouldReportRevenueInUSD;
    private final boolean mShouldUseLimitedDataSharing;
    private final boolean mShouldPassFBAppId;
    private final boolean mShouldCollectOAID;

    private static final String CHANNEL_SINGULAR_EVT = "#csdk.gluAppTracking.singular.evt";
    private static final String ID_HANDLER = "@csdk.gluAppTracking.singular";
    private GluEventBus mEventBus = null;
    private Object mToken;
    private IAppTrackingListener mListener = null;
    /**
     * Static, so it is shared by every instance and kept across later init calls that pass null.
     */
    private static IAppTrackingInternalCallback mInternalCallback = null;

    /**
     * Stays null unless IAP revenue tracking is on, which is why every use also checks
     * mShouldTrackIapRevenue and null.
     */
    private IRevenueReportingImpl mRevenueReportingImpl = null;

    public GluSingular(Activity activity, String apiKey, String apiSecret,
                       boolean isDebug, boolean sendRevID, String notificationService,
                       List<Object> eventExclusionList, boolean shouldLogAdRevenue, boolean shouldLogZeroRevenue,
                       boolean sendUserID, String RTConfigUserID, String iapReceiptEnvironment, String iapValidationEndpoint,
                       boolean shouldTrackIapRevenue, boolean shouldTrackWebStoreRevenue, boolean shouldTrackOfferWallRevenue,
                       boolean shouldReportRevenueInUSD, boolean shouldUseLimitedDataSharing, boolean shouldPassFBAppID, boolean shouldCollectOAID) {
        YLoggers.ctor(mLog, activity, apiKey, apiSecret, isDebug);
        mActivity = activity;
        mApplicationContext = activity.getApplicationContext();
        mMainIntent = activity.getIntent();
        mApiKey = apiKey;
        mApiSecret = apiSecret;
        mIsDebug = isDebug;
        mSendRevID = sendRevID;
        mSendUserID = sendUserID;
        mUserIDFromRTConfig = RTConfigUserID;
        mNotificationService = notificationService;
        mEventExclusionList = eventExclusionList;
        // A null exclusion list becomes an empty one, so the two fixed names below are excluded in
        // every case.
        if (mEventExclusionList == null) {
            mEventExclusionList = new ArrayList<Object>();
        }
        mEventExclusionList.add("spend_virtual_currency");
        mEventExclusionList.add("earn_virtual_currency");

        mShouldLogAdRevenue = shouldLogAdRevenue;
        mShouldLogZeroRevenue = shouldLogZeroRevenue;
        mShouldTrackIapRevenue = shouldTrackIapRevenue;
        mShouldTrackWebStoreRevenue = shouldTrackWebStoreRevenue;
        mShouldTrackOfferWallRevenue = shouldTrackOfferWallRevenue;
        mShouldReportRevenueInUSD = shouldReportRevenueInUSD;
        mShouldUseLimitedDataSharing = shouldUseLimitedDataSharing;
        mShouldPassFBAppId = shouldPassFBAppID;
        mShouldCollectOAID = shouldCollectOAID;

        // The receipt environment and validation endpoint are used only here; when IAP tracking is
        // off they are ignored.
        if (mShouldTrackIapRevenue) {
            mRevenueReportingImpl = new GoogleRevenueReportingImpl(activity, iapReceiptEnvironment, iapValidationEndpoint);
        }
    }

    /**
     * Builds a fresh SingularConfig each call and starts the SDK; with a non-null callback it also
     * publishes onInit and the revenue-tracking flags, which a call with null (from
     * onActivityResume) skips.
     */
    @Override
    public void init(final IAppTrackingInternalCallback internalCallback) {
        SingularConfig singConfig = new SingularConfig(mApiKey, mApiSecret);
        if (mIsDebug){
            singConfig.enableLogging = true;
            singConfig.logLevel = 3;
        }
        if (mShouldPassFBAppId) {
            // Any lookup failure, such as a missing key or metadata bundle, yields null, and then
            // no app id is added to the config.
            String fb_app_id = this.getMetaDataString(mActivity, "com.facebook.sdk.ApplicationId");
            if (mIsDebug) {
                if (fb_app_id != null)
                    mLog.d("SINGULAR.FBAppID", null, null, "facebook app id : " + fb_app_id, true);
                else
                    mLog.d("SINGULAR.FBAppID", null, null, "facebook app id  is: null", true);
            }
            if (fb_app_id != null) {
                singConfig.withFacebookAppId(fb_app_id);
            }
        }

        if (mShouldCollectOAID) {
            singConfig.withOAIDCollection();
        }

        // The deep-link intent held by DeepLinkActivity is used at most once: it is cleared here,
        // so a later init falls back to the activity's current main intent.
        Intent deepLinkIntent = DeepLinkActivity.mDeepLinkIntent;
        DeepLinkActivity.mDeepLinkIntent = null;
        if (deepLinkIntent == null) {
            deepLinkIntent = mMainIntent;
        }
        // A null argument keeps the callback stored by an earlier init, so re-initialising does
        // not lose the link to the internal publisher.
        if (internalCallback != null) {
            mInternalCallback = internalCallback;
        }
        // The handler does nothing unless a listener has been set, so deep links resolved before
        // setAppTrackingListener are neither delivered nor published internally.
        singConfig.withSingularLink(deepLinkIntent, new SingularLinkHandler() {
            @Override
            public void onResolved(SingularLinkParams params) {
                if (mListener != null) {
                    String deeplink = params.getDeeplink();
                    String passThrough = params.getPassthrough();
                    boolean isDeferred = params.isDeferred();

                    Map<String, String> urlParameters = new HashMap<String, String>();
                    // Listeners always get a non-null parameter map; an empty one stands in when
                    // the SDK returns none.
                    if (params.getUrlParameters() != null) {
                        urlParameters = params.getUrlParameters();
                    }
                    mListener.onDeepLinkEvent(new DeepLinkEvent(deeplink, passThrough, isDeferred, urlParameters));
                    // The listener is told of every resolution, but only a non-null deep link is
                    // published to the internal callback.
                    if (mInternalCallback != null) {
                        if (deeplink != null) {
                            //responding to singular deeplink by sending an internal event to Marketing-service to record deeplinked event.
                            mInternalCallback.publishDeepLinkToMarketing(deeplink);
                        }
                    }
                }
            }
        });
        
        // mCustomUserID is set on both branches before any setUserID or setRevID call compares
        // against it; those methods compare it in a way that also accepts null. When
        // sendUserID is on and the runtime config id is null, the field does become null.
        if (mSendUserID) {
            if (mIsDebug) {
                mLog.d("SINGULAR.INIT", null, null, "sendUserID : true, Set Custom UserID " + mUserIDFromRTConfig, true);
            }
            // Setting custom user id for the first time.
            mCustomUserID = mUserIDFromRTConfig;
            singConfig.customUserId = mUserIDFromRTConfig;
        }
        else {
            if (mIsDebug) {
                mLog.d("SINGULAR.INIT", null, null, "sendUserID : false, setting an empty userID", true);
            }
            // Setting empty string custom user id for the first time
            mCustomUserID = "";
            singConfig.customUserId = "";
        }

        Singular.init(mApplicationContext, singConfig);

        //Session attribution event call if user id has been changed before
        if (!Common.isNullOrEmpty(mCustomUserID)) {
            // For example, with sendUserID on and a runtime id of "u42", the SDK starts with that
            // id and one session_attribution event follows; with sendUserID off the cached id is
            // "", so no event is sent.
            logSessionAttributionEvent();
        }

        // Initialises the revenue helper with the static callback, which may be one stored by an
        // earlier init.
        if (mShouldTrackIapRevenue && mRevenueReportingImpl != null) {
            mRevenueReportingImpl.init(mInternalCallback);
        }

        // Only the initial call with a real callback reports readiness and which revenue sources
        // are tracked.
        if (internalCallback != null) {
            internalCallback.onInit("4.9.2-3ed8ac0");

            Map<String, Object> revenueReportingStatus = Common.createMap();
            revenueReportingStatus.put("trackIapRevenue", mShouldTrackIapRevenue);
            revenueReportingStatus.put("trackWebStoreRevenue", mShouldTrackWebStoreRevenue);
            revenueReportingStatus.put("trackOfferWallRevenue", mShouldTrackOfferWallRevenue);

            internalCallback.publishRevenueReportingStatusUpdated(revenueReportingStatus);
        }
    }

    private void logSessionAttributionEvent() {
        this.logEvent("session_attribution");
    }

    /**
     * Reads a string from the application's manifest metadata; any exception is logged in debug
     * mode and turned into null.
     */
    private String getMetaDataString(Context context, String key) {
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            return ai.metaData.getString(key);
        } catch (Exception e) {
            if (mIsDebug) {
                mLog.d("SINGULAR.getMetaDataString", null, null, "Couldn't find config value: " + key,
                        true);
            }
        }
        return null;
    }

    @Override
    public void destroy() {
        // The subscription exists only if handleAdRevenueEvents ran, so without it there is
        // nothing to unsubscribe.
        if (mEventBus != null) {
            mEventBus.unsubscribe(mToken);
        }

        if (mShouldTrackIapRevenue && mRevenueReportingImpl != null) {
            mRevenueReportingImpl.destroy();
        }
    }

    @Override
    public void onResume() {
        if (mShouldTrackIapRevenue && mRevenueReportingImpl != null) {
            mRevenueReportingImpl.onResume();
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onActivityResume() {
        // When a deep-link intent is pending, init always runs so it gets consumed; otherwise init
        // runs only if the activity now holds a different intent object than last time.
        if (DeepLinkActivity.mDeepLinkIntent == null) {
            Intent newIntent = mActivity.getIntent();
            if (newIntent == mMainIntent)
                return;
            mMainIntent = newIntent;
        }
        // Passing null keeps the static callback and suppresses the onInit and status notices.
        init(null);
    }

    @Override
    public void onActivityPause() {
    }

    @Override
    public void setPushToken(String pushToken) {
        YLoggers.method(mLog, pushToken);
        // Matching is case-insensitive, so "FCM" and "fcm" both select the FCM call; any other
        // service name sends no token.
        if(isFcm()){
            Singular.setFCMDeviceToken(pushToken);
        } else if (isGcm()) {
            Singular.setGCMDeviceToken(pushToken);
        }
    }

    @Override
    public void setCustomProperties(Map<String, Object> properties) {
    }

    @Override
    public void setGlobalProperty(String key, String value, boolean overwrite) {
        Singular.setGlobalProperty(key, value, overwrite);
    }

    /**
     * Tracks revenue event with Singular's revenue method
     */
    @Override
    public void trackRevenue(String eventName, double revenue, Map<String, Object> parameters) {
        YLoggers.method(mLog, eventName, revenue, parameters);
        // A null parameter map is replaced by an empty one before reaching the SDK.
        Singular.revenue(eventName, revenue, (parameters == null) ? new HashMap<String, Object>() : parameters);
    }

    /**
     * Tracks revenue event in USD with Singular's revenue method
     */
    @Override
    public void trackRevenueInUsd(String eventName, double priceInUSD, Map<String, Object> parameters) {
        YLoggers.method(mLog, eventName, priceInUSD, parameters);

        // A non-null map is edited in place. For example, trackRevenueInUsd("pack1", 1.99,
        // {amt=1.99}) sends {iap_pack=pack1, p_amt=1.99}; an iap_pack already present is kept as
        // is.
        Map<String, Object> extra = parameters;
        if (extra == null) {
            extra = new HashMap<String, Object>();
        }
        if (!extra.containsKey("iap_pack")) {
            extra.put("iap_pack", eventName);
        }

        if (extra.containsKey("amt")) {
            Object price = extra.get("amt");
            extra.remove("amt");
            extra.put("p_amt", price);
        }
        mLog.d("SINGULAR.TRACK.REVENUE", null, null, "priceInUSD", priceInUSD, "extra", extra);

        // The product name travels only as iap_pack, while the first argument is the fixed string
        // "USD".
        Singular.revenue("USD", priceInUSD, extra);
    }

    @Override
    public void trackRevenue(String productId, String receiptPHP, Map<String, Object> parameters) {
        YLoggers.method(mLog, productId, receiptPHP, parameters);
        if (mShouldTrackIapRevenue && mRevenueReportingImpl != null) {
            mRevenueReportingImpl.trackRevenue(productId, receiptPHP, parameters);
        }
    }

    /**
     * trackRevenue implementation, called by revenue reporting implementations.
     *
     * @param productId         product id, reported as iap_pack
     * @param receiptPHP        currency of priceAmount
     * @param priceAmount       price in the given currency
     * @param priceAmountMicros price reported when revenue is reported in USD
     * @param parameters        extra data
     */
    @Override
    public void internal_trackRevenue(String productId, String receiptPHP, double priceAmount, double priceAmountMicros, Map<String, Object> parameters) {
        YLoggers.method(mLog, productId, receiptPHP, priceAmount, priceAmountMicros, parameters);
        // In USD mode the priceAmountMicros argument is sent as the price and receiptPHP is
        // dropped; otherwise receiptPHP and priceAmount are used.
        if (mShouldReportRevenueInUSD) {
            trackRevenueInUsd(productId, priceAmountMicros, parameters);
        } else {
            Map<String, Object> extra = parameters;
            if (extra == null) {
                extra = new HashMap<String, Object>();
            }
            if (!extra.containsKey("iap_pack")) {
                extra.put("iap_pack", productId);
            }

            if (extra.containsKey("amt")) {
                Object price = extra.get("amt");
                extra.remove("amt");
                extra.put("p_amt", price);
            }
            mLog.d("SINGULAR.TRACK.REVENUE", null, null, "currency", receiptPHP, "price", priceAmount, "extra", extra);
            // receiptPHP goes in as the first argument of the plain trackRevenue overload, which
            // passes it straight on as the first argument to Singular.revenue.
            trackRevenue(receiptPHP, priceAmount, extra);
        }
    }

    private boolean excludeEvent(String eventName) {
        if (mEventExclusionList == null) {
            return false;
        }
        int delNameNum = mEventExclusionList.size();
        for (int i = 0; i < delNameNum; i++) {
            // Entries are compared by exact, case-sensitive string equality with the event name.
            String delString = (String) mEventExclusionList.get(i);
            if (delString.equals(eventName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void logEvent(String eventName) {
        // Excluded names return before the method log, so they leave no trace in the debug log
        // either.
        if (excludeEvent(eventName)) {
            return;
        }
        YLoggers.method(mLog, eventName);
        Singular.event(eventName);
    }

    @Override
    public void logEvent(String eventName, Map<String, Object> parameters) {
        if (excludeEvent(eventName)) {
            return;
        }
        YLoggers.method(mLog, eventName, parameters);
        // Without parameters the event is sent bare rather than as an empty JSON object.
        if (parameters == null) {
            Singular.event(eventName);
            return;
        }
        try {
            // Parameters are converted to a JSON string and parsed back into a JSONObject; a parse
            // failure is only logged and the event is not sent.
            String values = JsonUtil.toJson(parameters);
            Singular.eventJSON(eventName, new JSONObject(values));
        } catch (JSONException e) {
            mLog.e("LOG.EVENT.ERROR", "singular", null, "m", "error logging event with extra data");
        }
    }

    @Override
    public void setAppTrackingListener(IAppTrackingListener listener) {
        mListener = listener;
    }

    /**
     * Internal (rev-id)
     */
    @Override
    public void internal_SetRevID(String revId) {
        YLoggers.method(mLog, revId);
        // The rev id is written into the same cached custom id as the user id, so alternating
        // calls with different values keep replacing each other and each replacement sends
        // session_attribution.
        if (mSendRevID) {
            if (mIsDebug) {
                mLog.d("SINGULAR.CUSTOM.USERID", null, null, "sendRevID", true);
            }

            // Do not set custom user id twice
            if (!TextUtils.equals(mCustomUserID, revId)) {
                // TextUtils.equals treats two nulls as equal, so a repeated null id, like a
                // repeated string, changes nothing and sends no event.
                mCustomUserID = revId;
                Singular.setCustomUserId(revId);

                //Session attribution event call if user id has been set or changed
                logSessionAttributionEvent();
            }
        }
    }

    /**
     * Internal (ad revenue)
     */
    @Override
    public void internal_logAdRevenueInUSD(double v) {
        if (mShouldLogAdRevenue) {
            if (mIsDebug) {
                mLog.d("SINGULAR.AD.REVENUE", null, null, "v", v);
            }
            // The amount is always reported as USD under the fixed name glu_ad_revenue.
            Singular.customRevenue("glu_ad_revenue", "USD", v);
        } else {
            if (mIsDebug) {
                mLog.d("SINGULAR.AD.REVENUE", null, null, "disabled", true);
            }
        }
    }

    /**
     * Internal (user id)
     */
    @Override
    public void internal_SetUserID(final String userID) {
        YLoggers.method(mLog, userID);
        if (mSendUserID) {
            if (mIsDebug) {
                mLog.d("SINGULAR.CUSTOM.USERID", null, null, "sendUserID", true);
            }

            // Do not set custom user id twice
            if (TextUtils.equals(mCustomUserID, userID)) {
                // This early return also skips the revenue helper below, so an unchanged id is not
                // passed on to it.
                return;
            }

            mCustomUserID = userID;
            Singular.setCustomUserId(userID);

            //Session attribution event call if user id has been set or changed
            logSessionAttributionEvent();
        }

        // With sendUserID off the Singular custom id is left untouched, yet the id still reaches
        // the revenue helper.
        if (mShouldTrackIapRevenue && mRevenueReportingImpl != null) {
            mRevenueReportingImpl.setUserID(userID);
        }
    }

    /**
     * Inbound Api (user id)
     */
    @Override
    public void setUserID(final String userID) {
        YLoggers.method(mLog, userID);
        if (!mSendUserID) {
            // call some logger warning that `sendUserID` is disabled, but the user still called setUserID
            mLog.w("SINGULAR.SETUSERID", "singular", null, "m", "Possible error: `setUserID` called while `sendUserID` is disabled!");
        }
        // The warning does not stop the call; the internal path applies the same sendUserID check.
        internal_SetUserID(userID);
    }

    //Internal
    @Override
    public void internal_updatePrivacyStatus(PrivacyStatus privacyStatus) {
    }

    private boolean isFcm() {
        // Compared case-insensitively against the notification service given to the constructor.
        return mNotificationService.equalsIgnoreCase("fcm");
    }

    private boolean isGcm() {
        return mNotificationService.equalsIgnoreCase("gcm");
    }

    public void handleAdRevenueEvents(GluEventBus eventBus) {
        YLoggerFactory.getLogger("GluSingular").d("Register ad revenue listener", null, null, null, null);
        mEventBus = eventBus;
        // The returned token is kept so destroy can unsubscribe this handler from the Singular
        // event channel.
        mToken = mEventBus.subscribe(GluEventBus.GLOBAL_TOKEN, ID_HANDLER, Arrays.asList(CHANNEL_SINGULAR_EVT), this);
    }

    public void handleIAPEvents(GluEventBus eventBus) {
        // Without IAP tracking no helper exists, so IAP events are not subscribed.
        if (mRevenueReportingImpl != null) {
            mRevenueReportingImpl.handleIAPEvents(eventBus);
        }
    }

    @Override
    public void handleEvent(GluEventBus eventBus, Object token, String eventId, GluEventBus.Event e) {
        Map<String,Object> data = e.data;
        // Messages on other channels are ignored; on this channel a report without an extra map is
        // dropped.
        if (CHANNEL_SINGULAR_EVT.equals(e.channel)) {
            if (e.action.equals("singularAdRevenueReport")) {
                Map<String, Object> extra = ConfigUtil.getMap(data, "extra", null);
                if (extra != null) {
                    logAdRevenue(extra, mShouldLogZeroRevenue);
                }
            } else {
                // Any action on this channel other than singularAdRevenueReport throws.
                throw new UnsupportedOperationException();
            }
        }
    }

    private static void logAdRevenue(Map<String, Object> dict, boolean shouldLogZeroRevenue) {
        String adPlatform = ConfigUtil.getString(dict, "ad_platform", null);
        String adCurrency = ConfigUtil.getString(dict, "ad_currency", null);
        double adRevenue = ConfigUtil.getDouble(dict, "ad_revenue", 0);

        // A report needs a platform and a currency; a revenue of 0, including a missing ad_revenue
        // that defaults to 0, is sent only when zero-revenue logging is on, otherwise the whole
        // map is logged as an error.
        if (adPlatform != null && adCurrency != null && (adRevenue != 0 || shouldLogZeroRevenue)) {
            SingularAdData singularAdData = new SingularAdData(adPlatform, adCurrency, adRevenue);
            String withAdUnitId = ConfigUtil.getString(dict, "withAdUnitId", null);
            if (withAdUnitId != null) { singularAdData.withAdUnitId(withAdUnitId); }

            String withAdUnitName = ConfigUtil.getString(dict, "withAdUnitName", null);
            if (withAdUnitName != null) { singularAdData.withAdUnitName(withAdUnitName); }

            String withImpressionId = ConfigUtil.getString(dict, "withImpressionId", null);
            if (withImpressionId != null) { singularAdData.withImpressionId(withImpressionId); }

            String withNetworkName = ConfigUtil.getString(dict, "withNetworkName", null);
            if (withNetworkName != null) { singularAdData.withNetworkName(withNetworkName); }

            String withAdPlacementName = ConfigUtil.getString(dict, "withAdPlacementName", null);
            if (withAdPlacementName != null) { singularAdData.withAdPlacementName(withAdPlacementName); }

            String withAdType = ConfigUtil.getString(dict, "withAdType", null);
            if (withAdType != null) { singularAdData.withAdType(withAdType); }

            YLoggerFactory.getLogger("GluSingular").d("SINGULAR.AD.REVENUEINFO", null, null, "v", singularAdData.toString());
            Singular.adRevenue(singularAdData);

        } else {
            YLoggerFactory.getLogger("GluSingular").d("SINGULAR.AD.REVENUEINFO.ERROR", null, null, "v", dict);
        }
    }
}
