/*
 * Stand-in for the Firebase app under the name the notification module calls: a(Context)
 * initializes the app for the context's application, or gives null without a context.
 */
package com.google.firebase;

import android.content.Context;

public class a_2 {

    private static a_2 instance;

    private final Context applicationContext;

    private a_2(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static synchronized a_2 a(Context context) {
        if (context == null) {
            return null;
        }
        Context applicationContext = context.getApplicationContext();
        if (instance == null || instance.applicationContext != applicationContext) {
            instance = new a_2(applicationContext);
        }
        return instance;
    }

    /** The initialized app, null before a(Context). */
    public static synchronized a_2 getInstance() {
        // Null here before initialization; Firebase's getInstance throws IllegalStateException
        // instead.
        return instance;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
