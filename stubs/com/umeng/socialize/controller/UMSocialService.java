// Stand-in for Umeng social's service. Sign-in authorises a local account (uid, name and avatar from
// the stand-ins' settings file, keys social_uid / social_name / social_avatar; a system property
// umeng.social.<key> overrides one) and keeps the authorised platforms in the app's preferences.
// Shares answer "not shared" (UMServiceFactory.setShareResult changes that for a test); the last
// share is kept in lastShare*.
package com.umeng.socialize.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.SimpleShareContent;
import com.umeng.socialize.media.UMImage;

import java.util.HashMap;
import java.util.Map;

public class UMSocialService {

	public static SHARE_MEDIA lastSharePlatform;
	public static String lastShareText, lastShareTitle, lastShareUrl;
	public static UMImage lastShareImage;

	private final SimpleShareContent mContent = new SimpleShareContent();

	public SocializeConfig getConfig() {
		return new SocializeConfig();
	}

	private static SharedPreferences prefs(Context ctx) {
		return ctx.getSharedPreferences("umeng_socialize_stub", Context.MODE_PRIVATE);
	}

	private static String account(Context ctx, String key) {
		String value = System.getProperty("umeng.social." + key);
		return value != null ? value : MobclickAgent.getConfigParams(ctx, "social_" + key);
	}

	/**
	 * Opens no sign-in screen and never calls onError or onCancel, unlike Umeng's, which does when
	 * sign-in fails or is cancelled.
	 */
	public void doOauthVerify(Context ctx, SHARE_MEDIA platform, SocializeListeners.UMAuthListener listener) {
		listener.onStart(platform);
		prefs(ctx).edit().putBoolean(platform.toString(), true).commit();
		String uid = account(ctx, "uid");
		Bundle value = new Bundle();
		value.putString("uid", uid);
		value.putString("access_token", "local_token_" + uid);
		if (platform == SHARE_MEDIA.WEIXIN) {
			value.putString("refresh_token", "local_refresh_" + uid);
		}
		listener.onComplete(value, platform);
	}

	public void getPlatformInfo(Context ctx, SHARE_MEDIA platform, SocializeListeners.UMDataListener listener) {
		listener.onStart();
		if (!prefs(ctx).getBoolean(platform.toString(), false)) {
			listener.onComplete(-101, null);
			return;
		}
		String uid = account(ctx, "uid"), name = account(ctx, "name"), avatar = account(ctx, "avatar");
		Map<String, Object> info = new HashMap<String, Object>();
		if (platform == SHARE_MEDIA.WEIXIN) {
			info.put("openid", uid);
			info.put("nickname", name);
			info.put("headimgurl", avatar);
		} else {
			info.put("uid", uid);
			info.put("screen_name", name);
			info.put("profile_image_url", avatar);
		}
		listener.onComplete(200, info);
	}

	public void deleteOauth(Context ctx, SHARE_MEDIA platform, SocializeListeners.SocializeClientListener listener) {
		listener.onStart();
		if (platform != null) {
			prefs(ctx).edit().remove(platform.toString()).commit();
		}
		listener.onComplete(200, new SocializeEntity());
	}

	public void setShareMedia(SimpleShareContent content) {
		mContent.setShareContent(content.text);
		mContent.setTitle(content.title);
		mContent.setTargetUrl(content.targetUrl);
		mContent.setShareImage(content.image);
	}

	/**
	 * Unlike Umeng, which posts to the platform and may open its screens, this only records the
	 * content and reports at once.
	 */
	public void postShare(Context ctx, SHARE_MEDIA platform, SocializeListeners.SnsPostListener listener) {
		lastSharePlatform = platform;
		lastShareText = mContent.text;
		lastShareTitle = mContent.title;
		lastShareUrl = mContent.targetUrl;
		lastShareImage = mContent.image;
		if (listener != null) {
			listener.onStart();
			listener.onComplete(platform, UMServiceFactory.sShareResult, new SocializeEntity());
		}
	}
}
