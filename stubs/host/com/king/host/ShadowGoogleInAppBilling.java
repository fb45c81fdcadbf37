/*
 * Test-only stand-in for the game's native side of the billing module.
 */
package com.king.host;

import android.content.Intent;
import android.os.Bundle;

import com.king.googleiab.GoogleInAppBilling;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleInAppBilling.class)
public class ShadowGoogleInAppBilling {

    @Implementation
    protected static void onGetSkuDetails(Exception exception, Bundle result, long callbackPtr) {
        NativeCalls.record("onGetSkuDetails", exception, result, callbackPtr);
    }

    @Implementation
    protected static void onConsumePurchase(Exception exception, int returnCode, long callbackPtr) {
        NativeCalls.record("onConsumePurchase", exception, returnCode, callbackPtr);
    }

    @Implementation
    protected static void onGetPurchases(Exception exception, Bundle result, long callbackPtr) {
        NativeCalls.record("onGetPurchases", exception, result, callbackPtr);
    }

    @Implementation
    protected static void onPurchaseResult(Exception exception, int resultCode, Intent data) {
        NativeCalls.record("onPurchaseResult", exception, resultCode, data);
    }
}
