/*
 * Immutable outcome passed to OneTrustDataDownloadListener. The tests see code 1 with messages
 * such as "Download Status: Download Successful." and code -1 with "Cache doesn't Exist".
 */
package com.lansano.otpublisherssdk;

/**
 * The outcome of a data download: 1 when the data can be used, -1 when not, with a message.
 */
public class DownloadCompleteStatus {

    private final int downloadCompleteStatus;
    private final String message;

    public DownloadCompleteStatus(int downloadCompleteStatus, String message) {
        this.downloadCompleteStatus = downloadCompleteStatus;
        this.message = message;
    }

    public int getDownloadCompleteStatus() {
        return downloadCompleteStatus;
    }

    public String getMessage() {
        return message;
    }
}
