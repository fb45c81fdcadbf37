/*
 * Test-only stand-in for the game's native side of the consent module.
 */
package com.king.host;

import com.king.adscmp.AdsOnetrust;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AdsOnetrust.class)
public class ShadowAdsOnetrust {

    @Implementation
    protected static void OnConsentUpdated(long address, String cid, int consent) {
        NativeCalls.record("OnConsentUpdated", address, cid, consent);
    }

    @Implementation
    protected static void onOneTrustDownloadCompleted(long address, int replycode, String msg) {
        NativeCalls.record("onOneTrustDownloadCompleted", address, replycode, msg);
    }

    @Implementation
    protected static void onConsentInitDone(long address) {
        NativeCalls.record("onConsentInitDone", address);
    }

    @Implementation
    protected static void onConsentDialogClosed(long address, int dialogType, int ok, String msg) {
        NativeCalls.record("onConsentDialogClosed", address, dialogType, ok, msg);
    }
}
