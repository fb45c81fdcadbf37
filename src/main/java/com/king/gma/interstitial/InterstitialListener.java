/*
 * Address-free events of a single ad network; retryable says whether loading again may help.
 */
package com.king.gma.interstitial;

import com.king.adprovider.AdProviderNameValuePairs;

/**
 * Receives the events of an interstitial ad network.
 */
public interface InterstitialListener
{
    void onAdLoaded();

    void onError(String error, boolean retryable);

    void onClosed();

    void onEndCardInfoClicked();

    void onAdMetaReceived(AdProviderNameValuePairs adProviderNameValuePairs);
}
