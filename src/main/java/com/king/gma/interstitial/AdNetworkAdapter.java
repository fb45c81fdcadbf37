/*
 * Bridges one kind of interstitial ad to an InterstitialListener, with a delegate supplying the
 * kind-specific calls. load builds the request on the calling thread. Then, on the UI thread, it
 * creates the ad, wires listeners that turn the SDK callbacks into listener events, records the ad
 * and starts loading it. show is also posted to the UI thread, and it shows the recorded ad only
 * once the delegate reports it loaded. mAd is written and read only inside UI-thread runnables, so
 * a show posted after a load sees that load's ad.
 */
package com.king.gma.interstitial;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.reward.AdMetadataListener;
import com.king.adprovider.AdProviderNameValuePairs;

/**
 * Drives one kind of interstitial ad through its delegate and reports the ad's events to the
 * listener. The request is built on the caller's thread; the ad is used on the UI thread.
 */
public class AdNetworkAdapter<Ad, Request> implements InterstitialAdNetwork
{
    /**
     * What differs between ad kinds: how an ad and its request are made and used.
     */
    public interface AdNetworkDelegate<Ad, Request>
    {
        /**
         * Called on the UI thread, once per load.
         */
        Ad createAd();

        /**
         * Called on load's calling thread, before anything is posted.
         */
        Request createRequest(String[] targeting, boolean tfua, String base64DeviceId);

        void setAdUnitId(Ad ad, String unitId);

        void setRewardListener(Ad ad, AdMetadataListener listener);

        void setAdListener(Ad ad, AdListener listener);

        void loadAd(Ad ad, Request request);

        /**
         * show's only readiness test; false sends show to its error branch.
         */
        boolean isLoaded(Ad ad);

        void showAd(Ad ad);

        /**
         * May answer null, and the metadata listener then reports an empty set of pairs.
         */
        Bundle getAdInfo(Ad ad);
    }

    public AdNetworkAdapter(InterstitialListener listener, Activity activity, AdNetworkDelegate<Ad, Request> delegate)
    {
        mListener = listener;
        mActivity = activity;
        mDelegate = delegate;
    }

    @Override
    public void load(final String unitId, String[] targeting, boolean tfua, String base64DeviceId)
    {
        // Built on the caller's thread and kept final, so the runnable can capture it.
        final Request request = mDelegate.createRequest(targeting, tfua, base64DeviceId);

        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Each load makes a fresh ad, which replaces the previous one in mAd below.
                final Ad ad = mDelegate.createAd();
                mDelegate.setAdUnitId(ad, unitId);
                mDelegate.setAdListener(ad, new AdListener()
                {
                    @Override
                    public void onAdLoaded()
                    {
                        mListener.onAdLoaded();
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode)
                    {
                        // A failed load counts as retryable, and the SDK's code goes into the
                        // text: code 3, for example, gives "interstitial ad failed to load, error
                        // code 3".
                        mListener.onError("interstitial ad failed to load, error code " + errorCode, true);
                    }

                    @Override
                    public void onAdClosed()
                    {
                        mListener.onClosed();
                    }

                    @Override
                    public void onAdLeftApplication()
                    {
                        // Leaving the application is reported as an end-card info click.
                        mListener.onEndCardInfoClicked();
                    }
                });
                mDelegate.setRewardListener(ad, new AdMetadataListener()
                {
                    @Override
                    public void onAdMetadataChanged()
                    {
                        // Each bundle entry is copied through String.valueOf at the time of the
                        // change: a value 5 becomes "5", and a null value becomes "null".
                        AdProviderNameValuePairs pairs = new AdProviderNameValuePairs();
                        Bundle info = mDelegate.getAdInfo(ad);
                        if (info != null)
                        {
                            for (String key : info.keySet())
                                pairs.add(key, String.valueOf(info.get(key)));
                        }
                        mListener.onAdMetaReceived(pairs);
                    }
                });
                // Recorded before loadAd, so a show that arrives while loading finds the ad and
                // isLoaded decides the outcome.
                mAd = ad;
                mDelegate.loadAd(ad, request);
            }
        });
    }

    @Override
    public void show()
    {
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Before any load, or while the ad is still loading, show reports a non-retryable
                // error instead of showing.
                if (mAd != null && mDelegate.isLoaded(mAd))
                    mDelegate.showAd(mAd);
                else
                    mListener.onError("no loaded interstitial ad to show", false);
            }
        });
    }

    final AdNetworkDelegate<Ad, Request> mDelegate;
    private final InterstitialListener mListener;
    private final Activity mActivity;
    /**
     * Null until the first load's runnable has run.
     */
    private Ad mAd;
}
