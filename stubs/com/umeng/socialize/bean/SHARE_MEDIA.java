// Stand-in for Umeng social's platform enum.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	QQ, QZONE, SINA, WEIXIN, WEIXIN_CIRCLE;

	@Override
	public String toString() {
		return name().toLowerCase();
	}
}
