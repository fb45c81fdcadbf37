/*
 * Lazily created singleton holding the last download status. getInstance is synchronized so that
 * first callers share one instance, and the volatile field shows a status written on one thread to
 * the others.
 */
package sdk.internal.core;

import com.lansano.otpublisherssdk.DownloadStatus;
import com.lansano.otpublisherssdk.Logger.OTLogger;

/**
 * The consent SDK's in-memory state: the last download's status.
 */
public class DataStore {

    private static DataStore instance;

    public volatile DownloadStatus downloadStatus;

    public static synchronized DataStore getInstance() {
        if (instance == null) {
            instance = new DataStore();
        }
        return instance;
    }

    public void logUpdate(String message, Object value) {
        // Logs the message and the value concatenated at debug level: "status: " with 4 gives
        // "status: 4".
        OTLogger.b("DataStore", message + value);
    }
}
