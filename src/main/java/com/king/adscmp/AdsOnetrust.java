/*
 * Bridges native code and the OTPublishersSDK consent library. Native callers pass a callback
 * address that is kept in a static field, and every result goes back through the static native
 * methods with that address. SDK initialization and data download are posted to the main thread. A
 * download result of 1 sets a flag, and the banner and preference center are shown through
 * OneTrustWrapperActivity only when that flag is set. The wrapper reports back through the static
 * onDialogClosed. An instance must be constructed before getInstance, and LoadOnetrustData must
 * succeed before either Show method can display anything.
 */
package com.king.adscmp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

import androidx.preference.PreferenceManager;

import com.abm.logging.Logging;
import com.lansano.otpublisherssdk.DownloadCompleteStatus;
import com.lansano.otpublisherssdk.OTPublishersSDK;

import org.json.JSONObject;

public final class AdsOnetrust implements OTPublishersSDK.OneTrustDataDownloadListener {
    // singleton
    private static AdsOnetrust m_Instance;
    /**
     * Context for every SDK instance, receiver registration and preference read. Only
     * ResetCallbackAddress checks it for null.
     */
    private Activity mActivity;
    private FrameLayout mOTContainer;

    /**
     * Static, so each construction overwrites it for all code. It is also forwarded to the wrapper
     * activity as its log tag.
     */
    private static String LOG_TAG = "AdsOnetrust";

    private BroadcastReceiver onCategoryConsentChanged;

    /**
     * Set only in onDownloadComplete, and true only for status 1. A later failed download clears
     * an earlier success.
     */
    private boolean isLoadSuccess;

    /**
     * Static target for native callbacks. The consent receiver skips the call while it is 0, but
     * the other callbacks pass it through unchecked.
     */
    private static long mCallBackAddress;

    private static String PREFERENCE_FILE  = "com.king.amp.consent";

    /**
     * Every construction replaces the instance that getInstance returns and zeroes the shared
     * callback address.
     */
    public AdsOnetrust(String s, Activity activity) {
        LOG_TAG = s;
        mCallBackAddress = 0L;
        isLoadSuccess = false;
        mActivity = activity;
        m_Instance = this;
    }

    /**
     * Throws if no instance has been built. The download runnable calls this to get its listener,
     * so construction must come first.
     */
    public static synchronized AdsOnetrust getInstance()
    {
        if ( m_Instance == null ) {
            throw new ExceptionInInitializerError("Must construct AdsOnetrust first.");
        }
        return m_Instance;
    }

    /*
     * Reset call back address
     */
    public void ResetCallbackAddress() {
        Log.i(LOG_TAG, "Resetting callback address.");
        // Both must be non-null, because unregistering a receiver that is not registered throws
        // IllegalArgumentException. Clearing the field stops setConsentChangeListener from
        // unregistering it a second time.
        if (mActivity != null && onCategoryConsentChanged != null) {
            mActivity.unregisterReceiver(onCategoryConsentChanged);
            onCategoryConsentChanged = null;
        }
        mCallBackAddress = 0L;
    }

    /*
     * Add the listener to listen on setting value change. The action will call onConsentUpdated.
     */
    private void setConsentChangeListener(String[] categoryIDs) {
        // One receiver is shared by every category, so the intent action is what tells the native
        // side which category changed. A receiver from an earlier call is replaced, not kept.
        if (onCategoryConsentChanged != null) {
            mActivity.unregisterReceiver(onCategoryConsentChanged);
        }
        onCategoryConsentChanged = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                int statusCode = intent.getIntExtra("eventStatus", -1);
                Log.i(LOG_TAG,  "Consent update for : " + action + " status : " + statusCode);
                // After ResetCallbackAddress, or before any address is set, broadcasts are logged
                // and then dropped.
                if (mCallBackAddress != 0) {
                    OnConsentUpdated(mCallBackAddress, action, statusCode);
                }
            }
        };
        // The one receiver is registered once per category with its own filter. A single
        // unregisterReceiver call removes all of those registrations.
        for ( String category: categoryIDs) {
            final IntentFilter intentFilter = new IntentFilter(category);
            // Only this app's own consent screen sends these; other apps must not reach native code.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mActivity.registerReceiver(onCategoryConsentChanged, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                mActivity.registerReceiver(onCategoryConsentChanged, intentFilter);
            }
        }
    }

    /*
     * Initializes the OneTrust SDK on the main thread and reports back when done.
     */
    public void InitOnetrustSDK(long address, String url, String appID) {
        Log.i(LOG_TAG, "InitOnetrustSDK url : " + url + " and app id : " + appID);
        Logging.logBreadcrumb("External", "OneTrust - InitOnetrustSDK url : " + url +" and app id : " + appID);
        // The address is stored before the post, so the initialization result and any consent
        // broadcast in the meantime go to this address.
        mCallBackAddress = address;

        // Posting to the main looper defers the SDK work, even when this method is already called
        // on the main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                OTPublishersSDK otPublishersSDK = new OTPublishersSDK(mActivity);
                otPublishersSDK.initializeOneTrustPublishersSDK(url, appID);

                synchronized (this) {
                    Logging.logBreadcrumb("Internal", "OneTrust - onConsentInitDone");
                    // Uses the captured argument rather than the static field, so a later call
                    // that changes mCallBackAddress does not redirect this reply.
                    onConsentInitDone(address);
                }
            }
        });
    }

    public synchronized void LoadOnetrustData(long address) {
        Log.i(LOG_TAG, "Start to download OT data.");
        mCallBackAddress = address;
        // The container is looked up on the calling thread and handed to the SDK as the view for
        // the downloaded data.
        mOTContainer = mActivity.findViewById(R.id.OT_view_container);

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Logging.logBreadcrumb("Internal", "OneTrust - downloadOneTrustData");
                try {
                    OTPublishersSDK otPublishersSDK = new OTPublishersSDK(mActivity);
                    // The singleton is the listener, so the SDK reports back through
                    // onDownloadComplete.
                    otPublishersSDK.downloadOneTrustData(mOTContainer, AdsOnetrust.getInstance());
                } catch (Exception e) {
                    // An exception becomes a status of -1 carrying the exception text. The native
                    // side still gets a completion callback, and isLoadSuccess ends up false.
                    DownloadCompleteStatus dcs = new DownloadCompleteStatus(-1, "Exception from downloadOneTrustData : " + e.getMessage() + "caused by : " + e.getCause());
                    onDownloadComplete(dcs);
                }
            }
        });
    }

    /*
     * Called when downloadOneTrustData fails or succeeds
     */
    @Override
    public void onDownloadComplete(DownloadCompleteStatus downloadCompleteStatus) {
        Log.i(LOG_TAG, "Download completed status. status  " + downloadCompleteStatus.getDownloadCompleteStatus() + " msg = " + downloadCompleteStatus.getMessage());

        isLoadSuccess = downloadCompleteStatus.getDownloadCompleteStatus() == 1;

        synchronized (this) {
            Logging.logBreadcrumb("Internal", "OneTrust - onDownloadComplete");
            // Reads the static address at completion time, not the one passed to LoadOnetrustData.
            // A Show call made before the download finishes changes where this reply goes.
            onOneTrustDownloadCompleted(mCallBackAddress, downloadCompleteStatus.getDownloadCompleteStatus(), downloadCompleteStatus.getMessage());
        }
    }

    /*
     * Get consent status for the given SDKID.
     */
    public int GetConsentStatus(String sdkID) {
        OTPublishersSDK otPublishersSDK = new OTPublishersSDK(mActivity);

        int statusCode = otPublishersSDK.getConsentStatusForSDKId(sdkID);
        Log.i(LOG_TAG, "Consent given for provider " + sdkID + " is " + statusCode);
        return statusCode;
    }

    /*
     * Get consent status for the given GroupID.
     */
    public int GetConsentStatusForGroup(String groupID) {
        OTPublishersSDK otPublishersSDK = new OTPublishersSDK(mActivity);

        int statusCode = otPublishersSDK.getConsentStatusForGroupId(groupID);
        Log.i(LOG_TAG, "Consent given for group " + groupID + " is " + statusCode);
        return statusCode;
    }
    /*
     * Shows the banner if data was downloaded, otherwise reports the dialog as closed.
     */
    public void ShowConsentBanner(long address) {
        // The address is stored first, so the wrapper's later onDialogClosed report, or the
        // immediate failure report below, goes to it.
        mCallBackAddress = address;

        if (isLoadSuccess) {
            Logging.logBreadcrumb("External", "OneTrust - ShowBanner");
            ShowConsentDialog(false); // don't force to show
        } else {
            synchronized (this) {
                Logging.logBreadcrumb("Internal", "OneTrust - onConsentDialogClosed: Failed to show banner, not downloaded");
                // Dialog type 2 stands for the banner, the same value the wrapper uses as its
                // request code when force_load is false.
                onConsentDialogClosed(mCallBackAddress, 2, -1, "Tried to show banner when consent is not downloaded");
            }
        }
    }

    /*
     * Shows the preference center if data was downloaded, otherwise reports the dialog as closed.
     */
    public void ShowConsentPreferenceCenter(long address) {
        mCallBackAddress = address;

        if (isLoadSuccess) {
            Logging.logBreadcrumb("External", "OneTrust - ShowPreferenceCenter");
            ShowConsentDialog(true); // force to show
        } else {
            synchronized (this) {
                Logging.logBreadcrumb("Internal", "OneTrust - onConsentDialogClosed: Failed to show preference center, not downloaded");
                // Dialog type 1 stands for the preference center, matching the wrapper's request
                // code when force_load is true.
                onConsentDialogClosed(mCallBackAddress, 1, -1, "Tried to show preference center when consent is not downloaded");
            }
        }
    }

    private void ShowConsentDialog(boolean forceShow) {
        Log.i(LOG_TAG, "Start to show consent dialog: " + forceShow);

        // force_load selects forced loading in the wrapper, which also picks request code 1 or 2.
        // The flags start the wrapper in a new task, keep it out of recents and drop its
        // animation. overridePendingTransition(0, 0) also removes the transition of the activity
        // making the call.
        Intent dialog = new Intent(mActivity, OneTrustWrapperActivity.class);

        dialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS|Intent.FLAG_ACTIVITY_NO_ANIMATION);
        dialog.putExtra("logtag", LOG_TAG);
        dialog.putExtra("force_load", forceShow);
        mActivity.startActivity(dialog);
        mActivity.overridePendingTransition(0, 0);
    }

    /**
     * Static so that the wrapper activity can call it without an instance. dialogType is the
     * wrapper's request code. For example, with a null intent, a result of RESULT_FIRST_USER and
     * type 2, the reported message is "Show Banner failed".
     */
    public static synchronized void onDialogClosed(int dialogType, int resultCode, Intent data)
    {
        String message;
        if (data != null) {
            // Any result intent is reported as its toString text, whatever the result code.
            message = data.toString();
        } else {
            // A cancelled null result is reported with an empty message; any other code gets a
            // failure text chosen by dialog type.
            if (resultCode == Activity.RESULT_CANCELED) {
                message = "";
            } else if (dialogType == 1) {
                message = "Show preference center failed";
            } else {
                message = "Show Banner failed";
            }
        }

        Logging.logBreadcrumb("Internal", "OneTrust - onConsentDialogClosed");
        onConsentDialogClosed(mCallBackAddress, dialogType, resultCode, message);
    }

    /*
     * Whether the SDK says the banner should be shown.
     */
    public boolean ShouldShowBanner() {
        OTPublishersSDK otPublishersSDK = new OTPublishersSDK(mActivity);

        // The SDK returns an int, and only 1 maps to true.
        return otPublishersSDK.shouldShowBanner() == 1;
    }

    /*
     * Get Geolocation
     */
    public String GetUserConsentLocation_country() {
        // Stays empty when no JSON is stored, when parsing fails or when the "country" key is
        // missing. getString throws JSONException in that last case, and the catch absorbs it.
        String country = "";
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mActivity);
        String locationJson = pref.getString("OTuserConsentGivenLocation", "");
        // An empty stored value is treated the same as a missing one, and no parsing is attempted.
        if (!locationJson.isEmpty()) {
            try {
                JSONObject locationJSON = new JSONObject(locationJson);
                country = locationJSON.getString("country");
            } catch (Exception e) {
                System.out.println("=====Exception=====" + e.toString());
            }
        }
        Log.i(LOG_TAG, "Geolocation: " + country);

        return country;
    }

    public String GetUserConsentLocation_state() {
        return "";
    }
    /*
     * Override Data Subject Identifier
     */
    public boolean SetDataSubjectIdentifier(String dataSubjectIdentifier) {
        Logging.logBreadcrumb("External", "OneTrust - SetDataSubjectIdentifier");
        OTPublishersSDK otPublishersSDK = new OTPublishersSDK(mActivity);
        boolean result = otPublishersSDK.overrideDataSubjectIdentifier(dataSubjectIdentifier);
        Log.i(LOG_TAG, "Set custom user id as: " + dataSubjectIdentifier + " : " + result);
        return result;
    }

    /*
     * Get the stored CCPA consent String.
     */
    public String GetCCPAConsentString() {
        // "-1" means that nothing is stored. CorrectCCPAString treats this value as absent, and
        // the GDPR getters use the same marker.
        return PreferenceManager.getDefaultSharedPreferences(mActivity)
                .getString("IABUSPrivacy_String", "-1");
    }

    /*
     * Get GDPR consent string.
     */
    public String GetGDPRConsentString() {
        return PreferenceManager.getDefaultSharedPreferences(mActivity)
                .getString("IABTCF_TCString", "-1");
    }

    /*
     * Get GDPR purpose consent string.
     */
    public String GetGDPRPurposeConsentString() {
        return PreferenceManager.getDefaultSharedPreferences(mActivity)
                .getString("IABTCF_PurposeConsents", "-1");
    }

    /*
     * Get GDPR vendor consent string.
     */
    public String GetGDPRVendorConsentString() {
        return PreferenceManager.getDefaultSharedPreferences(mActivity)
                .getString("IABTCF_VendorConsents", "-1");
    }

    /*
     * Register consent listeners for the categories and initialize CCPA.
     */
    public void InitializeCCPAWithCategoryIDs(String[] categoryIDs, String defaultSetting, boolean determineLocation, boolean canDoNotSellInfo) {
        Logging.logBreadcrumb("External", "OneTrust - InitializeCCPAWithCategoryIDs");
        // The receivers are registered before the SDK's CCPA initialization, and the correction
        // runs after it, so the correction sees the string that initialization left behind.
        setConsentChangeListener(categoryIDs);

        OTPublishersSDK otPublishersSDK = new OTPublishersSDK(mActivity);
        otPublishersSDK.initializeCCPA(categoryIDs, defaultSetting, determineLocation, canDoNotSellInfo);
        CorrectCCPAString();
    }

    private void CorrectCCPAString() {
        // Any country other than US or USA triggers the check, and that includes the empty string
        // returned when the location is unknown. For example, with country "DE" and stored value
        // "1YNN", the value is rewritten to "1---".
        if (!GetUserConsentLocation_country().equals("US") && !GetUserConsentLocation_country().equals("USA")) {
            if (!GetCCPAConsentString().equals("-1") && !GetCCPAConsentString().equals("1---")) {
                Log.i(LOG_TAG, "Not valid CCPA string out of US, correct the CCPA string.");
                SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(mActivity).edit();
                e.putString("IABUSPrivacy_String", "1---");
                // apply writes to disk asynchronously, but the in-memory value is updated at once
                // for later reads.
                e.apply();
            }
        }
    }

    public void SaveCacheToDisk(final String name, final String value) {
        // An empty name is ignored, and a null name throws NullPointerException on the caller's
        // thread.
        if (!name.isEmpty()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.i(LOG_TAG, "Write cache consent to disk. key : " + name + " consent : " + value);
                    // Uses the private PREFERENCE_FILE, separate from the default preferences that
                    // hold the consent strings. The commit blocks only this background thread.
                    SharedPreferences.Editor ed = mActivity.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE).edit();
                    ed.putString(name, value);
                    ed.commit();
                }
            }).start();
        }
    }

    public String FetchCacheFromDisk(String key) {
        // Returns "-1" for a missing key, the same marker the consent string getters use.
        return mActivity.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE).getString(key, "-1");
    }

    /**
     * Implemented natively. Every callback takes the address that the native side registered, so
     * it can route the reply.
     */
    public static native void OnConsentUpdated(long address, String cid, int consent);
    public static native void onOneTrustDownloadCompleted(long address, int replycode, String msg);
    public static native void onConsentInitDone(long address);
    public static native void onConsentDialogClosed(long address, int dialogType, int ok, String msg);
}
