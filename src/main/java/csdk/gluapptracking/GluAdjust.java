/*
 * Routes app tracking calls to the Adjust SDK. init must run before the other methods: it
 * configures and starts the SDK and stores the event handler that destroy and the attribution
 * callback call. Named events are mapped to Adjust event tokens through the map copied at
 * construction, and names without a token are dropped. onPause and onResume forward lifecycle
 * changes to the SDK.
 */
package csdk.gluapptracking;

import android.content.Context;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;

import csdk.gluapptracking.eventbus.GluAppTrackingEventHandler;
import csdk.gluapptracking.util.log.YLogger;
import csdk.gluapptracking.util.log.YLoggerFactory;
import csdk.gluapptracking.util.log.YLoggers;

import java.util.HashMap;
import java.util.Map;

public class GluAdjust implements IGluAppTracking {

    private final YLogger mLog = YLoggerFactory.getLogger( getClass() );

    private final Context mApplicationContext;
    private final boolean mIsDebug;
    private final String mAppToken;

    private GluAppTrackingEventHandler mEventHandler;

    /**
     * Only names present here are sent to Adjust; the key is the name passed to logEvent, or
     * "purchase" for revenue.
     */
    private final Map< String, String > mEventNameToToken;

    public GluAdjust( Context applicationContext, boolean isDebug, String appToken, Map< String, String > eventNameToToken ) {
        YLoggers.ctor( mLog, applicationContext, isDebug, appToken, eventNameToToken );

        this.mApplicationContext = applicationContext.getApplicationContext();
        this.mIsDebug = isDebug;
        this.mAppToken = appToken;
        // Copies the caller's map, so later changes to it have no effect here; a null map throws.
        this.mEventNameToToken = new HashMap<>();
        this.mEventNameToToken.putAll( eventNameToToken );
    }


    public void init( final GluAppTrackingEventHandler eventHandler ) {
        YLoggers.method( mLog, eventHandler );

        this.mEventHandler = eventHandler;

        // Debug builds report to Adjust's sandbox, so test traffic stays apart from production
        // data.
        final String environment = this.mIsDebug ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION;
        final AdjustConfig config = new AdjustConfig( this.mApplicationContext, this.mAppToken, environment );

        if ( mLog.isDebugEnabled() ) {
            config.setLogLevel( LogLevel.VERBOSE );
        }

        config.setOnAttributionChangedListener( new OnAttributionChangedListener() {
            @Override public void onAttributionChanged( final AdjustAttribution attribution ) {
                // Uses the field set in init, so callbacks go to the handler from the latest init
                // call.
                mEventHandler.onAdjustAttributionReceived( attribution.campaign, attribution.adid );
            }
        } );

        Adjust.onCreate( config );
        // Resumes right after onCreate so the SDK starts in the resumed state without waiting for
        // the next onResume call.
        Adjust.onResume();

        mEventHandler.onInit( "1.4.0-af5776a" );
    }


    @Override public void destroy() {
        // Throws if init was never called, since mEventHandler is still null.
        mEventHandler.onDestroy();
    }


    @Override public void trackRevenueInUsd( final double revenueInUsd ) {
        YLoggers.method( mLog, revenueInUsd );

        // Tracked only if "purchase" maps to a token; for example, 0.99 is sent as 0.99 USD.
        logEventImpl( "purchase", revenueInUsd, "USD" );
    }


    @Override public void logEvent( final String eventName ) {
        YLoggers.method( mLog, eventName );

        // A null amount makes logEventImpl skip revenue and send a plain event.
        logEventImpl( eventName, null, "" );
    }


    @Override public String getAppTrackingDeviceID() {
        String deviceID = Adjust.getAdid();
        // The SDK can return null before it has an Adjust ID, so callers always get a string.
        if ( null == deviceID ) {
            deviceID = "";
        }

        return deviceID;
    }


    @Override public void onPause() {
        YLoggers.method( mLog );

        Adjust.onPause();
    }


    @Override public void onResume() {
        YLoggers.method( mLog );

        Adjust.onResume();
    }


    /**
     * @param revenueInLocalCurrency The revenue amount in local currency.  If {@code null}, revenue is not tracked.
     * @param currencyIsoCode The currency ISO code of {@code revenueInLocalCurrency}.  If {@code null} or empty, revenue is not tracked.
     */
    private void logEventImpl( final String eventName, final Double revenueInLocalCurrency, final String currencyIsoCode ) {
        final String eventToken = mEventNameToToken.get( eventName );

        // Unmapped names are ignored without error or log.
        if ( null == eventToken ) {
            return;
        }

        final AdjustEvent event = new AdjustEvent( eventToken );
        if ( null != revenueInLocalCurrency && ( ! TextUtils.isEmpty( currencyIsoCode ) ) ) {
            event.setRevenue( revenueInLocalCurrency, currencyIsoCode );
        }

        Adjust.trackEvent( event );
    }
}
