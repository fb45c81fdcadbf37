/*
 * Static helpers that check whether a package is installed and open another app's launch activity
 * with a URI attached as the intent's data.
 */
package com.king.app_utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.Keep;

@Keep
public class AppUtils {

    private static final String TAG = AppUtils.class.getCanonicalName();

    public static boolean isAppInstalled(Context context, String packageName) {

        PackageManager pm = context.getPackageManager();
        try {
            // A missing package arrives as NameNotFoundException rather than null, so the catch is
            // what yields false for apps that are not installed.
            return pm.getPackageInfo(packageName, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean launchApp(final Activity activity, String packageName, String hostUrl) {
        final Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);

        // A null launch intent means the package is missing or has no launch activity, and then
        // nothing is started and false is returned.
        if (intent != null) {
            Uri uri = Uri.parse(hostUrl);
            intent.setData(uri);

          // The start is posted to the UI thread, so this can be called from other threads. True
          // reports only that a launch intent existed, not that the activity started.
          activity.runOnUiThread(
              new Runnable() {
                @Override
                public void run() {
                  try {
                    activity.startActivity(intent);
                  } catch (ActivityNotFoundException e) {
                      // A failed start is only logged, and the method still returns true.
                      Log.e(TAG, "Failed to start activity for intent", e);
                  }
                }
              });
          return true;
        }
        return false;
    }
}
