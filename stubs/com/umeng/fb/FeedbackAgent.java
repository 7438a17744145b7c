// Stand-in for Umeng feedback's agent: keeps the user info in memory, sends nothing.
package com.umeng.fb;

import android.content.Context;

import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.UserInfo;

public class FeedbackAgent {

	private static UserInfo sUserInfo;
	private static long sUpdateAt;

	public FeedbackAgent(Context context) {
	}

	public Conversation getDefaultConversation() {
		return new Conversation();
	}

	public UserInfo getUserInfo() {
		return sUserInfo;
	}

	public long getUserInfoLastUpdateAt() {
		return sUpdateAt;
	}

	public void setUserInfo(UserInfo info) {
		sUserInfo = info;
		sUpdateAt = System.currentTimeMillis();
	}
}
