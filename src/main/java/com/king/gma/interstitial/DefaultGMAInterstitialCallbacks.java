/*
 * Turns each InterstitialCallbacks event into a call to the matching static native method, passing
 * the provider address through unchanged so the native side can find its object. Most methods
 * forward one to one, but the error and close paths rewrite their arguments as noted below.
 */
package com.king.gma.interstitial;

import com.king.adprovider.AdProviderNameValuePairs;

public class DefaultGMAInterstitialCallbacks implements InterstitialCallbacks
{
    @Override
    public void notifyAdLoaded(long adProviderAddress)
    {
        onAdLoaded(adProviderAddress);
    }

    @Override
    public void notifyError(long adProviderAddress, int errorCode, String error, boolean readyToRetry)
    {
        // The errorCode argument is not used: every error reaches native code as 8889, with the
        // message and retry flag kept as given.
        onError(adProviderAddress, 8889, error, readyToRetry);
    }

    @Override
    public void notifyClosed(long adProviderAddress, String reason)
    {
        // A close first reports play completion, then closes with the fixed reason
        // AdSessionCompleted; the reason argument is not passed on.
        onPlayCompleted(adProviderAddress);
        onClosed(adProviderAddress, "AdSessionCompleted");
    }

    @Override
    public void notifyEndCardInfoClicked(long adProviderAddress)
    {
        onEndCardInfoClicked(adProviderAddress);
    }

    @Override
    public void notifyAdMetaReceived(long adProviderAddress, AdProviderNameValuePairs adProviderNameValuePairs)
    {
        onAdMetaReceived(adProviderAddress, adProviderNameValuePairs);
    }

    @Override
    public void notifyPlayCompleted(long adProviderAddress)
    {
        onPlayCompleted(adProviderAddress);
    }

    /**
     * Implemented in native code; providerObject is the address handed to the notify methods,
     * which is 0 after GMAInterstitialImpl.resetPointer.
     */
    public static native void onAdLoaded(long providerObject);
    public static native void onPlayCompleted(long providerObject);
    public static native void onError(long providerObject, int errorCode, String errorMessage, boolean isReadyToRetry);
    public static native void onClosed(long providerObject, String reason);
    public static native void onEndCardInfoClicked(long providerObject);
    public static native void onAdMetaReceived(long providerObject, AdProviderNameValuePairs adProviderNameValuePairs);
}
