/*
 * RoboSpice pending-request listener for String results. Failures other than cancellation show a
 * toast; responses that contain an error marker are sent to Umeng's error log; everything is
 * written to the notification log.
 */
package com.melletec.lib;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.octo.android.robospice.exception.RequestCancelledException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.readystatesoftware.notificationlog.Log;
import com.umeng.analytics.MobclickAgent;
import com.melletec.R;
import com.melletec.activity.ReportErrorActivity;

public class PendingRequestListener implements
		com.octo.android.robospice.request.listener.PendingRequestListener<String> {
	private static final String TAG = PendingRequestListener.class.getName();

	private Context mContext;

	public PendingRequestListener(Context context) {
		mContext = context;
	}

	/**
	 * Only sends the friendly text and the exception message to Umeng's error report; nothing
	 * appears on screen.
	 */
	private void showError(Exception ex, String friendly) {
		MobclickAgent.reportError(mContext, friendly + ": " + ex.getMessage());
	}

	private void reportError(Exception e, String friendly) {
		final Intent intent = new Intent(mContext, ReportErrorActivity.class);
		intent.putExtra("error", friendly);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mContext.startActivity(intent);
		MobclickAgent.reportError(mContext, friendly + ": " + e.getMessage());
	}

	@Override
	public void onRequestFailure(SpiceException spiceException) {
		// Cancelled requests fail silently.
		if (!(spiceException instanceof RequestCancelledException)) {
			Toast.makeText(mContext, R.string.error_backend_unkonw, Toast.LENGTH_SHORT).show();
		}

		Log.e(TAG, "req_failed: " + spiceException.getMessage());
	}

	public static boolean isBadResult(String result) {
		// A plain substring test on the raw response, so it matches the marker anywhere in the
		// text, and result must not be null.
		return result.contains("{\"err\":1");
	}

	@Override
	public void onRequestSuccess(String result) {
		if (isBadResult(result)) {
			showError(new Exception(result),
					mContext.getString(R.string.error_unknow));
		}
		Log.d(TAG, "req_success:" + result);
	}

	@Override
	public void onRequestNotFound() {
		Log.d(TAG, "onRequestNotFound:");
	}
}
