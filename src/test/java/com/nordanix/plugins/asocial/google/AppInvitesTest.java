/*
 * Follows an app invite from the install referrer to the success callback. The referrer broadcast
 * carries an invitation_id. Once UnityAppInvites is initialised and registered, that id is
 * reported as installed and converted through AppInvite.AppInviteApi and forwarded as
 * onInviteReceived. Showing an invite starts an activity for result. The result comes back as a
 * local ON_ACTIVITY_RESULT broadcast with the request code, result code and data intent, and the
 * invitation ids are joined by commas in onInviteSuccess.
 */
package com.nordanix.plugins.asocial.google;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.appinvite.AppInvite;
import com.nordanix.plugins.asocial.unity.UnityAppInvites;
import com.nordanix.plugins.aunityinstaller.GluInstallReferrerBroadcastReceiver;
import com.nordanix.plugins.asocial.unity.UnityAppInvitesCallbacks;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AppInvitesTest {
    @Test
    public void showsInviteAndConvertsTheReferralOfTheInstall() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.messages.clear();
        // the install referrer reaches ReferrerReceiver through the app's fan-out receiver (manifest meta-data)
        new GluInstallReferrerBroadcastReceiver().onReceive(activity, new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=invite&invitation_id=inv-42"));
        UnityAppInvites invites = new UnityAppInvites(() -> activity,
                new AppInvites(() -> activity, new UnityAppInvitesCallbacks("Invites")));
        // The referrer arrived before init, yet it is still reported once init and
        // registerReceiver have run and the looper is idled.
        invites.init();
        invites.registerReceiver();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("inv-42"), AppInvite.AppInviteApi.installed);
        assertEquals(Arrays.asList("inv-42"), AppInvite.AppInviteApi.converted);

        invites.show("Invite friends", "Cook with me");
        ShadowActivity.IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("Cook with me", shown.intent.getStringExtra("message"));
        // Feeds the result back as the broadcast the invite side listens for, reusing the request
        // code the invite was started with.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.nordanix.plugins.aunityinstaller.ON_ACTIVITY_RESULT")
                .putExtra("requestCode", shown.requestCode).putExtra("resultCode", Activity.RESULT_OK)
                .putExtra("data", new Intent().putExtra("invitation_ids", new String[] {"a", "b"})));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Invites.onInviteReceived(inv-42)", "Invites.onInviteSuccess(a,b)"), UnityPlayer.messages);
    }
}
