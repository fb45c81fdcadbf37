/*
 * Stand-in for Google Mobile Ads' reward item; no member is used.
 */
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
