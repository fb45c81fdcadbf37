/*
 * Drives one interstitial ad on either AdMob or Ad Manager and relays its events to native code.
 * The caller passes a native provider address to load, which stores it under this object's lock,
 * and load and show then do their network work through TaggedTask, turning any Throwable thrown
 * there into an onError report. The InterstitialListener methods read the stored address under the
 * same lock and forward to mNativeImpl, catching any Throwable so a failing callback is only
 * logged or reported. resetPointer zeroes the address, so later events carry 0.
 */
package com.king.gma.interstitial;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.google.android.gms.ads.reward.AdMetadataListener;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.king.adprovider.AdProviderNameValuePairs;
import com.king.adprovider.Logger;
import com.king.adprovider.TaggedTask;

import java.util.Arrays;

public class GMAInterstitialImpl implements InterstitialListener
{
    /**
     * Takes a ready network and callbacks; a null callbacks argument keeps the
     * DefaultGMAInterstitialCallbacks from the field initializer, and mActivity stays null.
     */
    public GMAInterstitialImpl(String fullAdProviderName, InterstitialAdNetwork impl, InterstitialCallbacks callbacks)
    {
        LOG_TAG = "ads_provider_" + fullAdProviderName;
        mImpl = impl;
        if (callbacks != null)
            mNativeImpl = callbacks;
    }

    /**
     * Builds the adapter from the network name, which must be exactly AdMob or AdManager; a null
     * name throws. Any other name only logs an error and leaves mImpl null, so a later load or
     * show throws NullPointerException inside its task and is reported through onError.
     */
    public GMAInterstitialImpl(String fullAdProviderName, String network, Activity activity)
    {
        LOG_TAG = "ads_provider_" + fullAdProviderName;
        Logger.info(LOG_TAG, "network is " + network);
        mActivity = activity;

        if (network.equals("AdMob"))
        {
            // Passes this as the adapter's InterstitialListener and the delegate as the source of
            // every AdMob-specific call, typed on InterstitialAd and AdRequest.
            mImpl = new AdNetworkAdapter<InterstitialAd, AdRequest>(this, mActivity, new AdNetworkAdapter.AdNetworkDelegate<InterstitialAd, AdRequest>()
            {
                @Override
                public InterstitialAd createAd()
                {
                    InterstitialAd ad = new InterstitialAd(mActivity);
                    ad.setRewardedVideoAdListener(new RewardedVideoAdListener()
                    {
                        @Override
                        public void onRewardedVideoAdLoaded()
                        {
                            Logger.info(LOG_TAG, "onRewardedVideoAdLoaded");
                        }

                        @Override
                        public void onRewardedVideoAdOpened()
                        {
                            Logger.info(LOG_TAG, "onRewardedVideoAdOpened");
                        }

                        @Override
                        public void onRewardedVideoStarted()
                        {
                            Logger.info(LOG_TAG, "onRewardedVideoStarted");
                        }

                        @Override
                        public void onRewardedVideoAdClosed()
                        {
                            Logger.info(LOG_TAG, "onRewardedVideoAdClosed");
                        }

                        @Override
                        public void onRewarded(RewardItem rewardItem)
                        {
                            Logger.info(LOG_TAG, "onRewarded");
                        }

                        @Override
                        public void onRewardedVideoAdLeftApplication()
                        {
                            Logger.info(LOG_TAG, "onRewardedVideoAdLeftApplication");
                        }

                        @Override
                        public void onRewardedVideoAdFailedToLoad(int errorCode)
                        {
                            Logger.info(LOG_TAG, "onRewardedVideoAdFailedToLoad");
                        }

                        @Override
                        public void onRewardedVideoCompleted()
                        {
                            Logger.info(LOG_TAG, "onRewardedVideoCompleted");
                        }
                    });
                    return ad;
                }

                @Override
                public AdRequest createRequest(String[] targeting, boolean tfua, String base64DeviceId)
                {
                    AdRequest.Builder builder = new AdRequest.Builder();
                    // Collects every network extra for this request; the bundle is attached below
                    // only if something was added.
                    Bundle extras = new Bundle();
                    if (tfua)
                    {
                        // With tfua set, the gad_rdp key is removed from this activity's private
                        // preferences, and commit writes that synchronously before the request is
                        // built; without an activity the step is skipped.
                        if (mActivity != null) {
                            SharedPreferences pref = mActivity.getPreferences(Activity.MODE_PRIVATE);
                            final SharedPreferences.Editor editor = pref.edit();
                            editor.remove("gad_rdp");
                            editor.commit();
                        }
                    }
                    else
                    {
                        // request non-personalized ads
                        extras.putString("npa", "1");
                    }
                    // Throws if base64DeviceId is null; an empty string adds no device extras.
                    if (!base64DeviceId.isEmpty())
                    {
                        // Example: a non-empty id gives ft_ctype set to that id and
                        // is_test_request set to true, plus npa when tfua is false.
                        extras.putString("ft_ctype", base64DeviceId);
                        extras.putString("is_test_request", "true");
                    }
                    // Example: tfua true and an empty device id leave the bundle empty, so no
                    // network extras are sent.
                    if (!extras.isEmpty())
                        builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);

                    return builder.build();
                }

                @Override
                public void setAdUnitId(InterstitialAd ad, String unitId)
                {
                    ad.setAdUnitId(unitId);
                }

                @Override
                public void setRewardListener(InterstitialAd ad, AdMetadataListener listener)
                {
                    ad.setAdMetadataListener(listener);
                }

                @Override
                public void setAdListener(InterstitialAd ad, AdListener listener)
                {
                    ad.setAdListener(listener);
                }

                @Override
                public void loadAd(InterstitialAd ad, AdRequest request)
                {
                    ad.loadAd(request);
                }

                @Override
                public boolean isLoaded(InterstitialAd ad)
                {
                    return ad.isLoaded();
                }

                @Override
                public void showAd(InterstitialAd ad)
                {
                    ad.show();
                }

                @Override
                public Bundle getAdInfo(InterstitialAd ad)
                {
                    // Returns the ad's metadata bundle; the Ad Manager delegate returns null here
                    // instead, so callers must allow for null.
                    return ad.getAdMetadata();
                }
            });
        } else if (network.equals("AdManager")) {
            // Same request flow as the AdMob branch, using PublisherInterstitialAd and
            // PublisherAdRequest and adding custom targeting; no metadata listener is attached and
            // getAdInfo yields null.
            mImpl = new AdNetworkAdapter<PublisherInterstitialAd, PublisherAdRequest>(this, mActivity, new AdNetworkAdapter.AdNetworkDelegate<PublisherInterstitialAd, PublisherAdRequest>()
            {
                @Override
                public PublisherInterstitialAd createAd()
                {
                    return new PublisherInterstitialAd(mActivity);
                }

                @Override
                public PublisherAdRequest createRequest(String[] targeting, boolean tfua, String base64DeviceId)
                {
                    PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
                    Bundle extras = new Bundle();

                    if (tfua)
                    {
                        if (mActivity != null)
                        {
                            SharedPreferences pref = mActivity.getPreferences(Activity.MODE_PRIVATE);
                            final SharedPreferences.Editor editor = pref.edit();
                            editor.remove("gad_rdp");
                            editor.commit();
                        }
                    }
                    else
                    {
                        // request non-personalized ads
                        extras.putString("npa", "1");
                    }
                    if (!base64DeviceId.isEmpty())
                    {
                        extras.putString("ft_ctype", base64DeviceId);
                        extras.putString("is_test_request", "true");
                    }

                    if (!extras.isEmpty())
                        builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);

                    // targeting holds key/value pairs; a value starting with '|' is a '|'-separated list
                    for (int i = 0; i < targeting.length; i += 2) {
                        // targeting must have an even length or targeting[i + 1] throws. Example:
                        // key k with value |a|b drops the leading bar and splits into the list [a,
                        // b], while a plain value b is added as one string.
                        if (targeting[i + 1].startsWith("|")) {
                            builder.addCustomTargeting(targeting[i], Arrays.asList(targeting[i + 1].substring(1).split("\\|")));
                        } else {
                            builder.addCustomTargeting(targeting[i], targeting[i + 1]);
                        }
                    }

                    for (int i = 0; i < targeting.length; i += 2) {
                        if (targeting[i + 1].startsWith("|")) {
                            builder.addCustomTargeting(targeting[i], Arrays.asList(targeting[i + 1].substring(1).split("\\|")));
                        } else {
                            builder.addCustomTargeting(targeting[i], targeting[i + 1]);
                        }
                    }
                    return builder.build();
                }

                @Override
                public void setAdUnitId(PublisherInterstitialAd ad, String unitId)
                {
                    ad.setAdUnitId(unitId);
                }

                @Override
                public void setRewardListener(PublisherInterstitialAd ad, AdMetadataListener listener) { }

                @Override
                public void setAdListener(PublisherInterstitialAd ad, AdListener listener)
                {
                    ad.setAdListener(listener);
                }

                @Override
                public void loadAd(PublisherInterstitialAd ad, PublisherAdRequest request)
                {
                    ad.loadAd(request);
                }

                @Override
                public boolean isLoaded(PublisherInterstitialAd ad)
                {
                    return ad.isLoaded();
                }

                @Override
                public void showAd(PublisherInterstitialAd ad)
                {
                    ad.show();
                }

                @Override
                public Bundle getAdInfo(PublisherInterstitialAd ad) { return null; }
            });
        } else {
            Logger.error(LOG_TAG, "invalid ads network name");
        }
    }

    /**
     * Clears the address under the lock that every listener method holds while reading it, so once
     * this returns each later event carries 0 to native code.
     */
    public void resetPointer()
    {
        synchronized (this)
        {
            Logger.info(LOG_TAG, "reset address");
            mAdProviderAddress = 0;
        }
    }

    public void run(Runnable r)
    {
        // Wraps r in a TaggedTask tagged with LOG_TAG and starts it; load and show route all
        // network calls through here, so their timing and thread are those of TaggedTask.
        new TaggedTask(LOG_TAG)
        {
            @Override
            public void execute()
            {
                r.run();
            }
        }.start();
    }

    public void load(final long providerObject, final String unitId, final String[] targeting, final boolean tfua, final String base64DeviceId)
    {
        synchronized (this)
        {
            // The address is stored before the task is started, so any event raised while loading
            // already reports to this provider object.
            mAdProviderAddress = providerObject;
        }

        run(new Runnable() {
            @Override
            public void run() {
                Logger.debug(LOG_TAG, "creating interstitial ads");
                try
                {
                    mImpl.load(unitId, targeting, tfua, base64DeviceId);
                } catch (Throwable t)
                {
                    // Any Throwable, including NullPointerException when mImpl was never set,
                    // becomes a non-retryable error; the text reads null when the throwable has no
                    // message.
                    onError("error loading interstitial ads: " + t.getMessage(), false);
                    Logger.warning(LOG_TAG, "failed to load interstitial ads: " + t.getMessage());
                }
            }
        });
    }

    public void show()
    {
        run(new Runnable() {
            @Override
            public void run() {
                Logger.info(LOG_TAG, "will show interstitial ads");

                try
                {
                    mImpl.show();
                } catch (Throwable t)
                {
                    // Reported like a load failure: non-retryable, with the throwable's message
                    // appended.
                    onError("error showing interstitial ads: " + t.getMessage(), false);
                    Logger.warning(LOG_TAG, "failed to show interstitial ads: " + t.getMessage());
                }
            }
        });
    }

    @Override
    public void onAdLoaded()
    {
        Logger.debug(LOG_TAG, "onAdLoaded");

        try
        {
            // The address is read and the notify call made under one lock, so resetPointer cannot
            // change it between the two.
            synchronized (this)
            {
                mNativeImpl.notifyAdLoaded(mAdProviderAddress);
            }
        }
        catch (Throwable t)
        {
            Logger.error(LOG_TAG, "error in onAdLoaded: " + t.getMessage());
            // If native delivery fails, the load is reported as a non-retryable error instead;
            // onError catches its own failures, so this cannot loop.
            onError("error loading video", false);
        }
    }

    @Override
    public void onError(String error, boolean retryable)
    {
        try
        {
            synchronized (this)
            {
                // Errors always go out with code 8889 whatever their source.
                mNativeImpl.notifyError(mAdProviderAddress, 8889, error, retryable);
            }
        } catch (Throwable t)
        {
            // Only logged, never rethrown, because onAdLoaded and the load and show tasks call
            // this from their own catch blocks.
            Logger.error(LOG_TAG, "error in interstitial onError: " + t.getMessage());
        }
    }

    @Override
    public void onClosed()
    {
        try
        {
            synchronized (this)
            {
                // Play completion is reported before the close, both with the same address read
                // under one lock.
                mNativeImpl.notifyPlayCompleted(mAdProviderAddress);
                mNativeImpl.notifyClosed(mAdProviderAddress, "AdSessionCompleted");
            }
        } catch (Throwable t)
        {
            Logger.debug(LOG_TAG, "interstitial ad closed failed: " + t.getMessage());
        }
    }

    @Override
    public void onEndCardInfoClicked()
    {
        try
        {
            synchronized (this)
            {
                mNativeImpl.notifyEndCardInfoClicked(mAdProviderAddress);
            }
        } catch (Throwable t)
        {
            Logger.debug(LOG_TAG, "left application failed: " + t.getMessage());
        }
    }

    @Override
    public void onAdMetaReceived(AdProviderNameValuePairs adProviderNameValuePairs)
    {
        try
        {
            synchronized (this)
            {
                // The pairs object is passed on as received; failures here, as on the close and
                // end-card paths, are only logged at debug level.
                mNativeImpl.notifyAdMetaReceived(mAdProviderAddress, adProviderNameValuePairs);
            }
        } catch (Throwable t)
        {
            Logger.debug(LOG_TAG, "on meta received failed: " + t.getMessage());
        }
    }

    /**
     * Native provider address set by load and zeroed by resetPointer; every read and write holds
     * this object's lock, so the 64-bit value is never seen half-written.
     */
    private long mAdProviderAddress;
    /**
     * Network adapter chosen by a constructor; null when the network name was not recognised.
     */
    private InterstitialAdNetwork mImpl;
    /**
     * Native-bound callbacks by default; the first constructor may replace them.
     */
    private InterstitialCallbacks mNativeImpl = new DefaultGMAInterstitialCallbacks();
    /**
     * ads_provider_ followed by the full provider name, used for all logging and as the TaggedTask
     * tag.
     */
    private final String LOG_TAG;
    /**
     * Used to create ads and to reach preferences; null when built with the first constructor.
     */
    private Activity mActivity;
}
