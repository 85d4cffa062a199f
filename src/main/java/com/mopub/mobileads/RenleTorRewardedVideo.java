/*
 * Wraps RenleTor presentations as a MoPub rewarded video. No load request is ever made: after
 * checkAndInitializeSdk reads the kill switch and debug flag, loadWithSdkInitialized stores the
 * zone from server extras and reports success or no-fill only from whether RenleTor already has
 * that zone ready. mZoneId is the only ad state, shared by load, isReady and show. show reports
 * the start itself, then one presentation-finished callback produces the reward, click and close
 * events in that order.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.renletor.sdk.RenleTor;
import com.renletor.sdk.RenleTorPresentationListener;
import com.renletor.sdk.RenleTorPresentationResult;
import com.mopub.common.LifecycleListener;
import com.mopub.common.MoPubReward;

import csdk.gluads.util.Common;
import csdk.gluads.util.log.YLogger;

import java.util.Map;

public class
    RenleTorRewardedVideo
        extends CustomEventRewardedVideo
{
    private final YLogger                         mLog                            = AdapterUtil.getLogger( getClass() );
    /**
     * The key here is "zoneId", not the "zone_id" the AppLovin adapters read.
     */
    private static final String                   ZONE_ID_KEY                     = "zoneId";
    private final String                          mAdapterId                      = Common.uuid();

    private boolean                               mEnabled;
    /**
     * Set on every load, even when it turns out null or empty. onInvalidate does not clear it, so
     * isReady keeps querying the last zone stored.
     */
    private String                                mZoneId;
    private Context                               mApplicationContext;
    private boolean                               mIsDebug;

    //For quick access
    private Object[]                              mLogCommon;

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //                                                   ADAPTER LOAD CONFIGURATION                                 //
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected boolean checkAndInitializeSdk( @NonNull Activity launcherActivity, @NonNull Map<String, Object> localExtras, @NonNull Map<String, String> serverExtras ) throws Exception
    {
        mEnabled                = AdapterUtil.isEnabled( AdapterUtil.killSwitchForRewardedVideos().renleTorEnabled );
        mIsDebug                =     AdapterUtil.debugSettingsForRewardedVideos().isToastEnabled;
        mApplicationContext     = launcherActivity.getApplicationContext();
        mLogCommon              = createLogCommon( getAdNetworkId(), null );
        // The disabled case is reported later by loadWithSdkInitialized, which checks mEnabled
        // again.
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

        mZoneId  = serverExtras.get( ZONE_ID_KEY );

        if( TextUtils.isEmpty( mZoneId ))
        {
            mLog.d( "REWARDED_INTERSTITIAL.LOAD.ERROR", "m", "zoneId is null or empty", mLogCommon );
            MoPubRewardedVideoManager.onRewardedVideoLoadFailure( getClass(), getAdNetworkId(), MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR );
            return;
        }

        ///////////////////////////////////////////////////////////////////////////
        //          Now we have enough info, re-create log common parameters     //
        ///////////////////////////////////////////////////////////////////////////
        mLogCommon  = createLogCommon( getAdNetworkId(), mZoneId );
        mLog.d( "REWARDED_INTERSTITIAL.LOAD", mLogCommon );

        // Nothing is fetched here, so a zone RenleTor has not yet prepared is reported as
        // NETWORK_NO_FILL at once.
        if( ! isReady() )
        {
            mLog.d( "REWARDED_INTERSTITIAL.LOAD.ERROR", mLogCommon );
            MoPubRewardedVideoManager.onRewardedVideoLoadFailure( getClass(), getAdNetworkId(), MoPubErrorCode.NETWORK_NO_FILL );
            return;
        }

        mLog.d( "REWARDED_INTERSTITIAL.LOAD.OK", mLogCommon );
        MoPubRewardedVideoManager.onRewardedVideoLoadSuccess( getClass(), getAdNetworkId() );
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
        // Readiness is queried from RenleTor on every call using the stored zone, so it can
        // change between load and show.
        return RenleTor.isZoneReady( mZoneId );
    }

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
            MoPubRewardedVideoManager.onRewardedVideoPlaybackError( getClass(), getAdNetworkId(), MoPubErrorCode.VIDEO_PLAYBACK_ERROR );
            return;
        }

        // RenleTor reports no playback start, so the start is signalled before the presentation is shown
        mLog.d( "REWARDED_INTERSTITIAL.SHOW.START",   mLogCommon );
        MoPubRewardedVideoManager.onRewardedVideoStarted( getClass(), getAdNetworkId() );
        // The debug message, when enabled, appears just before the presentation is requested.
        AdapterUtil.showDebugMessage( mIsDebug, mApplicationContext, "RenleTor rewarded video" );

        RenleTor.showPresentation( mZoneId, new RenleTorPresentationListener()
        {
            @Override
            public void onRenleTorPresentationFinished( RenleTorPresentationResult presentationResult )
            {
                // The two result checks are independent: one presentation can yield a reward, a
                // store visit, both or neither, and closed is always sent last. The reward carries
                // an empty label and a fixed amount.
                if( presentationResult.success() )
                {
                    mLog.d( "REWARD.RECEIVE", mLogCommon );
                    // The class literal is named explicitly because getClass() inside this
                    // anonymous listener would return the anonymous class, not the adapter class.
                    MoPubRewardedVideoManager.onRewardedVideoCompleted( RenleTorRewardedVideo.class, getAdNetworkId(), MoPubReward.success("", -123) );
                }

                if( presentationResult.visitedStore() )
                {
                    mLog.d( "REWARDED_INTERSTITIAL.SHOW.CLICK", mLogCommon );
                    MoPubRewardedVideoManager.onRewardedVideoClicked( RenleTorRewardedVideo.class, getAdNetworkId() );
                }

                mLog.d( "REWARDED_INTERSTITIAL.SHOW.DISMISS", mLogCommon );
                MoPubRewardedVideoManager.onRewardedVideoClosed( RenleTorRewardedVideo.class, getAdNetworkId() );
            }
        } );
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
        // Only logs; no zone or RenleTor state is released.
        mLog.d( "REWARDED_INTERSTITIAL.INVALIDATE", mLogCommon );
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //                                                  UTILITY METHODS                                              //
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private static Object[] createLogCommon( String adapterId, String zoneId )
    {
        // Same shape as the AppLovin adapter's log context but tagged "renleTor"; a null zone is
        // shown as "?".
        return new Object[] { "l", "renleTor", "adapterId", adapterId, "zoneId", zoneId != null ? zoneId : "?" };
    }
}
