// Stand-in for ShareSDK's entry point.
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.wechat.friends.Wechat;

public class ShareSDK {

	/**
	 * Does nothing; ShareSDK's initSDK sets the SDK up.
	 */
	public static void initSDK(Context context) {
	}

	public static void stopSDK(Context context) {
	}

	public static Platform getPlatform(Context context, String name) {
		return "Wechat".equals(name) ? new Wechat() : new Platform(name);
	}

	public static void logDemoEvent(int event, Platform platform) {
	}
}
