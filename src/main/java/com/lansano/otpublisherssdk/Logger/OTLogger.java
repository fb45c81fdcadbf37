/*
 * Three static pass-throughs to the Android log, with tag and message unchanged.
 */
package com.lansano.otpublisherssdk.Logger;

import android.util.Log;

/**
 * The consent SDK's logger: b debug, c info, e error.
 */
public final class OTLogger {

    private OTLogger() {
    }

    public static void b(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void c(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
