// Stand-in for ShareSDK's WeChat friends platform.
package cn.sharesdk.wechat.friends;

import cn.sharesdk.framework.Platform;

public class Wechat extends Platform {

	public static class ShareParams extends Platform.ShareParams {
		public String title;
		public String text;
		public int shareType;
		public String imagePath;
	}

	public Wechat() {
		super("Wechat");
	}
}
