/*
 * Each event carries the provider address, so one receiver can serve several providers. Errors add
 * a numeric code and whether a retry may follow, and closes add a reason.
 */
package com.king.gma.interstitial;

import com.king.adprovider.AdProviderNameValuePairs;

/**
 * Receives an interstitial provider's events, each tagged with the provider address.
 */
public interface InterstitialCallbacks
{
    void notifyAdLoaded(long adProviderAddress);

    void notifyError(long adProviderAddress, int errorCode, String error, boolean readyToRetry);

    void notifyClosed(long adProviderAddress, String reason);

    void notifyEndCardInfoClicked(long adProviderAddress);

    void notifyAdMetaReceived(long adProviderAddress, AdProviderNameValuePairs adProviderNameValuePairs);

    void notifyPlayCompleted(long adProviderAddress);
}
