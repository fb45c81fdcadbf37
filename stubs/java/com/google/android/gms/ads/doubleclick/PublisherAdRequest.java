/*
 * Stand-in for Google Mobile Ads' publisher (Ad Manager) request: an ad request with custom
 * targeting.
 */
package com.google.android.gms.ads.doubleclick;

import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;

import java.util.ArrayList;
import java.util.List;

public class PublisherAdRequest {

    private final AdRequest adRequest;
    private final Bundle customTargeting;

    PublisherAdRequest(AdRequest adRequest, Bundle customTargeting) {
        this.adRequest = adRequest;
        this.customTargeting = customTargeting;
    }

    /** Each key with a String or a list of Strings. */
    public Bundle getCustomTargeting() {
        return customTargeting;
    }

    AdRequest adRequest() {
        return adRequest;
    }

    public static class Builder {
        private final AdRequest.Builder adRequest = new AdRequest.Builder();
        private final Bundle customTargeting = new Bundle();

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            adRequest.addNetworkExtrasBundle(adapterClass, extras);
            return this;
        }

        public Builder addCustomTargeting(String key, String value) {
            customTargeting.putString(key, value);
            return this;
        }

        public Builder addCustomTargeting(String key, List<String> values) {
            customTargeting.putStringArrayList(key, new ArrayList<>(values));
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(adRequest.build(), new Bundle(customTargeting));
        }
    }
}
