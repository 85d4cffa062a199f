/*
 * Checks AJavaTools.init on a Robolectric application. Init reads the advertising ID and its
 * limit-tracking flag, and moves run counts from the ajt preferences into glushared under renamed
 * keys. A second test sets the lifetime value and reads it back.
 */
package com.nordanix.plugins.ajavatools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AJavaToolsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void initReadsTheAdvertisingIdAndMovesOldRunCounts() {
        // This limitAdTracking value is what getAdvertisingIdOptOutFlag later returns as true.
        app.getSharedPreferences("advertising_id_stand_in", Context.MODE_PRIVATE).edit().putBoolean("limitAdTracking", true).commit();
        // After init, runcount becomes run-count and runcount-1 becomes run-count-1, keeping the
        // values 5 and 2, and the ajt file is left empty.
        app.getSharedPreferences("ajt", Context.MODE_PRIVATE).edit().putInt("runcount", 5).putInt("runcount-1", 2).commit();

        AJavaTools.init(app, false);

        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(app).getId(), AJavaTools.getAdvertisingId());
        assertTrue(AJavaTools.getAdvertisingIdOptOutFlag());
        SharedPreferences shared = app.getSharedPreferences("glushared", Context.MODE_PRIVATE);
        assertEquals(5, shared.getInt("run-count", 0));
        assertEquals(2, shared.getInt("run-count-1", 0));
        assertTrue(app.getSharedPreferences("ajt", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void lifetimeValueIsKept() {
        AJavaTools.init(app, false);
        AJavaTools.setLifetimeValue(1999);

        assertEquals(1999, AJavaTools.getLifetimeValue());
    }
}
