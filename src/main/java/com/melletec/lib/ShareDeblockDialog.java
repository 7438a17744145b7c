/*
 * Shows a dialog asking the user to share the app to unlock further try-ons, then either opens a
 * share sheet or continues to the camera screen. The full constructor stores the try-on parameters
 * and calls init, which fills the title, share text and image from an online config JSON with
 * built-in fallbacks. setCalculateTime starts a once-a-second countdown on handler that keeps the
 * continue button hidden until it ends. onClick sends the share link to ShareDialog and the
 * continue button to CameraActivity with the stored parameters.
 */
package com.melletec.lib;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.umeng.analytics.MobclickAgent;
import com.melletec.R;
import com.melletec.changeface.activity.CameraActivity;
import com.melletec.util.ContactConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareDeblockDialog extends Dialog implements android.view.View.OnClickListener {
	private TextView mTitleTv;
	private TutusoBaseFragmentActivity mContext;
	private AQuery mAQuery;
	private Button mWaitButton;
	private Button mComeButton;
	/**
	 * waitTime is the live countdown value; waitTime1 is the configured start, default 4;
	 * waitCount is the try count shown in the title, default 5.
	 */
	private int waitTime = 4;
	private int waitTime1 = 4;
	private int waitCount = 5;
	private int imageId;
	private String modelImgUrl;
	private String maskFilePath;
	private String tbId;
	private Boolean isTaobao;
	private int productId;
	private String maskLoc;
	private String buyUrl;
	private String shareImgUrl;
	private String shareTitle;
	private String shareContent;
	private Bitmap bitmap;
	private boolean valid;

	/**
	 * Does not call init, so this constructor sets up no layout, share text or countdown buttons.
	 */
	public ShareDeblockDialog(TutusoBaseFragmentActivity context) {
		super(context);
		this.mContext = context;
	}

	public ShareDeblockDialog(TutusoBaseFragmentActivity context, String modelImgUrl, int theme, String maskFilePath, String maskLoc, String tbId, String buyUrl, Boolean isTaobao, int imageId, int prodId, boolean valid) {
		super(context, theme);
		this.mContext = context;
		this.maskFilePath = maskFilePath;
		this.maskLoc = maskLoc;
		this.tbId = tbId;
		this.buyUrl = buyUrl;
		this.isTaobao = isTaobao;
		this.imageId = imageId;
		this.productId = prodId;
		this.modelImgUrl = modelImgUrl;
		this.valid = valid;
		init();
	}

	/**
	 * 初始化分享解锁界面
	 */
	private void init() {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// 加载布局
		View view = inflater.inflate(R.layout.dialog_shareapp, null);
		this.setContentView(view);
		mAQuery = new AQuery(view);
		mTitleTv = (TextView) view.findViewById(R.id.shareapp_head);
		// Uses the dialog's own findViewById, which finds this view because setContentView ran
		// just above.
		findViewById(R.id.shareapp_text).setOnClickListener(this);
		mWaitButton = (Button) view.findViewById(R.id.shareapp_count);
		mComeButton = (Button) view.findViewById(R.id.shareapp_come);
		mComeButton.setOnClickListener(this);
		String str = "OH,NO!~你已经试穿5次了,要分享解锁才能继续试衣哟";
		// Local fallback image, shown when no image URL is configured and then passed on to
		// ShareDialog.
		bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.pic_share);
		// Keys are read in order, so if a later key such as title is missing, the JSONException
		// leaves time and count already set while the title text still shows the default count of
		// 5.
		if (MobclickAgent.getConfigParams(mContext, "shareapp_unlock") != null) {
			try {
				JSONObject obj = new JSONObject(MobclickAgent.getConfigParams(mContext, "shareapp_unlock"));
				waitTime1 = obj.getInt("time");
				waitCount = obj.getInt("count");
				shareTitle = obj.getString("title");
				shareContent = obj.getString("content");
				shareImgUrl = obj.getString("imgUrl");
				str = "OH,NO!~你已经试穿" + waitCount + "次了,要分享解锁才能继续试衣哟";
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		mTitleTv.setText(str);
		// Missing or empty config strings fall back to the built-in share title and content.
		if (shareTitle == null || shareTitle.isEmpty()) {
			shareTitle = "比证件照试衣更优的换脸试衣";
		}
		if (shareContent == null || shareContent.isEmpty()) {
			shareContent = "你的脸蛋模特身材，赶紧get新技能！";
		}
		mAQuery.id(R.id.shareapp_title).text(shareTitle);
		mAQuery.id(R.id.shareapp_content).text(shareContent);
		if (shareImgUrl != null && !shareImgUrl.isEmpty()) {
			mAQuery.id(R.id.shareapp_img).image(shareImgUrl);
		} else {
			mAQuery.id(R.id.shareapp_img).image(bitmap);
		}
	}

	public void setCalculateTime() {
		// Reset from the configured start on every call, because the handler sets waitTime back to
		// 4 when a run ends.
		waitTime = waitTime1;
		Message msg = handler.obtainMessage(1);
		handler.sendMessage(msg);
	}

	final Handler handler = new Handler() {
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case 1:
				// Decrements before showing, so a start of 4 shows 3, 2, 1 a second apart and
				// reveals the continue button on the fourth tick, about three seconds in; a start
				// of 1 reveals it at once.
				waitTime--;
				if (waitTime > 0) {
					mWaitButton.setVisibility(View.VISIBLE);
					mComeButton.setVisibility(View.GONE);
					mWaitButton.setText("等待" + waitTime + "秒");
					Message message = handler.obtainMessage(1);
					handler.sendMessageDelayed(message, 1000);// 一秒后继续发送消息进行下一次计数
				} else {
					waitTime = 4;
					mWaitButton.setVisibility(View.GONE);
					mComeButton.setVisibility(View.VISIBLE);
				}

				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.shareapp_text: {
			ShareDialog shareDialog;
			// A configured image URL is passed as the share image, otherwise the local bitmap is;
			// the share URL is also appended to the content for the plain-text form.
			if (shareImgUrl != null && !shareImgUrl.isEmpty()) {
				shareDialog = new ShareDialog(mContext, R.style.fourMenuDialog, "分享换脸试衣到...", ContactConfig.getShareDeblockUrl(), shareTitle, shareContent, shareContent + ContactConfig.getShareDeblockUrl(), shareImgUrl, null, true);
			} else {
				shareDialog = new ShareDialog(mContext, R.style.fourMenuDialog, "分享换脸试衣到...", ContactConfig.getShareDeblockUrl(), shareTitle, shareContent, shareContent + ContactConfig.getShareDeblockUrl(), null, bitmap, true);
			}
			Window dialogWindow = shareDialog.getWindow();
			dialogWindow.setGravity(Gravity.BOTTOM);
			// 从底部上移出来
			dialogWindow.setLayout(-1, -2);
			dialogWindow.setWindowAnimations(R.style.dialogAnim);
			shareDialog.show();
			// This dialog closes right after the share dialog is shown.
			dismiss();
		}
			break;
		case R.id.shareapp_come: {
			Intent intent = new Intent();
			intent.putExtra("maskFilePath", maskFilePath);
			intent.putExtra("modelImgUrl", modelImgUrl);
			intent.putExtra("maskLoc", maskLoc);
			intent.putExtra("tbId", tbId);
			intent.putExtra("buyUrl", buyUrl);
			intent.putExtra("isTaobao", isTaobao);
			intent.putExtra("imageId", imageId);
			intent.putExtra("productId", productId);
			intent.putExtra("valid", valid);
			intent.setClass(mContext, CameraActivity.class);
			// Request code 10007 identifies this launch in the calling activity's
			// onActivityResult.
			mContext.startActivityForResult(intent, 10007);
			dismiss();
		}
			break;
		default:
			dismiss();
			break;
		}
	}
}
