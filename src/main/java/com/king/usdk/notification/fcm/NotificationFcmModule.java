/*
 * Connects push notifications to native code. The module holds an Activity and a native pointer.
 * enableNotification stops early if isPushNotificationSupported fails or Firebase cannot be set
 * up. Otherwise it asks asynchronously for a token and passes it back through
 * NotificationFcmNativeCodeCallbacks, together with the stored pointer.
 */
package com.king.usdk.notification.fcm;

import android.app.Activity;

import androidx.annotation.Keep;
import androidx.core.app.k;

import com.google.android.gms.common.e_2;
import com.google.android.gms.e.d_2;
import com.google.android.gms.e.h;
import com.google.firebase.a_2;
import com.google.firebase.iid.FirebaseInstanceId;
import com.king.usdk.notification.AndroidLogger;

@Keep
public class NotificationFcmModule {

	private static final String TAG = NotificationFcmModule.class.getSimpleName();

	private Activity context;
	/**
	 * This is a handle owned by native code, set once and passed back unchanged with each token
	 * callback.
	 */
	private final long notificationFcmModulePointer;

	public NotificationFcmModule(final Activity context, final long factoryPointer) {
		this.context = context;
		this.notificationFcmModulePointer = factoryPointer;
	}

	public void enableNotification() {

		if(!isPushNotificationSupported()){
			return;
		}

		// Initialize the Firebase app for this context
		if(a_2.a(context) == null){
			AndroidLogger.e(TAG, "Failed to initialize Firebase in supposedly supported device");
			return;
		}

		// Request the instance id result and report its token to native code
		FirebaseInstanceId.a().c().a(context,
				new d_2<com.google.firebase.iid.a_2>() {
					@Override
					public void a(final h<com.google.firebase.iid.a_2> task) {
						// Callbacks arrive tied to the Activity given at construction. If this
						// check fails, only a warning is logged and native code gets no call.
						if (task.b()) {
							final String token = task.d().a();
							AndroidLogger.d(TAG, "Notifications enabled with token");

							// The enabled flag is false when the token is null or empty, so native
							// code still gets a call but sees registration as off.
							NotificationFcmNativeCodeCallbacks.onDeviceIdRegistered(
									notificationFcmModulePointer,
									token,
									token != null && !token.isEmpty());
						}
						else {
							AndroidLogger.w(TAG, "Failed to obtain device token ");
						}
					}
				});
	}

	public boolean isPushNotificationSupported() {
		// 0 means Google Play services are available
		return e_2.a().a(context) == 0;
	}

	public boolean isPushNotificationsEnabled() {
		return k.a(context).a();
	}
}
