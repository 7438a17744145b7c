/*
 * Dialog that shows a detail text with two image buttons and passes each tap to an
 * OnActivityEnterClickListener: one button for details, one for sharing.
 */
package com.melletec.lib;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melletec.R;

public class ActivityEnterDialog extends Dialog implements
		android.view.View.OnClickListener {
	private TutusoBaseFragmentActivity mContext;
	private ImageButton activityDetail, activityShare;
	private String activityDetailText;
	private OnActivityEnterClickListener onActivityEnterClickListener;

	/**
	 * This and the next constructor set no content view; only the three-argument one builds the
	 * layout.
	 */
	public ActivityEnterDialog(Context context) {
		super(context);
	}

	public ActivityEnterDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	/**
	 * The theme goes to Dialog. The text is stored before initView, which puts it into
	 * activity_detail_text.
	 */
	public ActivityEnterDialog(TutusoBaseFragmentActivity context, int theme,
			String activityDetailText) {
		super(context, theme);
		mContext = context;
		this.activityDetailText = activityDetailText;
		initView();
	}

	private void initView() {
		LayoutInflater inflator = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflator.inflate(R.layout.dialog_activity_enter, null);
		setContentView(view);
		activityDetail = (ImageButton) view
				.findViewById(R.id.share_activity_detail);
		activityShare = (ImageButton) view
				.findViewById(R.id.share_activity_current);
		TextView detailTextView = (TextView) view
				.findViewById(R.id.activity_detail_text);
		detailTextView.setText(activityDetailText);
		activityDetail.setOnClickListener(this);
		activityShare.setOnClickListener(this);
	}

	public void setOnActivityEnterClickListener(
			OnActivityEnterClickListener onActivityEnterClickListener) {
		this.onActivityEnterClickListener = onActivityEnterClickListener;
	}

	public interface OnActivityEnterClickListener {
		public void onShareClick();

		public void onDeatilClick();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.share_activity_detail: {
			onActivityEnterClickListener.onDeatilClick();
			break;
		}
		case R.id.share_activity_current: {
			onActivityEnterClickListener.onShareClick();
			break;
		}
		}
	}
}
