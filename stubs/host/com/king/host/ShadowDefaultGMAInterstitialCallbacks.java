/*
 * Test-only stand-in for the game's native side of the interstitial ads module.
 */
package com.king.host;

import com.king.adprovider.AdProviderNameValuePairs;
import com.king.gma.interstitial.DefaultGMAInterstitialCallbacks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DefaultGMAInterstitialCallbacks.class)
public class ShadowDefaultGMAInterstitialCallbacks {

    @Implementation
    protected static void onAdLoaded(long providerObject) {
        NativeCalls.record("onAdLoaded", providerObject);
    }

    @Implementation
    protected static void onPlayCompleted(long providerObject) {
        NativeCalls.record("onPlayCompleted", providerObject);
    }

    @Implementation
    protected static void onError(long providerObject, int errorCode, String errorMessage, boolean isReadyToRetry) {
        NativeCalls.record("onError", providerObject, errorCode, errorMessage, isReadyToRetry);
    }

    @Implementation
    protected static void onClosed(long providerObject, String reason) {
        NativeCalls.record("onClosed", providerObject, reason);
    }

    @Implementation
    protected static void onEndCardInfoClicked(long providerObject) {
        NativeCalls.record("onEndCardInfoClicked", providerObject);
    }

    @Implementation
    protected static void onAdMetaReceived(long providerObject, AdProviderNameValuePairs adProviderNameValuePairs) {
        NativeCalls.record("onAdMetaReceived", providerObject, adProviderNameValuePairs);
    }
}
