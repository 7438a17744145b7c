// Stand-in for Umeng analytics: online parameters come from the properties file (UTF-8) named by
// the system property umeng.online.params; sessions, events and errors go to the log.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

public class MobclickAgent {

	private static final String TAG = "MobclickAgent";

	public static void onResume(Context context) {
		Log.d(TAG, "onResume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		Log.d(TAG, "onPause " + context.getClass().getSimpleName());
	}

	public static void onEvent(Context context, String eventId, String label) {
		Log.i(TAG, "event " + eventId + ": " + label);
	}

	public static void reportError(Context context, String error) {
		Log.e(TAG, "error: " + error);
	}

	public static void updateOnlineConfig(Context context) {
		Log.d(TAG, "updateOnlineConfig");
	}

	public static String getConfigParams(Context context, String key) {
		String path = System.getProperty("umeng.online.params");
		if (path == null) {
			return "";
		}
		Properties props = new Properties();
		try (Reader in = new InputStreamReader(new FileInputStream(path), "UTF-8")) {
			props.load(in);
		} catch (Exception e) {
			return "";
		}
		return props.getProperty(key, "");
	}
}
