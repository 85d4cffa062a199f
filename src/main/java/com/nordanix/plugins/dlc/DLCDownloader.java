/*
 * Static bridge for native code. init stores a native callback handle and creates the single
 * download manager; downloadFiles queues one task per file name; each finished task is reported
 * back to native code on the GL thread with its file name and a success flag. init must run before
 * the other methods, since they use downloadManager.
 */
package com.nordanix.plugins.dlc;

import org.cocos2dx.lib.Cocos2dxHelper;

public class DLCDownloader
{
    private static DLCDownloadManager downloadManager;

    public static native void nativeDownloadTaskFinished(long nativeCallback, String downloadedKey, boolean taskFinishedSuccessful);

    private static long s_nativeCallback;
    public static void init(long nativeCallback) {
        s_nativeCallback = nativeCallback;
        downloadManager = new DLCDownloadManager(Cocos2dxHelper.getActivity());
    }

    public static boolean downloadFiles(String url, String targetDir, String[] fileNames)
    {
        for(String filename : fileNames) {
            DLCDownloadInfo info = new DLCDownloadInfo(url, targetDir, filename);
            downloadManager.addTask(info);
        }
        // Always true; the results arrive later through nativeDownloadTaskFinished.
        return true;
    }

    public static boolean isDownloading() {
        return downloadManager.isDownloading();
    }

    public static void abortCurrentDownload()
    {
        downloadManager.stopAllTask();
    }

    public static void onDownloadTaskFinished(final String filename, final boolean wasSuccessful)
    {
        // Listener callbacks run on pool threads or on the thread that called stop, so the native
        // call is posted to the GL thread.
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run()
            {
                nativeDownloadTaskFinished(s_nativeCallback, filename, wasSuccessful);
            }
        });
    }

}
