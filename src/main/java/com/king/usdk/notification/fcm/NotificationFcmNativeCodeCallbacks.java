/*
 * Declares the native method that receives the device token from NotificationFcmModule.
 */
package com.king.usdk.notification.fcm;

import androidx.annotation.Keep;

@Keep
public class NotificationFcmNativeCodeCallbacks {
	public static native void onDeviceIdRegistered(long notificationFcmFactoryPointer, String deviceId, boolean enabled);
}
