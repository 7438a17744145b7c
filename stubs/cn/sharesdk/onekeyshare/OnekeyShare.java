// Stand-in for ShareSDK's OnekeyShare: show() answers "not shared" (the callback's onCancel).
package cn.sharesdk.onekeyshare;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

public class OnekeyShare {

	private String mPlatform;
	private PlatformActionListener mCallback;

	/**
	 * These setters drop their values, while OnekeyShare keeps them for the share it shows.
	 */
	public void setNotification(int icon, String title) {
	}

	public void setTitle(String title) {
	}

	public void setTitleUrl(String url) {
	}

	public void setText(String text) {
	}

	public void setImagePath(String path) {
	}

	public void setSite(String site) {
	}

	public void setSiteUrl(String url) {
	}

	public void setComment(String comment) {
	}

	public void setSilent(boolean silent) {
	}

	public void setPlatform(String platform) {
		mPlatform = platform;
	}

	public void setCallback(PlatformActionListener callback) {
		mCallback = callback;
	}

	public void show(Context context) {
		if (mCallback != null) {
			mCallback.onCancel(ShareSDK.getPlatform(context, mPlatform), Platform.ACTION_SHARE);
		}
	}
}
