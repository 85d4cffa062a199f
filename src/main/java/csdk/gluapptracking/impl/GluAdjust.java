/*
 * Sends tracking events to the Adjust SDK, turning app event names into Adjust event tokens
 * through a mapping given at construction. init builds the Adjust config, using the sandbox
 * environment with verbose logging in debug mode and production otherwise. It passes each
 * attribution change's campaign name to the callback, tagged "adjust", and then starts and resumes
 * the SDK. Pause and resume are passed straight through to Adjust. Revenue is sent as the
 * "purchase" event in USD, so the mapping needs a token for "purchase".
 */
package csdk.gluapptracking.impl;

import android.content.Context;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;

import csdk.gluapptracking.IGluAppTracking;
import csdk.gluapptracking.eventbus.IAppTrackingCallback;
import csdk.gluapptracking.util.Common;
import csdk.gluapptracking.util.log.YLogger;
import csdk.gluapptracking.util.log.YLoggerFactory;
import csdk.gluapptracking.util.log.YLoggers;

import java.util.Map;

public class GluAdjust implements IGluAppTracking {

    public GluAdjust(Context context,
                     String appToken,
                     Map<String, String> eventNameMapping,
                     boolean isDebug) {
        mLog = YLoggerFactory.getLogger(getClass());
        YLoggers.ctor(mLog, context, appToken, eventNameMapping, isDebug);

        // Holds the application context rather than the context passed in.
        mApplicationContext = context.getApplicationContext();
        mAppToken = appToken;
        mEventNameToToken = Common.createMap();
        mEventNameToToken.putAll(eventNameMapping);
        mIsDebug = isDebug;
    }

    private final YLogger mLog;

    private final Context mApplicationContext;

    private final String mAppToken;

    private final Map<String, String> mEventNameToToken;

    private final boolean mIsDebug;

    /**
     * Of the callback's methods, only onAttributionReceived is called, and only from Adjust's
     * attribution listener.
     */
    public void init(final IAppTrackingCallback callback) {
        AdjustConfig config = new AdjustConfig(
                mApplicationContext,
                mAppToken,
                mIsDebug
                        ? AdjustConfig.ENVIRONMENT_SANDBOX
                        : AdjustConfig.ENVIRONMENT_PRODUCTION);
        if (mIsDebug) {
            config.setLogLevel(LogLevel.VERBOSE);
        }
        config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
            @Override
            public void onAttributionChanged(AdjustAttribution attribution) {
                callback.onAttributionReceived(attribution.campaign, "adjust");
            }
        });
        Adjust.onCreate(config);
        // Called straight after onCreate, so the SDK is treated as resumed without waiting for
        // this object's onResume.
        Adjust.onResume();
    }

    @Override
    public void destroy() {
        //Do nothing.
    }

    @Override
    public void trackRevenueInUsd(double price) {
        YLoggers.method(mLog, price);
        logEventImpl("purchase", price);
    }

    @Override
    public void logEvent(String eventName) {
        YLoggers.method(mLog, eventName);
        logEventImpl(eventName, null);
    }

    @Override
    public String getAppTrackingDeviceID() {
        String deviceID = Adjust.getAdid();
        // Adjust may not have an id yet, so null is returned as an empty string.
        return (null == deviceID)
                ? ""
                : deviceID;
    }

    @Override
    public String internal_getAppTrackingDeviceID(String sdkType){
        // Returns an empty string whatever sdkType is passed.
        return "";
    }

    @Override
    public void onPause() {
        Adjust.onPause();
    }

    @Override
    public void onResume() {
        Adjust.onResume();
    }

    private void logEventImpl(String eventName, Double price) {
        // The lookup is case-sensitive. An unmapped or empty token is only logged, and no event is
        // sent.
        String eventToken = mEventNameToToken.get(eventName);
        if (TextUtils.isEmpty(eventToken)) {
            mLog.e("LOG.EVENT.FAILED",
                    "l", "adjust",
                    "m", "Event token is null or empty."
            );
        } else {
            AdjustEvent event = new AdjustEvent(eventToken);
            // The name check ignores case, unlike the token lookup. For example,
            // logEvent("purchase") passes a null price, so it logs "Price is invalid." and sends
            // nothing.
            if (eventName.equalsIgnoreCase("purchase")) {
                if (price == null) {
                    mLog.e("LOG.EVENT.FAILED",
                            "l", "adjust",
                            "m", "Price is invalid."
                    );
                    return;
                }
                // For example, trackRevenueInUsd(4.99) looks up the "purchase" token and sends
                // that event with revenue 4.99 in USD.
                event.setRevenue(price, "USD");
            }
            Adjust.trackEvent(event);
        }
    }
}
