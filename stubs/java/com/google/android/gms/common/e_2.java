/*
 * Stand-in for Google Play services' availability check under the name the notification module
 * calls: a(Context) answers 0 (success) when the Play services package is installed, else 1
 * (service missing).
 */
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

public class e_2 {

    private static final e_2 INSTANCE = new e_2();

    public static e_2 a() {
        return INSTANCE;
    }

    public int a(Context context) {
        try {
            // Checks installation only; the real check also reports outdated or disabled Play
            // services.
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return 0;
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }
    }
}
