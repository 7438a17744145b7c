/*
 * A themed dialog showing the progress layout. setCancelable(false) keeps the back key and outside
 * taps from closing it, so code must dismiss it.
 */
package com.melletec.changeface.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.melletec.R;

/**
 * 合成换脸图片时显示的进度框
 */
public class ProgressBarDialog extends Dialog {

	public ProgressBarDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_progress_bar);
		setCancelable(false);
	}
}
