package com.melletec.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melletec.R;
import com.melletec.adapter.AdAppAdapter;
import com.melletec.lib.TutusoBaseFragmentActivity;
import com.melletec.service.SimpleDownloadManager;

/**
 * The fifth tab: the promoted apps of the online parameters, each downloadable through
 * SimpleDownloadManager (it registers its completion receiver on this screen, unregistered on destroy).
 */
public class SettingActivity extends TutusoBaseFragmentActivity {

	private SimpleDownloadManager mDownloadMgr;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		mDownloadMgr = new SimpleDownloadManager(this);
		ListView list = (ListView) findViewById(R.id.setting_list);
		list.setAdapter(new AdAppAdapter(this, mDownloadMgr));
	}

	@Override
	protected void onResume() {
		// A tab: the host's action bar shows this tab's centred title.
		View customNav = LayoutInflater.from(this).inflate(R.layout.actionbar_title_center, null);
		((TextView) customNav.findViewById(R.id.actionbar_title)).setText(R.string.info_setting);
		((TutusoBaseFragmentActivity) getParent()).getSupportActionBar().setCustomView(customNav);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mDownloadMgr.getReceiver());
		super.onDestroy();
	}
}
