/*
 * Xiaomi push receiver. Pushed content is parsed as JSON, and its targetActivity value picks which
 * screen to open with the given url (and title). Command results, such as register, alias, topic
 * and accept-time, are stored in fields, but only when they succeed. Topic or alias from a message
 * are also recorded.
 */
package com.melletec.lib;

import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.mipush.sdk.ErrorCode;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.melletec.activity.PushActivity;
import com.melletec.activity.SearchTextActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class XiaoMiPushMessageReceiver extends PushMessageReceiver {
	private String mRegId;
    private long mResultCode = -1;
    private String mReason;
    private String mCommand;
    private String mMessage;
    private String mTopic;
    private String mAlias;
    private String mStartTime;
    private String mEndTime;
    private String mUrl;
    private String mTitle;
    private String mSkipString;
    private String targetActivity;
    private boolean isXiaoMiPushOpen = false;


    @Override
    public void onReceiveMessage(Context context, MiPushMessage message) {
    	// Parse errors are caught and printed, and the topic or alias below is still recorded.
    	mMessage = message.getContent();
        String contentString = message.getContent().toString();
        try {
			JSONObject jsonObject = new JSONObject(message.getContent().toString());
	        // The key is read only when its name appears in the raw text; otherwise targetActivity
	        // keeps the value the field already holds.
	        if (contentString.contains("targetActivity")) {
				targetActivity = jsonObject.getString("targetActivity");
			}
	        // PushActivity needs "url", and SearchTextActivity needs "url" and "title". A missing
	        // key throws JSONException, and then nothing is started.
	        if ("PushActivity".equals(targetActivity)) {
				mUrl = jsonObject.getString("url");
				PushActivity.startActivity(context, mUrl, "", true);
			} else if ("SearchTextActivity".equals(targetActivity)) {
				mUrl = jsonObject.getString("url");
				mTitle = jsonObject.getString("title");
				SearchTextActivity.startActivity(context, "", false, mUrl, mTitle, true);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
        // A topic takes priority; the alias is recorded only when there is no topic.
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        }
    }
    
    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // Missing or short argument lists give null for the absent positions.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        if ("register".equals(command)) {
            if (message.getResultCode() == ErrorCode.SUCCESS) {
                mRegId = cmdArg1;
            }
        } else if ("set-alias".equals(command)) {
            if (message.getResultCode() == ErrorCode.SUCCESS) {
                mAlias = cmdArg1;
            }
        } else if ("unset-alias".equals(command)) {
            // On success the first argument is stored here as well.
            if (message.getResultCode() == ErrorCode.SUCCESS) {
                mAlias = cmdArg1;
            }
        } else if (MiPushClient.COMMAND_SUBSCRIBE_TOPIC.equals(command)) {
            if (message.getResultCode() == ErrorCode.SUCCESS) {
                mTopic = cmdArg1;
            }
        } else if (MiPushClient.COMMAND_UNSUBSCRIBE_TOPIC.equals(command)) {
            if (message.getResultCode() == ErrorCode.SUCCESS) {
                mTopic = cmdArg1;
            }
        } else if ("accept-time".equals(command)) {
            // The first two arguments are stored as the accepted start and end times.
            if (message.getResultCode() == ErrorCode.SUCCESS) {
                mStartTime = cmdArg1;
                mEndTime = cmdArg2;
            }
        }
    }

}
