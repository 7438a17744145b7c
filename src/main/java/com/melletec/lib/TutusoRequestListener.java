/*
 * RoboSpice listener for String requests. Failures other than cancellation show a toast and are
 * reported to Umeng. Successful responses judged bad are only reported to Umeng, and every event
 * is logged.
 */
package com.melletec.lib;

import android.content.Context;
import android.widget.Toast;

import com.octo.android.robospice.exception.RequestCancelledException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.octo.android.robospice.request.listener.RequestProgress;
import com.octo.android.robospice.request.listener.RequestProgressListener;
import com.readystatesoftware.notificationlog.Log;
import com.umeng.analytics.MobclickAgent;
import com.melletec.R;

public class TutusoRequestListener implements RequestListener<String>, RequestProgressListener {
	private static final String TAG = TutusoRequestListener.class.getName();

	private Context mContext;

	public TutusoRequestListener(Context c) {
		mContext = c;
	}

	/**
	 * Despite its name, this only sends the report to Umeng and shows nothing to the user.
	 */
	private void showError(Exception ex, String error) {
		MobclickAgent.reportError(mContext, error + ": " + ex.getMessage());
	}
	
	private void reportError(Exception ex, String error) {
		Toast.makeText(mContext, error, Toast.LENGTH_LONG).show();
		MobclickAgent.reportError(mContext, error + ": " + ex.getMessage());
	}

	public void onRequestFailure(SpiceException spiceException) {
		if (!(spiceException instanceof RequestCancelledException)) {
			reportError(spiceException, mContext.getString(R.string.error_backend_unkonw));
		}
		Log.e(TAG, "req_failed: " + spiceException.getMessage());
	}

	/**
	 * Null or empty is bad, and so is a body containing the exact text {"err":1. For example,
	 * {"err":1,"m":"x"} is bad, while {"err":0} and {"err": 1} (with a space) pass.
	 */
	public static boolean isBadResult(String result) {
		return result == null || result.equals("") || result.contains("{\"err\":1");
	}

	@Override
	public void onRequestSuccess(String result) {
		if (isBadResult(result)) {
			showError(new Exception(result), mContext.getString(R.string.error_unknow));
		}
		Log.d(TAG, "req_success:" + result);
	}

	@Override
	public void onRequestProgressUpdate(RequestProgress progress) {
		Log.d(TAG, "req_updated:" + progress.getProgress());
	}
}
