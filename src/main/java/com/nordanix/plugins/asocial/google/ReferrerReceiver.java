package com.nordanix.plugins.asocial.google;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the App Invite referral of the install: the Play Store's install-referrer broadcast (handed
 * on by GluInstallReferrerBroadcastReceiver) carries the referrer as a query string, and an
 * invitation names itself there with "invitation_id". AppInvites reads the fields.
 */
public class ReferrerReceiver extends BroadcastReceiver {
    private final Logger mLog = LoggerFactory.getLogger(ReferrerReceiver.class.getName());

    public static String invitationId;
    public static boolean hasReferral;
    public static boolean isOpenedFromPlayStore;

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        mLog.trace("onReceive({})", referrer);
        if (TextUtils.isEmpty(referrer)) {
            return;
        }
        String id = Uri.parse("?" + referrer).getQueryParameter("invitation_id");
        if (!TextUtils.isEmpty(id)) {
            invitationId = id;
            hasReferral = true;
            isOpenedFromPlayStore = "com.android.vending.INSTALL_REFERRER".equals(intent.getAction());
        }
    }
}
