/*
 * Stand-in for Google Mobile Ads' interstitial ad, a plain ad network on this device: loadAd
 * fails without an ad unit id, else the ad is loaded at once and its metadata (the request's
 * AdMob extras) announced; show opens and then closes a loaded ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.reward.AdMetadataListener;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class InterstitialAd {

    private String adUnitId;
    private AdListener adListener = new AdListener() {
    };
    private AdMetadataListener adMetadataListener;
    private Bundle adMetadata = new Bundle();
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setAdMetadataListener(AdMetadataListener adMetadataListener) {
        this.adMetadataListener = adMetadataListener;
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
    }

    /**
     * Listeners run synchronously inside loadAd here; Google Mobile Ads loads over the network and
     * calls them later.
     */
    public void loadAd(AdRequest request) {
        if (adUnitId == null || adUnitId.isEmpty()) {
            adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            return;
        }
        Bundle extras = request.getNetworkExtrasBundle(AdMobAdapter.class);
        adMetadata = extras == null ? new Bundle() : new Bundle(extras);
        loaded = true;
        adListener.onAdLoaded();
        if (adMetadataListener != null) {
            adMetadataListener.onAdMetadataChanged();
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        adListener.onAdOpened();
        adListener.onAdClosed();
    }

    public Bundle getAdMetadata() {
        return adMetadata;
    }
}
