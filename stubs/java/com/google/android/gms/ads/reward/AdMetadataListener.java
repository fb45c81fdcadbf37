/*
 * Stand-in for Google Mobile Ads' ad metadata listener.
 */
package com.google.android.gms.ads.reward;

public abstract class AdMetadataListener {

    public void onAdMetadataChanged() {
    }
}
