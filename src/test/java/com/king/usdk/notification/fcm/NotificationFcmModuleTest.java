/*
 * Tests NotificationFcmModule, built with handle 77, and checks what it reports through
 * NativeCalls and from the device. Support depends on whether the com.google.android.gms package
 * is installed in the shadow package manager. Whether notifications are enabled follows the
 * NotificationManager setting, which is toggled through its shadow.
 */
package com.king.usdk.notification.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.king.host.NativeCalls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationFcmModuleTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * 77L is the handle that comes back as the first argument of onDeviceIdRegistered.
     */
    private final NotificationFcmModule module = new NotificationFcmModule(activity, 77L);

    @Before
    public void clearNativeCalls() {
        NativeCalls.clear();
    }

    /**
     * A bare PackageInfo under the Play services package name is all the support check needs.
     */
    private void installPlayServices() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void enableNotificationRegistersTheSameTokenEachTime() {
        installPlayServices();

        module.enableNotification();
        NativeCalls.Call first = NativeCalls.await("onDeviceIdRegistered");
        assertEquals(77L, first.args[0]);
        assertFalse(((String) first.args[1]).isEmpty());
        assertEquals(true, first.args[2]);

        module.enableNotification();
        // A second enable registers again, and with the same token as the first.
        assertEquals(first.args[1], NativeCalls.await("onDeviceIdRegistered", 2).get(1).args[1]);
    }

    @Test
    public void enableNotificationWithoutPlayServicesReportsNothing() {
        module.enableNotification();
        // Idling the main looper gives any posted callback a chance to run, so the empty record
        // shows nothing was reported rather than nothing yet.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(NativeCalls.all().isEmpty());
    }

    @Test
    public void supportAndEnabledFollowTheDevice() {
        assertFalse(module.isPushNotificationSupported());
        installPlayServices();
        assertTrue(module.isPushNotificationSupported());

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(manager).setNotificationsEnabled(false);
        assertFalse(module.isPushNotificationsEnabled());
        shadowOf(manager).setNotificationsEnabled(true);
        assertTrue(module.isPushNotificationsEnabled());
    }
}
