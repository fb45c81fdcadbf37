/*
 * Hosts the consent dialog that AdsOnetrust.ShowConsentDialog launches. It reads the log tag and
 * force flag from the intent and starts the SDK's preference center for a result. Request code 1
 * means forced and 2 means not forced. The outcome, including a load exception, goes to
 * AdsOnetrust.onDialogClosed, and then the activity finishes itself.
 */
package com.king.adscmp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.RelativeLayout;

import com.lansano.otpublisherssdk.OTPublishersSDK;

public class OneTrustWrapperActivity extends Activity {

    private static String logTag = "AdsOnetrust";

    /**
     * Static, so each onCreate overwrites the value that every instance shares.
     */
    private static boolean forceLoad = false;
    private RelativeLayout relativeLayout = null;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        Intent intent = getIntent();
        logTag = intent.getStringExtra("logtag");
        forceLoad = intent.getBooleanExtra("force_load", false);

        Log.i(logTag, "Wrapper activity created, try to load onetrust dialog");
        try {
            OTPublishersSDK otPublishersSDK = new OTPublishersSDK(this);
            Intent otPreferenceCenter = otPublishersSDK.loadPreferenceCenter(forceLoad);
            // The request code doubles as the dialog type that onActivityResult forwards.
            startActivityForResult(otPreferenceCenter, forceLoad ? 1 : 2);
        } catch (Exception e) {
            // A failed load is reported as a failed close, and the blank wrapper does not stay open.
            ErrorLog.log(logTag, "exception in show ", e);
            AdsOnetrust.onDialogClosed(forceLoad ? 1 : 2, RESULT_FIRST_USER, null);
            finish();
        }
    }

    /*
     * Called when the OneTrust dialog returns
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(logTag, "Wrapper Activity's onActivityResult is called" + requestCode + " " + resultCode + " " +data);

        AdsOnetrust.onDialogClosed(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
        finish();
        // Removes the closing animation, matching the silent launch.
        overridePendingTransition(0, 0);
    }

}
