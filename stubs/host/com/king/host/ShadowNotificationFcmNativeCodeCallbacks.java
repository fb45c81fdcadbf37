/*
 * Test-only stand-in for the game's native side of the notification module.
 */
package com.king.host;

import com.king.usdk.notification.fcm.NotificationFcmNativeCodeCallbacks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NotificationFcmNativeCodeCallbacks.class)
public class ShadowNotificationFcmNativeCodeCallbacks {

    @Implementation
    protected static void onDeviceIdRegistered(long notificationFcmFactoryPointer, String deviceId, boolean enabled) {
        NativeCalls.record("onDeviceIdRegistered", notificationFcmFactoryPointer, deviceId, enabled);
    }
}
