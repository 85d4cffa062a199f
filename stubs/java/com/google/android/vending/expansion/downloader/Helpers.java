// Stand-in for Google's APK expansion downloader library: file and text helpers; expansion files live in the app's OBB directory.
package com.google.android.vending.expansion.downloader;

import android.content.Context;

import java.io.File;
import java.util.Locale;

public class Helpers {
    private static final String[] STATE_NAMES = {
            "state_unknown", "state_idle", "state_fetching_url", "state_connecting", "state_downloading", "state_completed",
            "state_paused_network_unavailable", "state_paused_by_request", "state_paused_wifi_disabled_need_cellular_permission",
            "state_paused_need_cellular_permission", "state_paused_wifi_disabled", "state_paused_need_wifi", "state_paused_roaming",
            "state_paused_network_setup_failure", "state_paused_sdcard_unavailable", "state_failed_unlicensed",
            "state_failed_fetching_url", "state_failed_sdcard_full", "state_failed_cancelled", "state_failed" };

    /** The folder of the expansion files: the same OBB directory the game screen reads. */
    public static String getSaveFilePath(Context c) {
        return GluHelpers.getObbDir(c).getPath();
    }

    public static String generateSaveFileName(Context c, String fileName) {
        return getSaveFilePath(c) + File.separator + fileName;
    }

    /** Whether the file is there with the given size; a file of another size is deleted when asked. */
    public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
        File file = new File(generateSaveFileName(c, fileName));
        if (file.exists()) {
            if (file.length() == fileSize) {
                return true;
            }
            if (deleteFileOnMismatch) {
                file.delete();
            }
        }
        return false;
    }

    public static String getDownloadProgressString(long overallProgress, long overallTotal) {
        if (overallTotal == 0) {
            return "";
        }
        return String.format(Locale.US, "%.2f", (float) overallProgress / (1024.0f * 1024.0f)) + "MB /"
                + String.format(Locale.US, "%.2f", (float) overallTotal / (1024.0f * 1024.0f)) + "MB";
    }

    public static String getSpeedString(float bytesPerMillisecond) {
        return String.format(Locale.US, "%.2f", bytesPerMillisecond * 1000 / 1024);
    }

    public static String getTimeRemaining(long durationInMilliseconds) {
        long seconds = durationInMilliseconds / 1000;
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    /** The id of the string describing a download state, looked up by name in the app's resources. */
    public static int getDownloaderStringResourceIDFromState(int state, Context c) {
        String name = (state > 0 && state < STATE_NAMES.length) ? STATE_NAMES[state] : STATE_NAMES[0];
        return c.getResources().getIdentifier(name, "string", c.getPackageName());
    }
}
