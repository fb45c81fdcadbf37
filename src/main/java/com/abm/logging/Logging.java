/*
 * Writes each breadcrumb as one info-level log line tagged Breadcrumb, in the form "category:
 * message".
 */
package com.abm.logging;

import android.util.Log;

/**
 * Breadcrumbs: a trail of what happened, by category, written to the Android log.
 */
public final class Logging {

    private Logging() {
    }

    public static void logBreadcrumb(String category, String message) {
        Log.i("Breadcrumb", category + ": " + message);
    }
}
