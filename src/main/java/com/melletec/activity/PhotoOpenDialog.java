/*
 * Dialog with two choices: take a photo with the camera or pick one from the gallery. Each choice
 * dismisses the dialog and starts an activity for a result from the host activity, so the result
 * comes back to that activity under the request code defined here. Before starting the camera it
 * gives the host activity the same output URI it passes as EXTRA_OUTPUT. Each choice is also
 * logged as an analytics event.
 */
package com.melletec.activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;

import com.readystatesoftware.notificationlog.Log;
import com.umeng.analytics.MobclickAgent;
import com.melletec.R;
import com.melletec.lib.TutusoBaseFragmentActivity;
import com.melletec.util.MediaPathUtil;

/**
 * 选择拍照或从相册选取图片的对话框
 */
public class PhotoOpenDialog extends Dialog implements View.OnClickListener {

	public static final int CLOTH = 1;

	/**
	 * Results for these requests are delivered to the host activity's onActivityResult, not to
	 * this dialog.
	 */
	public static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	public static final int SELECT_IMAGE_ACTIVITY_REQUEST_CODE = 101;

	private static final String TAG = PhotoOpenDialog.class.getName();

	private LinearLayout layoutPickPhoto;
	private LinearLayout layoutTakePhoto;

	private TutusoBaseFragmentActivity mActivity;


	public PhotoOpenDialog(TutusoBaseFragmentActivity context, int theme, int type) {
		super(context, theme);
		this.mActivity = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_open_photo);

		layoutPickPhoto = (LinearLayout) findViewById(R.id.layoutPickPhoto);
		layoutTakePhoto = (LinearLayout) findViewById(R.id.layoutTakePhoto);

		layoutPickPhoto.setOnClickListener(this);
		layoutTakePhoto.setOnClickListener(this);

		findViewById(R.id.btn_dialog_cancle).setOnClickListener(this);
	}

	private void pickPhoto() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		// Each call builds a file URI from the path returned by
		// MediaPathUtil.getOutputMediaFilePath().
		Uri uri = Uri.parse("file://" + MediaPathUtil.getOutputMediaFilePath());
		intent.setData(uri);
		Log.d(TAG, "pickPhoto: " + uri);
		intent.setType("image/*");
        mActivity.startActivityForResult(intent, SELECT_IMAGE_ACTIVITY_REQUEST_CODE);

		MobclickAgent.onEvent(mActivity, "Photo", "pick");
	}

	private void takePhoto() {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Uri uri = Uri.parse("file://" + MediaPathUtil.getOutputMediaFilePath());
		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		Log.d(TAG, "takePhoto: " + uri);

		// The URI is stored on the activity before the camera starts, so the host still has it
		// when the capture result arrives.
		mActivity.setCaptureUri(uri);
		mActivity.startActivityForResult(takePictureIntent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);

		MobclickAgent.onEvent(mActivity, "Photo", "take");
	}



	@Override
	public void onClick(View v) {
		// Every branch dismisses the dialog, and any other id only dismisses it.
		switch (v.getId()) {

		case R.id.btn_dialog_cancle:
			dismiss();
			break;

		case R.id.layoutTakePhoto:
			dismiss();
			takePhoto();
			break;

		case R.id.layoutPickPhoto:
			dismiss();
			pickPhoto();
			break;

		default:
			dismiss();			
			break;			
		}
	}
}
