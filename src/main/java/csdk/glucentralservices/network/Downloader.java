/*
 * Fetches remote files through the system DownloadManager, copies each finished download to a
 * caller-chosen path, then reports the outcome to a listener. init registers a receiver for
 * completion broadcasts and must run before results can be delivered; destroy unregisters it.
 * download looks up the newest earlier request for the same URL and reuses its finished file,
 * attaches to it while it is pending or running, or enqueues a new request. mDownloadInfoMap,
 * keyed by download ID, is shared between download and the receiver, which removes each entry as
 * it handles that completion.
 */
package csdk.glucentralservices.network;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Downloader for remote file based on DownloadManager with callback. */
public class Downloader {
    /**
     * success is true only when the downloaded file was copied to destinationPath; the
     * DownloadInfo passed back carries the ID, source and destination of that download.
     */
    public interface DownloadListener {
        void onDownloadComplete(boolean success, DownloadInfo info);
    }

    private final Context mContext;
    private final DownloadManager mDownloadManager;

    // Map key: DownloadID, map value: [sourcePath, destPath, callback].
    private final Map<Long, DownloadInfo> mDownloadInfoMap;

    /**
     * Set by init; while it is null, destroy does nothing.
     */
    private BroadcastReceiver mReceiver;

    public Downloader(Context context) {
        mContext = context;
        mDownloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        mDownloadInfoMap = new ConcurrentHashMap<>();
    }

    public void init() {
        mReceiver = new DownloadReceiver();
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Completions broadcast before this registration never reach the receiver, so their map
        // entries stay and their listeners are not called.
        mContext.registerReceiver(mReceiver, filter);
    }

    public void destroy() {
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
        }
    }

    /**
     * Start downloading, if same file is currently pending or running, then will wait for its callback;
     * a caller that comes while another one already waits on it starts a separate download.
     * If a previous download of the URL has already finished, then it will copy the downloaded file to
     * destination file, then invoke the callback with the result.
     * Note: if an existing file is already downloaded, {@link #download(String, String, Downloader.DownloadListener)}
     * will overwrite the destination file.
     */
    public void download(String sourcePath, String destPath, DownloadListener listener) {
        Uri sourceUri = Uri.parse(sourcePath);
        // Matches on the exact URL string; -1 means no earlier request exists, which skips to a
        // new download.
        long downloadID = getDownloadID(sourceUri);
        DownloadInfo downloadInfo = new DownloadInfo(downloadID, sourcePath, destPath, listener);
        if (downloadID >= 0) {
            int status = downloadStatus(downloadID);
            // A finished earlier download is copied and then removed from DownloadManager whether
            // or not the copy worked; if the copy failed, control falls through and a fresh
            // download starts.
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                boolean success = copyToDestination(downloadInfo);
                deleteDownload(downloadID);
                if (success) {
                    onDownloadComplete(true, downloadInfo);
                    return;
                }
            } else if (status == DownloadManager.STATUS_PENDING || status
                    == DownloadManager.STATUS_RUNNING) {
                // If download already started, then wait for its callback; if another caller is
                // already waiting on it, start a separate download below.
                if (!mDownloadInfoMap.containsKey(downloadID)) {
                    // Only one waiter per download ID fits in the map, because the receiver hands
                    // each completion to the single entry it removes.
                    mDownloadInfoMap.put(downloadID, downloadInfo);
                    return;
                }
            }
        }
        // Start a new downloading from the source for failed or other cases.
        startDownload(downloadInfo);
    }

    private void startDownload(DownloadInfo downloadInfo) {
        Uri sourceUri = Uri.parse(downloadInfo.sourcePath);
        DownloadManager.Request request = new DownloadManager.Request(sourceUri).setVisibleInDownloadsUi(false);
        // The entry is rebuilt with the new ID because downloadInfo may carry -1 or an older ID;
        // the receiver looks the entry up by this ID.
        final long downloadID = mDownloadManager.enqueue(request);
        mDownloadInfoMap.put(downloadID, new DownloadInfo(downloadID, downloadInfo.sourcePath, downloadInfo.destinationPath, downloadInfo.listener));
    }

    /**
     * Gets the newest downloadID for the given Uri. If no download has ever been requested, returns
     * -1.
     */
    private long getDownloadID(Uri uri) {
        DownloadManager.Query query = new DownloadManager.Query();
        // The unfiltered query returns every row visible to the app, and the loop scans all of
        // them.
        final Cursor cursor = mDownloadManager.query(query);
        try {
            if (!cursor.moveToFirst()) {
                return -1;
            }
            String url = uri.toString();
            final int COL_IDX_URI = cursor.getColumnIndex(DownloadManager.COLUMN_URI);
            final int COL_IDX_ID = cursor.getColumnIndex(DownloadManager.COLUMN_ID);
            long ret = -1;
            do {
                if (TextUtils.equals(url, cursor.getString(COL_IDX_URI))) {
                    long id = cursor.getLong(COL_IDX_ID);
                    // Keeping the largest matching ID picks the newest request: matches with IDs 4
                    // and 9 yield 9.
                    ret = Math.max(id, ret);
                }
            } while (cursor.moveToNext());
            return ret;
        } finally {
            cursor.close();
        }
    }

    private int downloadStatus(long downloadID) {
        final DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadID);
        final Cursor cursor = mDownloadManager.query(query);
        try {
            if (!cursor.moveToFirst()) {
                // A download that no longer exists counts as failed, so download starts a new one
                // and the receiver reports false.
                return DownloadManager.STATUS_FAILED;
            }

            final int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            return cursor.getInt(columnIndex);
        } finally {
            cursor.close();
        }
    }

    private void deleteDownload(long downloadID) {
        mDownloadManager.remove(downloadID);
    }

    /**
     * Static so both download and the receiver can call it; with a null listener the result is
     * dropped.
     */
    private static void onDownloadComplete(boolean success, DownloadInfo downloadInfo) throws SecurityException {
        if (downloadInfo.listener != null) {
            downloadInfo.listener.onDownloadComplete(success, downloadInfo);
        }
    }

    // Receiver for the downloads
    public class DownloadReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                final long downloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // Broadcasts without an ID extra are ignored.
                if (downloadID < 0) {
                    return;
                }
                // Removing before handling means a repeated broadcast for the same ID finds
                // nothing, and completions of downloads not tracked here are ignored.
                DownloadInfo downloadInfo = mDownloadInfoMap.remove(downloadID);
                if (downloadInfo == null) {
                    return;
                }

                final boolean success;
                if (downloadStatus(downloadID) == DownloadManager.STATUS_SUCCESSFUL) {
                    success = copyToDestination(downloadInfo);
                    if (success) {
                        // The DownloadManager entry is deleted only after a successful copy; after
                        // a failed copy the finished file remains, so a later download call for
                        // the same URL can try copying it again.
                        deleteDownload(downloadID);
                    }
                } else {
                    success = false;
                }
                Downloader.onDownloadComplete(success, downloadInfo);
            }
        }
    }

    private boolean copyToDestination(DownloadInfo downloadInfo) {
        final DownloadManager.Query query =
                new DownloadManager.Query().setFilterById(downloadInfo.downloadID);
        final Cursor cursor = mDownloadManager.query(query);
        Uri cacheUri;
        try {
            if (!cursor.moveToFirst()) {
                return false;
            }
            final int COL_IDX_LOCAL_URI =
                    cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
            // COLUMN_LOCAL_URI is where DownloadManager stored the data; it is opened through the
            // ContentResolver below.
            cacheUri = Uri.parse(cursor.getString(COL_IDX_LOCAL_URI));
        } finally {
            cursor.close();
        }

        final ContentResolver cr = mContext.getContentResolver();
        InputStream in = null;
        OutputStream out = null;
        boolean success = false;
        try {
            in = cr.openInputStream(cacheUri);
            final File destinationFile = new File(downloadInfo.destinationPath);
            final File parentFile = destinationFile.getParentFile();
            // Creates missing parent directories; an existing destination file is truncated and
            // overwritten by the FileOutputStream.
            parentFile.mkdirs();

            out = new FileOutputStream(downloadInfo.destinationPath);
            final byte[] buffer = new byte[16384];
            int bytesRead;
            // read returns -1 at end of stream; data moves in chunks of up to 16384 bytes.
            while ((bytesRead = in.read(buffer)) >= 0) {
                out.write(buffer, 0, bytesRead);
            }
            // Reached only if every read and write succeeded; a failure mid-copy leaves success
            // false even though part of the file may already be written.
            success = true;
        } catch (IOException ex) {
            // Copy failed, report false.
        } catch (SecurityException ex) {
            // No permission to access the downloaded file, report false.
        } finally {
            // Each stream closes in its own try, so a failure closing the input still lets the
            // output close.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ignored) {
            }
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ignored) {
            }
        }

        return success;
    }
}
