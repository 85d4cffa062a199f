package com.config;

import android.content.Context;

import java.io.File;
import java.util.Map;

/**
 * Where the game's files are. The settings name the expansion (OBB) file with the same keys as the
 * launcher's properties: "OBB_ENABLED" and "OBB_MAIN_FILENAME".
 */
public class StoragePaths {

    /** The OBB file name when the settings enable it, else null. */
    public static String parseSettings(Map<String, Object> settings) {
        if (settings == null || !Boolean.parseBoolean(String.valueOf(settings.get("OBB_ENABLED")))) {
            return null;
        }
        Object fileName = settings.get("OBB_MAIN_FILENAME");
        return fileName != null ? fileName.toString() : null;
    }

    public static File getApkFile(Context context) {
        String sourceDir = context.getApplicationInfo().sourceDir;
        return sourceDir != null ? new File(sourceDir) : null;
    }

    public static File getExternalFilesDir(Context context) {
        return context.getExternalFilesDir(null);
    }

    public static File getFilesDir(Context context) {
        return context.getFilesDir();
    }

    /** The OBB file in the app's OBB directory, or null when the settings name none. */
    public static File getObbFile(Context context, String settings) {
        return settings != null ? new File(context.getObbDir(), settings) : null;
    }
}
