/*
 * Joins a base URL and a base directory with one file name at construction time, giving that
 * file's download URL and its local output path.
 */
package com.nordanix.plugins.dlc;

public class DLCDownloadInfo {
    public String fileName;
    public String url;
    public String filePath;
    public DLCDownloadInfo(String baseUrl, String basePath, String file){
        // Assigned first, because both helpers append fileName.
        this.fileName=file;
        this.url = getRequestedFileDownloadURL(baseUrl);
        this.filePath = getRequestedFileOutputPath(basePath);
    }

    //construct download url
    private String getRequestedFileDownloadURL(String basedUrl) {
        if (basedUrl.isEmpty() || !basedUrl.endsWith("/")) {
            basedUrl = basedUrl + '/';
        }
        return basedUrl + fileName;
    }

    private String getRequestedFileOutputPath(String basePath) {
        if (basePath.isEmpty() || !basePath.endsWith("/")) {
            basePath = basePath + '/';
        }
        return basePath + fileName;
    }
}
