/*
 * Maps d, w and e one-to-one onto Android's debug, warning and error levels, passing tag and
 * message through unchanged.
 */
package com.king.usdk.notification;

import android.util.Log;

/**
 * The notification module's logger, writing to the Android log.
 */
public final class AndroidLogger {

	private AndroidLogger() {
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
