// Stand-in for Umeng feedback's conversation: keeps the user's replies, no developer replies.
package com.umeng.fb.model;

import java.util.ArrayList;
import java.util.List;

public class Conversation {

	public interface SyncListener {
		void onSendUserReply(List<Reply> replyList);

		void onReceiveDevReply(List<DevReply> replyList);
	}

	private final List<Reply> mReplies = new ArrayList<Reply>();

	public void addUserReply(String content) {
		mReplies.add(new Reply(content));
	}

	public void sync(SyncListener listener) {
		listener.onSendUserReply(new ArrayList<Reply>(mReplies));
		listener.onReceiveDevReply(new ArrayList<DevReply>());
	}
}
