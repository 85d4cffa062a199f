/*
 * Runs one download task per file on a shared pool and tracks the tasks that have not yet
 * finished. addTask gives each task a listener so that stop, success or error removes it from
 * taskList and reports the file name and outcome through DLCDownloader.
 */
package com.nordanix.plugins.dlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DLCDownloadManager {
    private Context context;
    private ThreadPoolExecutor pool;
    private final int MAX_DOWNLOADING_TASK = 3;
    private ArrayList<DLCDownloadTask> taskList;

    public DLCDownloadManager(Context context) {
        taskList = new ArrayList<>();
        this.context = context;
        // Core and maximum size are equal, so at most three downloads run at once and extra tasks
        // wait in the unbounded queue; the 30-second keep-alive does not affect core threads by
        // default.
        this.pool = new ThreadPoolExecutor(MAX_DOWNLOADING_TASK, MAX_DOWNLOADING_TASK, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
    }

    public void addTask(DLCDownloadInfo info) {
        DLCDownloadTask task = new DLCDownloadTask(this.context, info, this.pool);
        task.setDownloadListner(new DLCDownloadListener() {
            @Override
            public void onStart(DLCDownloadInfo info) {
            }

            @Override
            public void onStop(DLCDownloadInfo info) {
                removeTask(task);
                // A stop and an error are both reported to native code as a failure for that file.
                DLCDownloader.onDownloadTaskFinished(info.fileName, false);
            }

            @Override
            public void onSuccess(DLCDownloadInfo info) {
                removeTask(task);
                DLCDownloader.onDownloadTaskFinished(info.fileName, true);
            }

            @Override
            public void onError(DLCDownloadInfo info) {
                removeTask(task);
                DLCDownloader.onDownloadTaskFinished(info.fileName, false);
            }
        });
        // Listed and listened to before it starts, so even a very fast finish removes it.
        synchronized (this) {
            taskList.add(task);
        }
        task.start();
    }

    public synchronized void stopAllTask() {
        // Walks backwards because each stop calls onStop on this same thread, and that removes the
        // task from taskList; the lock is reentrant, so removeTask can run inside it.
        for (int i = taskList.size()-1; i >=0; i--) {
            DLCDownloadTask task = taskList.get(i);
            task.stop();
        }
    }

    synchronized private void removeTask(String fileName) {
        int size = taskList.size();
        for (int i = 0; i < size; i++) {
            DLCDownloadTask task = taskList.get(i);
            if(task.getDownloadInfo().fileName.equals(fileName)) {
                taskList.remove(task);
                break;
            }
        }
    }

    synchronized private void removeTask(DLCDownloadTask download) {
        if(taskList.contains(download)) {
            taskList.remove(download);
        }
    }

    /**
     * Reads the list without the lock; true while any added task has not yet reported stop,
     * success or error.
     */
    public boolean isDownloading() {
        return taskList.size() > 0;
    }
}
