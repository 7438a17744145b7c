// Stand-in for the notificationlog library's Log: forwards to android.util.Log.
package com.readystatesoftware.notificationlog;

public class Log {

	/**
	 * Logcat only; the library also shows entries in a notification.
	 */
	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}

	public static void d(String tag, String msg, Throwable t) {
		android.util.Log.d(tag, msg, t);
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}
}
