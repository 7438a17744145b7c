// Stand-in for the Xiaomi push SDK's pushed message.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

public class MiPushMessage implements Serializable {

	private String mContent;
	private String mTopic;
	private String mAlias;

	public String getContent() {
		return mContent;
	}

	public void setContent(String content) {
		mContent = content;
	}

	public String getTopic() {
		return mTopic;
	}

	public void setTopic(String topic) {
		mTopic = topic;
	}

	public String getAlias() {
		return mAlias;
	}

	public void setAlias(String alias) {
		mAlias = alias;
	}
}
