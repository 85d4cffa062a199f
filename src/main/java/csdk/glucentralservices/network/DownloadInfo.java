package csdk.glucentralservices.network;

/**
 * Immutable record tying a DownloadManager ID to its source URL, target file and callback.
 */
public class DownloadInfo {
    // Download ID in DownloadManager object.
    public final long downloadID;

    public final String sourcePath;

    public final String destinationPath;

    // Download listener which invoked after downloading the file to disk file.
    public final Downloader.DownloadListener listener;

    public DownloadInfo(long downloadID, String sourcePath, String destinationPath, Downloader.DownloadListener listener) {
        this.downloadID = downloadID;
        this.sourcePath = sourcePath;
        this.destinationPath = destinationPath;
        this.listener = listener;
    }
}
