/*
 * Builds the share panel in its constructor: it picks the share picture, wires the four platform
 * buttons and the cancel button to onClick, and docks the window at the bottom of the screen. A
 * tap dismisses the dialog. For a platform button, share then packs the title, link, picture and
 * that platform's text, posts it through the social service and reports the result in a toast.
 */
package com.melletec.lib;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;
import com.umeng.socialize.media.SimpleShareContent;
import com.umeng.socialize.media.UMImage;
import com.melletec.R;
import com.melletec.TutusoConfig;

/**
 * 分享面板：微信、朋友圈、QQ空间、新浪微博。Weibo gets its own text; the picture is the image url or,
 * without one, the bitmap. With isUnlock set, a completed share (status 200) unlocks the
 * change-face trial (isShared = "share").
 */
public class ShareDialog extends Dialog implements View.OnClickListener {
	private Activity mActivity;
	private UMSocialService mController;
	private String mUrl, mTitle, mContent, mSinaContent;
	private UMImage mImage;
	private boolean isUnlock;

	public ShareDialog(Activity activity, int theme, String head, String url, String title,
			String content, String sinaContent, String imgUrl, Bitmap bitmap, boolean isUnlock) {
		super(activity, theme);
		this.mActivity = activity;
		this.mUrl = url;
		this.mTitle = title;
		this.mContent = content;
		this.mSinaContent = sinaContent;
		this.isUnlock = isUnlock;
		// An image url wins over the bitmap; with neither, the shared content carries no picture.
		if (imgUrl != null) {
			mImage = new UMImage(activity, imgUrl);
		} else if (bitmap != null) {
			mImage = new UMImage(activity, bitmap);
		}
		// The descriptor string selects the social service instance that the share content is set
		// on.
		mController = UMServiceFactory.getUMSocialService("com.umeng.share");
		setContentView(R.layout.dialog_share);
		// A null head keeps the layout's own header text.
		if (head != null) {
			((TextView) findViewById(R.id.share_head)).setText(head);
		}
		findViewById(R.id.share_weixin).setOnClickListener(this);
		findViewById(R.id.share_circle).setOnClickListener(this);
		findViewById(R.id.share_qzone).setOnClickListener(this);
		findViewById(R.id.share_sina).setOnClickListener(this);
		findViewById(R.id.share_cancel).setOnClickListener(this);
		// These window settings, made after setContentView, place the panel at the screen bottom
		// at full width and only as tall as its content.
		Window window = getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	public void onClick(View v) {
		// Dismissing first means the cancel button, which has no case, only closes the panel.
		dismiss();
		switch (v.getId()) {
		case R.id.share_weixin:
			share(SHARE_MEDIA.WEIXIN, mContent);
			break;
		case R.id.share_circle:
			share(SHARE_MEDIA.WEIXIN_CIRCLE, mContent);
			break;
		case R.id.share_qzone:
			share(SHARE_MEDIA.QZONE, mContent);
			break;
		case R.id.share_sina:
			share(SHARE_MEDIA.SINA, mSinaContent);
			break;
		default:
			break;
		}
	}

	private void share(SHARE_MEDIA platform, String text) {
		SimpleShareContent content = new SimpleShareContent();
		content.setShareContent(text);
		content.setTitle(mTitle);
		content.setTargetUrl(mUrl);
		content.setShareImage(mImage);
		// The content is set on the shared controller before each post, so what gets posted is the
		// text for the latest tap's platform.
		mController.setShareMedia(content);
		mController.postShare(mActivity, platform, new SnsPostListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
				// Any other code counts as failure; the unlock preference is written only on
				// success, and only when this dialog was created for unlocking.
				if (eCode == 200) {
					if (isUnlock) {
						TutusoConfig.savePreference("isShared", "share");
					}
					Toast.makeText(mActivity, "分享成功", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(mActivity, "分享失败", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
