/*
 * Downloads one file over HTTP into a temp file in the app cache directory, then copies it to the
 * requested output path. start submits a DownloadThread to the shared pool, and the thread makes
 * up to maxretrytimes attempts. When the size is known, a later attempt resumes from downFileSize
 * with a Range request. stop flags the thread and reports onStop from the caller's thread.
 * fileSize, downFileSize and downloadtimes live on the task, so all attempts share them. Each
 * attempt ends in cleanUp, which deletes the temp file once no attempt remains.
 */
package com.nordanix.plugins.dlc;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ThreadPoolExecutor;

public class DLCDownloadTask {
    private DLCDownloadInfo downloadInfo;
    private DLCDownloadListener listener;
    private long fileSize = 0;
    private long downFileSize = 0;
    private String tempFolder;
    private DownloadThread downloadThread;
    private ThreadPoolExecutor pool;
    /**
     * Volatile because stop sets it from another thread to end the retry loop.
     */
    private volatile int downloadtimes = 0;
    /**
     * A failed or short attempt is tried again, resuming the temp file, until this many attempts.
     */
    private int maxretrytimes = 3;

    public DLCDownloadTask(Context context, DLCDownloadInfo downloadInfo, ThreadPoolExecutor pool) {
        this.downloadInfo = downloadInfo;
        this.pool = pool;
        prepareCacheFolder(context);
    }

    private void prepareCacheFolder(Context context) {
        // Temp files go straight into this folder and are named by fileName alone.
        tempFolder = context.getCacheDir().getAbsolutePath();
        File tmpFle = null;
        try {
            tmpFle = new File(tempFolder);
            if (!tmpFle.exists()) {
                tmpFle.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void start() {
        // At most one thread per task; once downloadThread is cleared, start can run again with a
        // fresh attempt count.
        if (downloadThread == null) {
            downloadtimes = 0;
            if (listener != null) {
                listener.onStart(downloadInfo);
            }
            downloadThread = new DownloadThread();
            pool.execute(downloadThread);
        }
    }

    public void stop() {
        if (downloadThread != null) {
            downloadThread.stopDownload();
            // Removal only takes effect if the thread is still queued; a running thread instead
            // sees isDownloading false and leaves its read loop.
            pool.remove(downloadThread);
            downloadThread = null;
        }
    }

    public DLCDownloadInfo getDownloadInfo() {
        return downloadInfo;
    }

    public void setDownloadListner(DLCDownloadListener listener) {
        this.listener = listener;
    }

    private boolean copyFile(String oldPath, String newPath) {
        InputStream inStream = null;
        FileOutputStream fs = null;
        try {
            // The output folder is created first; if newPath has no '/', lastIndexOf gives -1,
            // substring throws, and the copy reports false.
            String folder = newPath.substring(0, newPath.lastIndexOf("/"));
            File dir = new File(folder);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            int byteRead = 0;
            inStream = new FileInputStream(oldPath);
            fs = new FileOutputStream(newPath);
            byte[] buffer = new byte[1024];
            while ((byteRead = inStream.read(buffer)) != -1) {
                fs.write(buffer, 0, byteRead);
            }
            inStream.close();
            fs.flush();
            fs.close();
            return true;
        } catch (Exception e) {
            // Any failure is reported as false; open streams are closed on that path.
            try {
                if (inStream != null) {
                    inStream.close();
                }
            } catch (Exception ex) {}
            try {
                if (fs != null) {
                    fs.close();
                }
            } catch (Exception ex) {}
            return false;
        }
    }

    class DownloadThread extends Thread {
        private HttpURLConnection urlConn;
        private InputStream inputStream;
        private RandomAccessFile localFile;
        private String tempFilePath;
        private URL url;
        private volatile boolean isDownloading = true;

        public DownloadThread() {
            tempFilePath = tempFolder + "/" + downloadInfo.fileName;
        }

        public void stopDownload(){
            isDownloading = false;
            // Setting the count to the limit ends the retry loop after the current attempt and
            // makes cleanUp delete the temp file.
            downloadtimes = maxretrytimes;
            if(listener != null){
                listener.onStop(downloadInfo);
            }
        }

        private void openConnention() throws Exception {
            // getContentLength returns -1 when the length is unknown.
            int contentLength = urlConn.getContentLength();
            // With unknown length the local file is opened empty, and fileSize stays 0.
            localFile = new RandomAccessFile(tempFilePath, "rwd");
            downFileSize = 0;
            if (contentLength > 0) {
                // The file is preallocated, so its length says nothing about progress;
                // downFileSize alone records how many bytes were written.
                localFile.setLength(contentLength);
                // fileSize is the expected total; success requires downFileSize to equal it
                // exactly when it is known.
                fileSize = contentLength;
            } else {
                localFile.setLength(0);
            }
        }

        private void cleanUp(){
            try {
                if (urlConn != null) {
                    urlConn.disconnect();
                }
            } catch (Exception ex) {}
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception ex) {}
            try {
                if (localFile != null) {
                    localFile.close();
                }
            } catch (Exception ex) {}

            try {
                // The temp file is kept for the next attempt to resume, and deleted once the task ends.
                if (downloadtimes >= maxretrytimes) {
                    File f = new File(tempFilePath);
                    f.delete();
                }
            } catch (Exception ex) {}
        }

        public void run() {
            while (downloadtimes < maxretrytimes) {
                try {
                    url = new URL(downloadInfo.url);
                    //new connection
                    urlConn = (HttpURLConnection) url.openConnection();
                    //time-out
                    urlConn.setConnectTimeout(5000);
                    //read-time-out
                    urlConn.setReadTimeout(10 * 1000);

                    // A first attempt or an unknown size starts from scratch; a known size lets
                    // this attempt resume.
                    if (fileSize <  1) {
                        openConnention();
                    } else {
                        File file = new File(tempFilePath);
                        if (file.exists()) {
                            localFile = new RandomAccessFile(tempFilePath, "rwd");
                            // The Range header must be set before getInputStream connects. For
                            // example, with fileSize 1000 and 400 bytes written, the attempt seeks
                            // to 400 and asks for "bytes=400-".
                            localFile.seek(downFileSize);
                            //range
                            urlConn.setRequestProperty("Range", "bytes=" + downFileSize + "-");
                        } else {
                            // The temp file is gone, so progress is dropped and the size is read
                            // again from this response.
                            fileSize = 0;
                            downFileSize = 0;
                            openConnention();
                        }
                    }

                    inputStream = urlConn.getInputStream();
                    // A server that ignores Range answers 200 with the whole body, so writing
                    // restarts at offset 0 instead of appending after the old bytes.
                    if (downFileSize > 0 && urlConn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                        localFile.seek(0);
                        downFileSize = 0;
                    }
                    byte[] buffer = new byte[4096];
                    int length;
                    // The flag is checked after each read, so a stop ends the loop at the next
                    // read and that chunk is not written.
                    while ((length = inputStream.read(buffer)) != -1 && isDownloading) {
                        localFile.write(buffer, 0, length);
                        downFileSize += length;
                    }
                    // A known size must match exactly, e.g. 1000 of 1000 bytes; with an unknown
                    // size, any read that reached end of stream without a stop counts as complete.
                    if (downFileSize == fileSize || (fileSize < 1 && isDownloading)) {
                        boolean copyResult = copyFile(tempFilePath, downloadInfo.filePath);
                        if (copyResult) {
                            if(listener != null && isDownloading){
                                listener.onSuccess(downloadInfo);
                            }
                        } else {
                            if(listener != null && isDownloading){
                                listener.onError(downloadInfo);
                            }
                        }
                        // Clearing the reference lets start run this task again.
                        downloadThread = null;
                    } else {
                        // A short or stopped read fails this attempt.
                        throw new IOException("read " + downFileSize + " of " + fileSize + " bytes");
                    }
                    // Ends the loop whether the copy worked or not, so cleanUp deletes the temp
                    // file.
                    downloadtimes = maxretrytimes;
                } catch (Exception e) {
                    downloadtimes++;
                    // After a stop, errors are not reported again, since onStop already ended the
                    // task; before the last attempt the next one resumes.
                    if (isDownloading && downloadtimes >= maxretrytimes) {
                        // Progress is dropped before the final error is reported, and cleanUp then
                        // deletes the temp file.
                        downFileSize = 0;
                        downloadThread = null;
                        if (listener != null) {
                            listener.onError(downloadInfo);
                        }
                    }
                    e.printStackTrace();
                } finally {
                   // Runs after every attempt and closes that attempt's connection and file before
                   // the next attempt opens new ones.
                   cleanUp();
                }
            } //end of while
        } //==>run
    };
}
