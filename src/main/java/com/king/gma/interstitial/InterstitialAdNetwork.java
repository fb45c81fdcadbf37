/*
 * load receives every per-ad input, so show takes none and acts on whatever load prepared.
 */
package com.king.gma.interstitial;

/**
 * An interstitial ad network: loads one ad, then shows it.
 */
public interface InterstitialAdNetwork
{
    void load(String unitId, String[] targeting, boolean tfua, String base64DeviceId);

    void show();
}
