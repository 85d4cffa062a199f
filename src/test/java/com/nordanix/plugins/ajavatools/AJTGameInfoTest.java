/*
 * Checks that AJTGameInfo reports the application's files, external files and OBB paths, its
 * package name and its version, all read from the Android context and a settings map. OBB_ENABLED
 * and OBB_MAIN_FILENAME in the map select a file under getObbDir, and a null map gives a null OBB
 * path.
 */
package com.nordanix.plugins.ajavatools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AJTGameInfoTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void givesTheGamesPathsAndVersion() {
        // Registers external storage so getExternalFilesDir(null) returns a directory rather than
        // null.
        ShadowEnvironment.addExternalDir("sdcard");
        Map<String, Object> settings = new HashMap<>();
        settings.put("OBB_ENABLED", true);
        settings.put("OBB_MAIN_FILENAME", "main.obb");

        AJTGameInfo info = new AJTGameInfo(app, settings);

        assertEquals(app.getFilesDir().getPath(), info.getFilesPath());
        assertEquals(app.getExternalFilesDir(null).getPath(), info.getExternalFilesPath());
        assertEquals(new File(app.getObbDir(), "main.obb").getAbsolutePath(), info.getObbPath(null));
        assertEquals(app.getPackageName(), info.getPackageName());
        assertEquals(1, info.getVersionCode());
        assertEquals("1.0", info.getVersionName());
        assertNull(new AJTGameInfo(app, null).getObbPath(null));
    }
}
