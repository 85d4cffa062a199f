/*
 * Checks that GluInstallReferrerBroadcastReceiver reads the application's meta-data and passes the
 * incoming referrer intent on to each receiver class named under INSTALL_REFERRER_PREFIX. Keys
 * without that prefix are ignored, and a prefixed entry naming a class that does not exist must
 * not stop delivery to the others.
 */
package com.nordanix.plugins.aunityinstaller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GluInstallReferrerBroadcastReceiverTest {
    /**
     * Static because the receiver under test creates FirstReceiver and SecondReceiver itself from
     * their class names, so the test never holds those instances. Each one appends "name:referrer"
     * here. The list is never cleared, which is fine only while this class has a single test.
     */
    static final List<String> received = new ArrayList<>();

    public static class FirstReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add("first:" + intent.getStringExtra("referrer"));
        }
    }

    public static class SecondReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add("second:" + intent.getStringExtra("referrer"));
        }
    }

    @Test
    public void handsTheReferrerToEveryNamedReceiver() {
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString(GluInstallReferrerBroadcastReceiver.INSTALL_REFERRER_PREFIX + "first", FirstReceiver.class.getName());
        metaData.putString(GluInstallReferrerBroadcastReceiver.INSTALL_REFERRER_PREFIX + "second", SecondReceiver.class.getName());
        // A prefixed key whose class cannot be loaded; the test passes only if onReceive gets past
        // it without throwing and still reaches the other two.
        metaData.putString(GluInstallReferrerBroadcastReceiver.INSTALL_REFERRER_PREFIX + "gone", "com.example.NoSuchReceiver");
        // The key lacks the prefix, so it must be skipped; its value does not name a real class
        // either.
        metaData.putString("other.key", FirstReceiver.class.getName() + "X");
        // The meta-data is written into Robolectric's package info for this package, which is
        // where the receiver's lookup of application meta-data finds it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;

        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=invite");
        new GluInstallReferrerBroadcastReceiver().onReceive(app, referrer);

        // The order the receivers are called in is not part of the contract, so the list is sorted
        // first ("first:" sorts before "second:").
        received.sort(null);
        assertEquals(List.of("first:utm_source=invite", "second:utm_source=invite"), received);
    }
}
