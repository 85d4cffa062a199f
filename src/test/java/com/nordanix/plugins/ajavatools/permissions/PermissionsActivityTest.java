/*
 * Tests PermissionsActivity, which takes an id from its intent's id extra and looks up the starter
 * and callback registered under it. It runs the starter with itself, passes the permission result
 * or the starter's exception to the callback, and finishes. The callback here records each call as
 * a string in results. A registration is used once: a second activity with the same id finishes
 * without reaching the callback again.
 */
package com.nordanix.plugins.ajavatools.permissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionsActivityTest {
    private final List<String> results = new ArrayList<>();

    private final PermissionsActivity.Callback callback = new PermissionsActivity.Callback() {
        @Override
        public void onError(Throwable tr) {
            results.add("error " + tr.getMessage());
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grants) {
            // Records only the first permission and grant, which is enough for the
            // single-permission requests made here.
            results.add(requestCode + " " + permissions[0] + " " + grants[0]);
        }
    };

    @Test
    public void requestsThePermissionAndHandsOnTheResult() {
        // The starter asks for CAMERA under request code 5, the same code later passed to
        // onRequestPermissionsResult.
        PermissionsActivity.register("camera", activity -> ActivityCompat.requestPermissions(activity,
                new String[] { Manifest.permission.CAMERA }, 5), callback);

        PermissionsActivity screen = Robolectric.buildActivity(PermissionsActivity.class,
                new Intent().putExtra("id", "camera")).setup().get();
        assertArrayEquals(new String[] { Manifest.permission.CAMERA }, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        // Called directly with a granted result. The callback sees code 5, the permission name and
        // PERMISSION_GRANTED, which is 0, and the screen then finishes.
        screen.onRequestPermissionsResult(5, new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_GRANTED });

        assertEquals(List.of("5 android.permission.CAMERA 0"), results);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void failingStarterReportsTheErrorAndARequestIsUsedOnce() {
        // The starter's exception goes to onError with its message, and the activity finishes.
        PermissionsActivity.register("broken", activity -> {
            throw new IllegalStateException("no camera");
        }, callback);

        Activity broken = Robolectric.buildActivity(PermissionsActivity.class, new Intent().putExtra("id", "broken")).setup().get();
        // The same id again: results keeps a single entry, so the registration was dropped after
        // first use, yet this activity still finishes.
        Activity again = Robolectric.buildActivity(PermissionsActivity.class, new Intent().putExtra("id", "broken")).setup().get();

        assertEquals(List.of("error no camera"), results);
        assertTrue(broken.isFinishing());
        assertTrue(again.isFinishing());
    }
}
