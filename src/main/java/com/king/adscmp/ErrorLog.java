/*
 * Sends an error message, with its exception's stack trace, to the Android error log under the
 * caller's tag.
 */
package com.king.adscmp;

import android.util.Log;

/**
 * Logs the consent module's errors with their exception.
 */
public final class ErrorLog {

    private ErrorLog() {
    }

    public static void log(String tag, String msg, Exception e) {
        Log.e(tag, msg, e);
    }
}
