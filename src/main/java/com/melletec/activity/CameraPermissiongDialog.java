/*
 * A themed dialog that shows the camera-permission layout and closes itself when its OK view is
 * tapped. onCreate sets the content first, so the button lookup can find the view.
 */
package com.melletec.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.melletec.R;

/**
 * 相机打不开时的提示框
 */
public class CameraPermissiongDialog extends Dialog {

	public CameraPermissiongDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_camera_permission);
		findViewById(R.id.camera_permission_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
