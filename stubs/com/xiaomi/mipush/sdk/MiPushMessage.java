// Stand-in for the Xiaomi push SDK's pushed message: content only (no topic or alias is ever set).
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

public class MiPushMessage implements Serializable {

	private String mContent;

	public String getContent() {
		return mContent;
	}

	public void setContent(String content) {
		mContent = content;
	}

	public String getTopic() {
		return null;
	}

	public String getAlias() {
		return null;
	}
}
