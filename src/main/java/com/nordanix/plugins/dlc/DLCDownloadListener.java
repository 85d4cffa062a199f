/*
 * Callbacks that a download task raises when one file's download begins, is stopped, completes or
 * fails.
 */
package com.nordanix.plugins.dlc;

public interface DLCDownloadListener {
    void onStart(DLCDownloadInfo info);
    void onStop(DLCDownloadInfo info);
    void onSuccess(DLCDownloadInfo info);
    void onError(DLCDownloadInfo info);
}
