/*
 * Holds a process-wide set of download-complete listeners behind a lazily created singleton and
 * calls them when a download result arrives. Listeners go into a HashSet, so duplicates are
 * ignored and null is refused. After each callback the singleton's set is emptied, so a listener
 * hears at most one result per registration.
 */
package com.lansano.otpublisherssdk;

import com.lansano.otpublisherssdk.Logger.OTLogger;

import java.util.HashSet;

public class OneTrustDataDownloadListenerSetter {

    public String LOG_TAG = "OTPfListenerSetter";
    /**
     * Membership uses the listeners' equals and hashCode, so a listener added twice is stored and
     * called once.
     */
    public HashSet<OTPublishersSDK.OneTrustDataDownloadListener> oneTrustDataDownloadListenerHashSet;
    public static OneTrustDataDownloadListenerSetter instance;

    public OneTrustDataDownloadListenerSetter() {
        oneTrustDataDownloadListenerHashSet = new HashSet<>();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized OneTrustDataDownloadListenerSetter getInstance() {
        if (instance == null) {
            instance = new OneTrustDataDownloadListenerSetter();
        }

        return instance;
    }

    /**
     * Returns false for null or for a listener already in the set, and true when it is newly
     * added.
     */
    public boolean setOtPrefetchListener(OTPublishersSDK.OneTrustDataDownloadListener oneTrustDataDownloadListener) {
        boolean isListenerSet;

        if (oneTrustDataDownloadListener == null) {
            isListenerSet = false;
            OTLogger.b(LOG_TAG, "PrefetchListener set with null called.");
        } else {
            OTLogger.b(LOG_TAG, "Add PrefetchListener, value = " + oneTrustDataDownloadListener);
            isListenerSet = oneTrustDataDownloadListenerHashSet.add(oneTrustDataDownloadListener);
        }

        return isListenerSet;
    }

    /**
     * Returns false for null or for a listener not in the set.
     */
    public boolean removeOtPrefetchListener(OTPublishersSDK.OneTrustDataDownloadListener oneTrustDataDownloadListener) {
        boolean isListenerRemoved;

        if (oneTrustDataDownloadListener == null) {
            isListenerRemoved = false;
            OTLogger.b(LOG_TAG, "PrefetchListener remove with null called.");
        } else {
            isListenerRemoved = oneTrustDataDownloadListenerHashSet.remove(oneTrustDataDownloadListener);
            OTLogger.b(LOG_TAG, "Remove PrefetchListener, value = " + oneTrustDataDownloadListener
                    + " removed? = " + isListenerRemoved);
        }

        return isListenerRemoved;
    }

    public void clearOtPrefetchListener() {
        OTLogger.b(LOG_TAG, "clearOtPrefetchListener.");
        oneTrustDataDownloadListenerHashSet.clear();
    }

    public void sendCallback(DownloadCompleteStatus downloadCompleteStatus) {
        int size = oneTrustDataDownloadListenerHashSet.size();

        if (size > 0) {
            OTLogger.c(LOG_TAG, "Sending oneTrustDataDownload callback. oneTrustDataDownloadListener size = " + size);
            for(OTPublishersSDK.OneTrustDataDownloadListener listener : oneTrustDataDownloadListenerHashSet) {
                listener.onDownloadComplete(downloadCompleteStatus);
            }

            // Clears the singleton's set after notifying, so listeners must register again for the
            // next download; the worker calls this method on the singleton, so that set is the one
            // just iterated.
            getInstance().clearOtPrefetchListener();
        } else {
            OTLogger.b(LOG_TAG, "Empty callback set. No oneTrustDataDownload callback.");
        }
    }
}
