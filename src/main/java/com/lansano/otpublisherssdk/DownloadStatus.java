/*
 * Immutable pairing of a completion outcome with a state number. toString prints the state, then
 * the message: state 4 with "ok" gives "4 ok".
 */
package com.lansano.otpublisherssdk;

/**
 * A download's outcome with its state: 3 interrupted, 4 successful.
 */
public class DownloadStatus {

    public final DownloadCompleteStatus downloadCompleteStatus;
    public final int status;

    public DownloadStatus(DownloadCompleteStatus downloadCompleteStatus, int status) {
        this.downloadCompleteStatus = downloadCompleteStatus;
        this.status = status;
    }

    @Override
    public String toString() {
        return status + " " + downloadCompleteStatus.getMessage();
    }
}
