/*
 * Bridges AppLovin's incentivized interstitial to MoPub's rewarded-video custom event, with every
 * AppLovin load, display, click, playback and reward callback landing on this one object.
 * checkAndInitializeSdk runs first: it reads the kill switch, debug flag and SDK key and builds
 * the log context. loadWithSdkInitialized then validates the zone, creates the ad object by
 * reflection and preloads it. Readiness is asked of that ad object each time rather than tracked
 * here, and show proceeds only when it is ready. Every result is reported through
 * MoPubRewardedVideoManager static methods, keyed by this class and a per-instance UUID.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.mopub.common.LifecycleListener;
import com.mopub.common.MoPubReward;

import csdk.gluads.util.Common;
import csdk.gluads.util.log.YLogger;

import java.lang.reflect.Method;
import java.util.Map;

public class
    AppLovinRewardedVideo
        extends CustomEventRewardedVideo
        implements  AppLovinAdLoadListener,     AppLovinAdDisplayListener,      AppLovinAdClickListener,
                    AppLovinAdVideoPlaybackListener,   AppLovinAdRewardListener
{
    private final YLogger                         mLog            = AdapterUtil.getLogger( getClass() );
    private static final String                   ZONE_ID_KEY     = "zone_id";
    /**
     * A fresh UUID per adapter instance, returned by getAdNetworkId, so each instance reports to
     * MoPubRewardedVideoManager under its own id.
     */
    private final String                          mAdapterId      = Common.uuid();

    /**
     * Cached result of the kill-switch check. checkAndInitializeSdk returns it, and
     * loadWithSdkInitialized checks it again, failing with INTERNAL_ERROR when it is false.
     */
    private boolean                               mEnabled;
    private boolean                               mIsDebug;
    private AppLovinSdk                           mSDK;
    /**
     * Created per load in loadWithSdkInitialized. It is null before the first load, after a
     * creation failure or after onInvalidate, and isReady reports false in each of those cases.
     */
    private AppLovinIncentivizedInterstitial      mIncentivizedInterstitial;
    private Context                               mApplicationContext;

    //For quick access
    private Object[]                              mLogCommon;

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //                                                   ADAPTER LOAD CONFIGURATION                                  //
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected boolean checkAndInitializeSdk( @NonNull Activity launcherActivity, @NonNull Map<String, Object> localExtras, @NonNull Map<String, String> serverExtras ) throws Exception
    {
        // These settings are read without the extras maps, which this step never consults.
        mEnabled                = AdapterUtil.isEnabled( AdapterUtil.killSwitchForRewardedVideos().appLovinEnabled );
        mIsDebug                   = AdapterUtil.debugSettingsForRewardedVideos().isToastEnabled;
        mApplicationContext     = launcherActivity.getApplicationContext();

        // The SDK instance is resolved once here and reused by every later load on this instance.
        mSDK                    = retrieveSdk( AdapterUtil.customSettingsForRewardedVideos().appLovinSdkKey, mApplicationContext );
        // The zone is unknown at this point, so log entries show "?" until a load supplies it.
        mLogCommon              = createLogCommon( getAdNetworkId(), null );

        // The disabled case is also handled in loadWithSdkInitialized through mEnabled.
        return mEnabled;
    }

    @Override
    protected void loadWithSdkInitialized( @NonNull Activity launcherActivity, @NonNull Map<String, Object> localExtras, @NonNull Map<String, String> serverExtras ) throws Exception
    {
        if( ! mEnabled )
        {
            mLog.i( "REWARDED_INTERSTITIAL.DISABLE.CONFIG", mLogCommon );
            MoPubRewardedVideoManager.onRewardedVideoLoadFailure( getClass(), getAdNetworkId(), MoPubErrorCode.INTERNAL_ERROR );
            return;
        }

        String zoneId = serverExtras.get( ZONE_ID_KEY );

        if( TextUtils.isEmpty( zoneId ))
        {
            mLog.d( "REWARDED_INTERSTITIAL.LOAD.ERROR", "m", "zone_id is null or empty", mLogCommon );
            MoPubRewardedVideoManager.onRewardedVideoLoadFailure( getClass(), getAdNetworkId(), MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR );
            return;
        }

        ///////////////////////////////////////////////////////////////////////////
        //          Now we have enough info, re-create log common parameters     //
        ///////////////////////////////////////////////////////////////////////////
        mLogCommon  = createLogCommon( getAdNetworkId(), zoneId );
        mLog.d( "REWARDED_INTERSTITIAL.LOAD", mLogCommon );

        // When the current ad object already holds a displayable ad, success is reported without
        // creating or preloading a new one.
        if( isReady() )
        {
            mLog.d( "REWARDED_INTERSTITIAL.LOAD.OK", mLogCommon );
            MoPubRewardedVideoManager.onRewardedVideoLoadSuccess( getClass(), getAdNetworkId() );
        }
        else
        {
            // A null return means createIncentivizedInterstitialForZoneId has already reported the
            // load failure, so no preload is started.
            mIncentivizedInterstitial = createIncentivizedInterstitialForZoneId( zoneId, mSDK );

            if( mIncentivizedInterstitial != null )
                mIncentivizedInterstitial.preload( this );
        }
    }

    @Override
    @Deprecated
    protected boolean hasVideoAvailable()
    {
        return isReady();
    }

    @Override
    protected boolean isReady()
    {
        // Readiness is delegated entirely to the AppLovin object and is false when no object
        // exists.
        return ( mIncentivizedInterstitial != null && mIncentivizedInterstitial.isAdReadyToDisplay() );
    }

    /**
     * This deprecated entry point does nothing; show below does the work.
     */
    @Override
    @Deprecated
    protected void showVideo()
    {}


    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //                                                   AD SHOW                                                     //
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void show()
    {
        if( ! isReady() )
        {
            mLog.w( "REWARDED_INTERSTITIAL.SHOW.ERROR", mLogCommon );
            // A show without a ready ad is reported as a playback error, not a load failure.
            MoPubRewardedVideoManager.onRewardedVideoPlaybackError( getClass(), getAdNetworkId(), MoPubErrorCode.VIDEO_PLAYBACK_ERROR );

            return;
        }

        mLog.d( "REWARDED_INTERSTITIAL.SHOW.START", mLogCommon );
        // This instance is passed for every listener parameter, so reward, playback, display and
        // click events all arrive at the methods below. The application context is used, not an
        // activity.
        mIncentivizedInterstitial.show( mApplicationContext, this, this, this, this );
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //                                                   ADAPTER INTERNALS                                           //
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Nullable
    @Override
    protected LifecycleListener getLifecycleListener()
    {
        return null;
    }

    @NonNull
    @Override
    protected String getAdNetworkId()
    {
        return mAdapterId;
    }

    @Override
    protected void onInvalidate()
    {
        mLog.d( "REWARDED_INTERSTITIAL.INVALIDATE", mLogCommon );
        // Dropping the reference makes isReady false, so the next load creates a new ad object.
        mIncentivizedInterstitial = null;
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //                                                    LOAD EVENTS                                                //
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void adReceived( AppLovinAd ad )
    {
        mLog.d( "REWARDED_INTERSTITIAL.LOAD.OK", mLogCommon );
        // The received ad is not stored here; readiness is read back from
        // mIncentivizedInterstitial.
        MoPubRewardedVideoManager.onRewardedVideoLoadSuccess( getClass(), getAdNetworkId() );
    }

    @Override
    public void failedToReceiveAd( int errorCode )
    {
        mLog.d( "REWARDED_INTERSTITIAL.LOAD.ERROR",    mLogCommon );

        // For example, -103 becomes NO_CONNECTION through the table in toMoPubErrorCode.
        MoPubErrorCode  errorCodeTranslated = toMoPubErrorCode( errorCode );

        MoPubRewardedVideoManager.onRewardedVideoLoadFailure( getClass(), getAdNetworkId(), errorCodeTranslated );
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //                                                    SHOW EVENTS                                                //
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void adDisplayed( AppLovinAd appLovinAd )
    {
        AdapterUtil.showDebugMessage( mIsDebug, mApplicationContext, "AppLovin rewarded video" );
        // The started event is tied to the ad being displayed, because videoPlaybackBegan is
        // ignored.
        MoPubRewardedVideoManager.onRewardedVideoStarted( getClass(), getAdNetworkId() );
    }

    @Override
    public void adHidden( AppLovinAd appLovinAd )
    {
        mLog.d( "REWARDED_INTERSTITIAL.SHOW.DISMISS", mLogCommon );
        MoPubRewardedVideoManager.onRewardedVideoClosed( getClass(), getAdNetworkId() );
    }

    @Override
    public void adClicked( AppLovinAd appLovinAd )
    {
        mLog.d( "REWARDED_INTERSTITIAL.SHOW.CLICK", mLogCommon );
        MoPubRewardedVideoManager.onRewardedVideoClicked( getClass(), getAdNetworkId() );
    }

    @Override
    public void videoPlaybackBegan( AppLovinAd appLovinAd )
    {}

    @Override
    public void videoPlaybackEnded( AppLovinAd appLovinAd, double percentViewed, boolean fullyWatchedBoolean )
    {
        // Partial views give no reward. Only a fully watched video leads to
        // onRewardedVideoCompleted, with an empty label and an amount of 0, and percentViewed is
        // not consulted.
        if( ! fullyWatchedBoolean )
            return;

        mLog.d( "REWARD.RECEIVE", mLogCommon );
        MoPubRewardedVideoManager.onRewardedVideoCompleted( getClass(), getAdNetworkId(), MoPubReward.success("", 0) );
    }


    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //                                                        REWARDED EVENTS                                                                        //
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void userOverQuota( AppLovinAd appLovinAd, Map map )
    {}

    /**
     * The server-side reward outcomes (over quota, validation failure, rejection, verification)
     * are ignored, so the reward is decided only in videoPlaybackEnded.
     */
    @Override
    public void validationRequestFailed( AppLovinAd appLovinAd, int errorCode )
    {}

    @Override
    public void userRewardRejected( AppLovinAd appLovinAd, Map map )
    {}

    @Override
    public void userDeclinedToViewAd( AppLovinAd appLovinAd )
    {
        mLog.d( "REWARDED_INTERSTITIAL.SHOW.DISMISS", mLogCommon );
        // Declining is reported as a close, the same event adHidden sends.
        MoPubRewardedVideoManager.onRewardedVideoClosed( getClass(), getAdNetworkId() );
    }

    @Override
    public void userRewardVerified( AppLovinAd appLovinAd, Map map )
    {}


    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //                                                  UTILITY METHODS                                              //
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private static MoPubErrorCode toMoPubErrorCode( int applovinErrorCode )
    {
        // Same table as the interstitial adapter: 204 gives NETWORK_NO_FILL, -1 gives
        // NETWORK_INVALID_STATE, -103 gives NO_CONNECTION, -102 gives NETWORK_TIMEOUT, and
        // anything else gives UNSPECIFIED.
        return    applovinErrorCode == 204     ? MoPubErrorCode.NETWORK_NO_FILL
                : applovinErrorCode == -1      ? MoPubErrorCode.NETWORK_INVALID_STATE
                : applovinErrorCode == -103   ? MoPubErrorCode.NO_CONNECTION
                : applovinErrorCode == -102   ? MoPubErrorCode.NETWORK_TIMEOUT
                :                               MoPubErrorCode.UNSPECIFIED;
    }

    /**
     * A null or empty key falls back to the context-only getInstance; otherwise a keyed instance
     * with default settings is used.
     */
    private static AppLovinSdk  retrieveSdk( String sdkKey, Context context )
    {
        AppLovinSdk sdk;

        if( ! TextUtils.isEmpty( sdkKey ) )
            sdk = AppLovinSdk.getInstance( sdkKey, new AppLovinSdkSettings(), context );
        else
            sdk = AppLovinSdk.getInstance( context );

        return sdk;
    }

    private static Object[] createLogCommon( String adapterId, String zoneId )
    {
        // Builds flat key/value pairs passed to each log call, with a null zone shown as "?". For
        // example, createLogCommon(id, null) gives {"l","appLovin","adapterId",id,"zoneId","?"}.
        return new Object[] { "l", "appLovin", "adapterId", adapterId, "zoneId", zoneId != null ? zoneId : "?" };
    }

    private AppLovinIncentivizedInterstitial createIncentivizedInterstitialForZoneId( String zoneId, AppLovinSdk  sdk )
    {
        try
        {
            // The static create(String, AppLovinSdk) is invoked by reflection with a null
            // receiver. Any throwable is logged and reported as ADAPTER_CONFIGURATION_ERROR, and
            // the null return tells the caller not to preload.
            Method method = AppLovinIncentivizedInterstitial.class.getMethod( "create", String.class, AppLovinSdk.class );

            return (AppLovinIncentivizedInterstitial) method.invoke( null, zoneId, sdk );
        }
        catch( Throwable ex )
        {
            mLog.d( "REWARDED_INTERSTITIAL.LOAD.ERROR", "m", "Unable to create ad instance", mLogCommon );

            MoPubRewardedVideoManager.onRewardedVideoLoadFailure( getClass(), getAdNetworkId(), MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR );
            return null;
        }
    }
}
