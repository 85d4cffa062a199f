/*
 * Sends app invitations and reports the invitation the app was installed or opened from. init()
 * builds and connects a GoogleApiClient for the AppInvite API, then passes any invitation id held
 * in ReferrerReceiver's static fields to processReferralIntent. That method updates the id at once
 * if the client is connected, or caches it for onConnected to replay. show() opens the invite
 * screen for a result that the host must forward to onActivityResult, which hands the sent ids to
 * the callbacks.
 */
package com.nordanix.plugins.asocial.google;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.nordanix.plugins.asocial.ASocialPlatformEnvironment;
import com.nordanix.plugins.asocial.AppInvitesCallbacks;
import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.common.api.GoogleApiClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppInvites implements GoogleApiClient.ConnectionCallbacks {

    private final Logger mLog = LoggerFactory.getLogger(AppInvites.class.getName());
    private final ASocialPlatformEnvironment mPlatformEnvironment;
    private final AppInvitesCallbacks mCallbacks;

    private GoogleApiClient mGoogleApiClient;

    /**
     * Request code for the invite screen; onActivityResult ignores results carrying any other
     * code.
     */
    private final int REQUEST_INVITE = 450504;

    // Used when an invitation was received before GoogleApiClient connected.
    private String mCachedInvitationId;

    public AppInvites(ASocialPlatformEnvironment platformEnvironment, AppInvitesCallbacks callbacks) {
        mLog.trace("AppInvites({}, {})", platformEnvironment, callbacks);

        mPlatformEnvironment = platformEnvironment;
        mCallbacks = callbacks;

    }

    public void init() {
        mLog.trace("init()");

        // Initialise the Google AppInvite API
        mGoogleApiClient = new GoogleApiClient.Builder(mPlatformEnvironment.getCurrentActivity())
                .addConnectionCallbacks(this)
                .addApi(AppInvite.API)
                .build();
        // connect() returns before the connection is made, so processReferralIntent below usually
        // finds the client unconnected and leaves the id for onConnected.
        mGoogleApiClient.connect();

        // Process an invitation id received by the referrer receiver.
        if (!TextUtils.isEmpty(ReferrerReceiver.invitationId))
        {
            processReferralIntent(ReferrerReceiver.invitationId);
        }
    }

    public void show(String title, String message) {
        mLog.trace("show({}, {})", title, message);

        Intent intent = new AppInviteInvitation.IntentBuilder(title)
                .setMessage(message)
                .build();
        // The host activity's onActivityResult has to call this class's onActivityResult for the
        // outcome to reach the callbacks.
        mPlatformEnvironment.getCurrentActivity().startActivityForResult(intent, REQUEST_INVITE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mLog.trace("onActivityResult({}, {})", requestCode, resultCode);

        if (requestCode == REQUEST_INVITE) {
            if (resultCode == Activity.RESULT_OK) {
                mLog.debug("Invitations sent.");

                // Get the invitation IDs of all sent messages
                String[] ids = AppInviteInvitation.getInvitationIds(resultCode, data);
                // The ids read from the result intent go to onInviteSuccess; cancelled and failed
                // results are only logged and reach no callback.
                mCallbacks.onInviteSuccess(ids);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                mLog.debug("Sending invitations cancelled.");
            } else {
                mLog.error("Sending invitations failed.");
            }
        }
    }

    // GoogleApiClient.ConnectionCallbacks
    @Override
    public void onConnected(Bundle bundle) {
        mLog.trace("onConnected({})", bundle);

        // We need an active GoogleApiClient connection for sdk API calls to work properly
        if (!TextUtils.isEmpty(mCachedInvitationId)) {
            updateInvitationStatus(mCachedInvitationId);
            // The cached id is cleared after use so that a later reconnection does not report the
            // same invitation again.
            mCachedInvitationId = null;
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        mLog.trace("onConnectionSuspended({})", cause);

        // Disconnects only a connected client; connect() is called only in init(), so a new
        // connection needs another init().
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        else  {
            mLog.warn("disconnect() called when client was already disconnected.");
        }
    }

    private void processReferralIntent(String invitationId)
    {
        // Even when an id is present, nothing is processed unless ReferrerReceiver also flagged a
        // referral.
        if (!ReferrerReceiver.hasReferral) {
            mLog.error("Intent does not contain App Invite");
            return;
        }

        mLog.debug("Referral with InvitationId : {}", invitationId);
        if (mGoogleApiClient.isConnected()) {
            updateInvitationStatus(invitationId);
        } else {
            mLog.debug("GoogleAPIClient not connected, can't update invitation.");
            mCachedInvitationId = invitationId;
        }
    }

    /**
     * Marks the invitation as installed only when ReferrerReceiver says the app was opened from
     * the Play Store, then always converts it and reports the id to onInviteReceived; neither API
     * result is awaited.
     */
    private void updateInvitationStatus(String invitationId) {

        if (ReferrerReceiver.isOpenedFromPlayStore) {
            AppInvite.AppInviteApi.updateInvitationOnInstall(mGoogleApiClient, invitationId);
        }

        AppInvite.AppInviteApi.convertInvitation(mGoogleApiClient, invitationId);

        mCallbacks.onInviteReceived(invitationId);
    }
}
