/*
 * Contact-and-feedback screen built on the Umeng feedback SDK. onCreate puts the saved plain
 * contact into the editor, shows the last update time when one exists, and raises the keyboard
 * when no contact is saved. The save button writes the edited contact back. If reply text was
 * entered, it is added to the default conversation, synced, and then the screen closes with a
 * slide animation. The custom action-bar back button closes the screen without saving.
 */
package com.melletec.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.DevReply;
import com.umeng.fb.model.Reply;
import com.umeng.fb.model.UserInfo;
import com.melletec.R;
import com.melletec.lib.TutusoBaseFragmentActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UmContactActivity extends TutusoBaseFragmentActivity {
	/**
	 * Key for plain string contact info.
	 */
	private static final String KEY_UMENG_CONTACT_INFO_PLAIN_TEXT = "plain";

	/**
	 * Created in onCreate; its default conversation receives the user's replies in sync().
	 */
	private FeedbackAgent agent;

	private EditText contactInfoEdit;
	private TextView lastUpdateAtText;
	private Button saveBtn;
	private EditText userReplyContentEdit;
	private Conversation defaultConversation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.umeng_fb_activity_contact);
		agent = new FeedbackAgent(this);
		defaultConversation = agent.getDefaultConversation();

		saveBtn = (Button) findViewById(R.id.umeng_fb_save);
		contactInfoEdit = (EditText) findViewById(R.id.umeng_fb_contact_info);
		lastUpdateAtText = (TextView) findViewById(R.id.umeng_fb_contact_update_at);
		userReplyContentEdit = (EditText) findViewById(R.id.umeng_fb_reply_content);
		// If getUserInfo or its contact map is null, the NullPointerException is caught here. That
		// skips the update-time label and keyboard setup, but the save listener below is still
		// attached.
		try {
			UserInfo info = agent.getUserInfo();
			String contact_info = info.getContact().get(
					KEY_UMENG_CONTACT_INFO_PLAIN_TEXT);
			contactInfoEdit.setText(contact_info);
			long time = agent.getUserInfoLastUpdateAt();
			// A time of 0 or less means the contact was never updated, so the label is hidden.
			if (time > 0) {
				Date date = new Date(time);
				String prefix = getResources().getString(R.string.umeng_fb_contact_update_at);
				lastUpdateAtText.setText(prefix + SimpleDateFormat.getDateTimeInstance().format(date));
				lastUpdateAtText.setVisibility(View.VISIBLE);
			} else {
				lastUpdateAtText.setVisibility(View.GONE);
			}
			if (contact_info == null || contact_info.equals("")) {
				contactInfoEdit.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					// SHOW_FORCED keeps the keyboard open for an empty contact field.
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				}

			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		saveBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					UserInfo info = agent.getUserInfo();
					// A null info or contact map is replaced with a new object, so saving works
					// before any contact exists.
					if (info == null)
						info = new UserInfo();
					Map<String, String> contact = info.getContact();
					if (contact == null)
						contact = new HashMap<String, String>();

					String contact_info = contactInfoEdit.getEditableText()
							.toString();
					contact.put(KEY_UMENG_CONTACT_INFO_PLAIN_TEXT,
							contact_info);
					info.setContact(contact);

					String content = userReplyContentEdit.getEditableText().toString()
							.trim();
					// An empty or whitespace-only reply saves only the edited contact and returns
					// before back(), so the screen stays open.
					if (content == null || content.equals("")) {
						agent.setUserInfo(info);
						return;
					}
					// The field is cleared before the reply is queued, so the same text cannot be
					// sent twice.
					userReplyContentEdit.getEditableText().clear();

					defaultConversation.addUserReply(content);
					// Uploads the queued reply; the listener's callbacks are empty, so no result
					// is shown on this screen.
					sync();
					agent.setUserInfo(info);

				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reached after a non-empty reply or after any exception in the block above, and
				// in both cases the screen closes.
				back();
			}
		});

		initActionbarView();
	}

	private void initActionbarView() {
		View customNav = LayoutInflater.from(this).inflate(
				R.layout.actionbar_sameproductlist, null);
		customNav.findViewById(R.id.same_list_back).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
		TextView tView = (TextView) customNav.findViewById(R.id.same_list_title);
		tView.setText(getResources().getString(R.string.recommend));
		ActionBar bar = getSupportActionBar();
		bar.setDisplayShowCustomEnabled(true);
		bar.setDisplayShowHomeEnabled(false);
		bar.setHomeButtonEnabled(false);
		bar.setDisplayHomeAsUpEnabled(false);
		bar.setDisplayShowTitleEnabled(false);
		bar.setCustomView(customNav);
	}

	void sync() {
		Conversation.SyncListener listener = new Conversation.SyncListener() {

			@Override
			public void onSendUserReply(List<Reply> replyList) {
			}

			@Override
			public void onReceiveDevReply(List<DevReply> replyList) {
			}
		};
		defaultConversation.sync(listener);
	}

	@SuppressLint("NewApi")
	void back() {
		finish();
		// overridePendingTransition exists from API 5. Calling it right after finish() applies the
		// slide-out animation to this exit.
		if (android.os.Build.VERSION.SDK_INT > 4) {
			overridePendingTransition(R.anim.umeng_fb_slide_in_from_left,
					R.anim.umeng_fb_slide_out_from_right);
		}
	}

}
