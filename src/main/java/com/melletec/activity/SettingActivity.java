package com.melletec.activity;

import android.app.DownloadManager;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ListView;

import com.melletec.R;
import com.melletec.adapter.AdAppAdapter;
import com.melletec.lib.TutusoBaseFragmentActivity;
import com.melletec.service.SimpleDownloadManager;

/**
 * The fifth tab: the promoted apps of the online parameters, each downloadable through
 * SimpleDownloadManager, whose completion receiver lives as long as this screen.
 */
public class SettingActivity extends TutusoBaseFragmentActivity {

	private SimpleDownloadManager mDownloadMgr;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		mDownloadMgr = new SimpleDownloadManager(this);
		registerReceiver(mDownloadMgr.getReceiver(), new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		ListView list = (ListView) findViewById(R.id.setting_list);
		list.setAdapter(new AdAppAdapter(this, mDownloadMgr));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mDownloadMgr.getReceiver());
		super.onDestroy();
	}
}
