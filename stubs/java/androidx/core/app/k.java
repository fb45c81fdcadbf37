/*
 * Stand-in for AndroidX Core's NotificationManagerCompat under the name the notification module
 * calls: a(Context) gives the compat object, a() whether the app's notifications are enabled.
 */
package androidx.core.app;

import android.app.NotificationManager;
import android.content.Context;

public final class k {

    private final NotificationManager notificationManager;

    private k(Context context) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static k a(Context context) {
        return new k(context);
    }

    public boolean a() {
        return notificationManager.areNotificationsEnabled();
    }
}
