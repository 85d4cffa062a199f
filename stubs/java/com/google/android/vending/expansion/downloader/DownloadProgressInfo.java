// Stand-in for Google's APK expansion downloader library: the progress of a download.
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;
    public long mTimeRemaining; // time remaining
    public float mCurrentSpeed; // speed in KB/S
}
