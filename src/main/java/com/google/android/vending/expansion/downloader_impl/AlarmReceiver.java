/*
 * On a broadcast, asks the downloader marshaller to start GDownloaderService if a download is
 * still required. If the package lookup fails, only the stack trace is printed.
 */
package com.google.android.vending.expansion.downloader_impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * Alarm receiver codepath for the APK expansion download system.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // starts the service if needed
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, GDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            // The broadcast is otherwise dropped and no retry is scheduled here.
            e.printStackTrace();
        }
    }
}
