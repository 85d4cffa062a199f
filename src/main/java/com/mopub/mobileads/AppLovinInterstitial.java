/*
 * Adapts an AppLovin interstitial to MoPub's custom-event interstitial contract, with this one
 * object receiving every AppLovin callback. loadInterstitial checks a kill switch and a zone ID,
 * picks an AppLovin SDK instance and asks its ad service for the next ad in that zone. The
 * delivered ad is kept in mAppLovinAd, which links the load path to showInterstitial and is
 * cleared by onInvalidate. Display, hide and click callbacks are relayed to the listener saved
 * during load, so loadInterstitial must run before any other call. The ad-service call and the
 * dialog creation both go through reflection, and any failure there becomes
 * ADAPTER_CONFIGURATION_ERROR.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.text.TextUtils;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;

import csdk.gluads.util.log.YLogger;

import java.lang.reflect.Method;
import java.util.Map;

public class
    AppLovinInterstitial
        extends CustomEventInterstitial
        implements AppLovinAdLoadListener, AppLovinAdDisplayListener, AppLovinAdClickListener, AppLovinAdVideoPlaybackListener
{
    private final YLogger                                                             mLog                 = AdapterUtil.getLogger(getClass());
    private static final String                                                       ZONE_ID_KEY             = "zone_id";

    private Context                                                                   mContext;
    private AppLovinSdk                                                               mSDK;
    private CustomEventInterstitial.CustomEventInterstitialListener                   mListener;
    private String                                                                    mZoneId;
    /**
     * Holds the ad delivered by adReceived, and non-null means ready to show. It stays set after
     * showing until onInvalidate clears it, so a later loadInterstitial reports success at once
     * without a new request.
     */
    private AppLovinAd                                                                mAppLovinAd;
    /**
     * Whether showInterstitial also puts up a debug message; read from the local extras on every
     * load.
     */
    private boolean                                                                   mDebug;

    @Override
    public void loadInterstitial( Context context, CustomEventInterstitialListener intListener, Map<String, Object> localExtras, Map<String, String> serverExtras )
    {
        boolean enabled  = AdapterUtil.isEnabled( AdapterUtil.killSwitchForInterstitals( localExtras ).appLovinEnabled );
              // mDebug is read before the enabled check, so it reflects the latest load call even
              // when the network is disabled.
              mDebug     =     AdapterUtil.debugSettingsForInterstitals( localExtras ).isToastEnabled;

        if( ! enabled )
        {
            mLog.i( "INTERSTITIAL.DISABLE.CONFIG", "l", "appLovin" );
            // Fails through the argument rather than mListener, which has not been assigned on
            // this path.
            intListener.onInterstitialFailed( MoPubErrorCode.INTERNAL_ERROR );
            return;
        }

        mListener = intListener;
        mContext    = context;
        mSDK        = retrieveSdk( localExtras, context );
        // A null serverExtras map is treated like a missing zone ID and fails just below.
        mZoneId     = serverExtras != null ? serverExtras.get( ZONE_ID_KEY ) : null;

        if( TextUtils.isEmpty( mZoneId ) )
        {
            mLog.e( "INTERSTITIAL.LOAD.ERROR"
                            ,   "l",            "appLovin"
                            ,   "m",            "zone ID is null or empty"
                            ,   "v",            serverExtras );

            intListener.onInterstitialFailed( MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR );
            return;
        }

        // An ad kept from an earlier load on this instance is reported as loaded right away, with
        // no new request to the ad service.
        if( mAppLovinAd != null )
        {
            mLog.d( "INTERSTITIAL.LOAD.OK", "l", "appLovin" );
            mListener.onInterstitialLoaded();
        }
        else
        {
            mLog.d( "INTERSTITIAL.LOAD", "l", "appLovin" );

            try
            {
                // The ad service's loadNextAdForZoneId(String, AppLovinAdLoadListener) is found
                // and invoked by reflection with this instance as the listener, so the result
                // arrives through adReceived or failedToReceiveAd.
                Method method = mSDK.getAdService().getClass().getMethod( "loadNextAdForZoneId", String.class, AppLovinAdLoadListener.class );

                       method.invoke( mSDK.getAdService(), mZoneId, this );
            }
            catch( Throwable ex )
            {
                // Any throwable from the lookup or the invocation ends the load here with
                // ADAPTER_CONFIGURATION_ERROR.
                mLog.e( "INTERSTITIAL.LOAD.ERROR"
                                ,   "l",            "appLovin"
                                ,   "m",            "zone ID is invalid"
                                ,   "v",            serverExtras );

                intListener.onInterstitialFailed( MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR );
            }
        }
    }

    @Override
    public void showInterstitial()
    {
        if( mAppLovinAd != null )
        {
            // A new dialog is built on every show call and gets this instance as its display,
            // click and video listener before rendering.
            AppLovinInterstitialAdDialog    interstitial    = createInterstitial( mContext, mSDK );

            // On a null result createInterstitial has already logged the failure and reported it
            // to mListener, so nothing more is done here.
            if( interstitial == null )
                return;

            interstitial.setAdDisplayListener( this );
            interstitial.setAdClickListener( this );
            interstitial.setAdVideoPlaybackListener( this );

            mLog.d( "INTERSTITIAL.SHOW.START", "l", "appLovin" );
            AdapterUtil.showDebugMessage( mDebug, mContext, "AppLovin interstitial" );

                  // mAppLovinAd is not cleared after showing; only onInvalidate resets it.
                  interstitial.showAndRender( mAppLovinAd );
        }
        else
        {
            mLog.e( "INTERSTITIAL.SHOW.ERROR"
                    ,   "l",    "appLovin"
                    ,   "m",    "Ad is not ready." );

            // Reported through mListener, so this path relies on an earlier loadInterstitial
            // having stored it.
            mListener.onInterstitialFailed( MoPubErrorCode.NETWORK_INVALID_STATE );
        }
    }

    @Override
    public void onInvalidate()
    {
        mLog.d( "INTERSTITIAL.INVALIDATE", "l", "appLovin" );
        mAppLovinAd = null;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //                                                    LOAD EVENTS                                                //
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void adReceived( AppLovinAd ad )
    {
        mLog.d( "INTERSTITIAL.LOAD.OK", "l", "appLovin" );

        mAppLovinAd     = ad;
        mListener.onInterstitialLoaded();
    }

    @Override
    public void failedToReceiveAd( int errorCode )
    {
        mLog.e( "INTERSTITIAL.LOAD.ERROR"
                ,   "l",        "appLovin"
                ,   "v",        errorCode );

        mListener.onInterstitialFailed( toMoPubErrorCode( errorCode ) );
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //                                                    SHOW EVENTS                                                //
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void adDisplayed( AppLovinAd appLovinAd )
    {
        mLog.d( "INTERSTITIAL.SHOW.OK", "l", "appLovin" );
        mListener.onInterstitialShown();
    }

    @Override
    public void adHidden( AppLovinAd appLovinAd )
    {
        mLog.d( "INTERSTITIAL.DISMISS", "l", "appLovin" );
        mListener.onInterstitialDismissed();
    }

    @Override
    public void adClicked( AppLovinAd appLovinAd )
    {
        mLog.d( "INTERSTITIAL.CLICK", "l", "appLovin" );
        // A click is reported only as leaving the application; no separate click event is sent.
        mListener.onLeaveApplication();
    }

    /**
     * Video start and end events are accepted but ignored for interstitials.
     */
    @Override
    public void videoPlaybackBegan( AppLovinAd appLovinAd )
    {}

    @Override
    public void videoPlaybackEnded( AppLovinAd appLovinAd, double percentViewed, boolean fullyWatched )
    {}

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //                                                    UTILITY METHODS                                            //
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private static MoPubErrorCode toMoPubErrorCode( int applovinErrorCode )
    {
        // Maps AppLovin integer error codes to MoPub codes. For example, failedToReceiveAd(204)
        // yields NETWORK_NO_FILL and -102 yields NETWORK_TIMEOUT, while any unlisted code such as
        // 500 falls through to UNSPECIFIED.
        return    applovinErrorCode == 204     ? MoPubErrorCode.NETWORK_NO_FILL
                : applovinErrorCode == -1      ? MoPubErrorCode.NETWORK_INVALID_STATE
                : applovinErrorCode == -103   ? MoPubErrorCode.NO_CONNECTION
                : applovinErrorCode == -102   ? MoPubErrorCode.NETWORK_TIMEOUT
                :                                MoPubErrorCode.UNSPECIFIED;
    }

    /**
     * A non-empty SDK key from the interstitial custom settings selects a keyed instance with
     * default settings; otherwise the context-only instance is used.
     */
    private static AppLovinSdk retrieveSdk( Map<String, Object> localExtras, Context context )
    {
        String      sdkKey   = AdapterUtil.customSettingsForInterstitals( localExtras ).appLovinSdkKey;
        AppLovinSdk sdk;

        if( ! TextUtils.isEmpty( sdkKey ))
            sdk = AppLovinSdk.getInstance( sdkKey,  new AppLovinSdkSettings(), context );
        else
            sdk = AppLovinSdk.getInstance( context );

        return sdk;
    }

    private AppLovinInterstitialAdDialog createInterstitial( Context context, AppLovinSdk sdk )
    {
        try
        {
            // The static create(AppLovinSdk, Context) is invoked with a null receiver. On any
            // throwable the failure is logged and sent to mListener here, and null is returned to
            // the caller.
            Method method = AppLovinInterstitialAd.class.getMethod( "create", AppLovinSdk.class, Context.class );

            return (AppLovinInterstitialAdDialog) method.invoke( null, sdk, context );
        }
        catch( Throwable ex )
        {
            mLog.e( "INTERSTITIAL.SHOW.ERROR",
                    "l", "appLovin",
                    "m", "Can't create AppLovin interstitial instance" );

            mListener.onInterstitialFailed( MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR );
            return null;
        }
    }
}
