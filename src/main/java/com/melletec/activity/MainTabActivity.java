/*
 * Shows five screens as tabs inside one activity: a TabHost backed by a LocalActivityManager runs
 * each tab as a child activity started from an Intent. setCurrentTab switches the tab and saves
 * its index under "tab" in the application's global vars, and onResume reads that index back, so
 * the tab shown survives pause and resume. onCreate also saves a push message's content to shared
 * preferences, may run an update check, registers a connectivity receiver that keeps
 * TutusoConfig.isWifi current, and reloads favourites for a logged-in user. finish needs two calls
 * within two seconds before it ends the process.
 */
package com.melletec.activity;

import android.annotation.SuppressLint;
import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.Toast;

import com.readystatesoftware.notificationlog.Log;
import com.umeng.update.UmengUpdateAgent;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.melletec.R;
import com.melletec.TutusoApplication;
import com.melletec.TutusoConfig;
import com.melletec.lib.SimpleSideDrawer;
import com.melletec.lib.TutusoBaseFragmentActivity;
import com.melletec.object.Product;
import com.melletec.object.User;
import com.melletec.service.ICallback;
import com.melletec.service.UserService;
import com.melletec.util.UmengStatisticsUrl;

import java.util.List;

public class MainTabActivity extends TutusoBaseFragmentActivity implements TabHost.OnTabChangeListener, View.OnClickListener {
	/**
	 * Each index equals the position at which onCreate adds its tab (home, like, category,
	 * collect, more), so setCurrentTab and onTabChanged map indices and tab tags one to one.
	 */
	static final int TAB_INDEX_HOME = 0;
	static final int TAB_INDEX_GUESSLIKE = 1;
	static final int TAB_INDEX_CATEGORY = 2;
	static final int TAB_INDEX_COLLECT = 3;
	static final int TAB_INDEX_SETTING = 4;

	private TabHost mTabHost;
	private LocalActivityManager mLocalActivityManager;

	private DataReceiver dataReceiver;
	private int currentTab;
	private TutusoApplication mApplication;
	private SimpleSideDrawer simpleSideDrawer;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is applied before setContentView, so the inflated layout picks up the female
		// or male style.
		if(TutusoConfig.getGender() == TutusoConfig.Female){
			this.setTheme(R.style.TutusoTheme);
		}else{
			this.setTheme(R.style.TutusoThemeMale);
		}
		this.setContentView(R.layout.activity_main_tab);

		mApplication = (TutusoApplication) mThis.getApplication();

		mTabHost = (TabHost) findViewById(android.R.id.tabhost);

		// 接收小米推送信息，保存其中的tab值
		Intent i = getIntent();
		// A push message's content is stored as a string under "mainActivity_tab" in the private
		// "mainActivity" preferences; commit writes it synchronously.
		MiPushMessage message = (MiPushMessage) i.getSerializableExtra("key_message");
		if (null != message) {
			SharedPreferences mainSp = this.getSharedPreferences("mainActivity", MODE_PRIVATE);
			SharedPreferences.Editor mainEditor = mainSp.edit();
			mainEditor.putString("mainActivity_tab", message.getContent().toString()).commit(); // 保存tab值
		}

		// The second argument true keeps a separate activity per tab, only the shown one resumed.
		// setup(LocalActivityManager) must run before any addTab whose content is an Intent, or
		// TabHost rejects the tab.
		mLocalActivityManager = new LocalActivityManager(this, true);
		mLocalActivityManager.dispatchResume();
		mTabHost.setup(mLocalActivityManager);

		TabWidget widget = (TabWidget) this.findViewById(android.R.id.tabs);
		// The widget is forced visible and its bottom strip disabled; the indicators are the
		// custom views inflated below.
		widget.setVisibility(View.VISIBLE);
		widget.setStripEnabled(false);

		View tabFirst, tabSecond, tabThird, tabFourth, tabFifth;
		if (TutusoConfig.getGender() == TutusoConfig.Female) {
			tabFirst = getLayoutInflater().inflate(R.layout.tab_btn_home, null);
			tabSecond = getLayoutInflater().inflate(R.layout.tab_btn_yourlike, null);
			tabThird = getLayoutInflater().inflate(R.layout.tab_btn_category, null);
			tabFourth = getLayoutInflater().inflate(R.layout.tab_btn_collect, null);
			tabFifth = getLayoutInflater().inflate(R.layout.tab_btn_more, null);

		} else {
			tabFirst = getLayoutInflater().inflate(R.layout.tab_btn_home_male, null);
			tabSecond = getLayoutInflater().inflate(R.layout.tab_btn_yourlike_male, null);
			tabThird = getLayoutInflater().inflate(R.layout.tab_btn_category_male, null);
			tabFourth = getLayoutInflater().inflate(R.layout.tab_btn_collect_male, null);
			tabFifth = getLayoutInflater().inflate(R.layout.tab_btn_more_male, null);
		}
		// The home and like tabs check for an update as this activity was told to.
		boolean checkUpdate = getIntent().getBooleanExtra("checkUpdate", true);
		// The home and like tabs both run MainActivity and differ only in the "isMain" extra (true
		// for home, false for like).
		mTabHost.addTab(mTabHost
				.newTabSpec("home")
				.setIndicator(
						tabFirst)
				.setContent(new Intent(this, MainActivity.class).addFlags(
						Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("isMain", true).putExtra("checkUpdate", checkUpdate)));
		mTabHost.addTab(mTabHost.newTabSpec("like").setIndicator(tabSecond)
				.setContent(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("isMain", false).putExtra("checkUpdate", checkUpdate)));
		mTabHost.addTab(mTabHost.newTabSpec("category").setIndicator(tabThird)
				.setContent(new Intent(this, CategoryActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));
		mTabHost.addTab(mTabHost.newTabSpec("collect").setIndicator(tabFourth)
				.setContent(new Intent(this, CollectActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));
		mTabHost.addTab(mTabHost.newTabSpec("more").setIndicator(tabFifth)
				.setContent(new Intent(this, SettingActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));

		mTabHost.setOnTabChangedListener(this);

		// 检测版本更新
		if (checkUpdate) {
			UmengUpdateAgent.setUpdateCheckConfig(false);
			// With the Wi-Fi-only restriction turned off, the check also runs on mobile data.
			UmengUpdateAgent.setUpdateOnlyWifi(false);
			UmengUpdateAgent.update(this);
		}
		// This stores 0 under "tab", so the onResume that follows creation reads 0 back and opens
		// on home.
		setCurrentTab(TAB_INDEX_HOME);

		// 监听网络状态变化
		dataReceiver = new DataReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(dataReceiver, filter);

		// 登录后刷新收藏夹
		final UserService userService = new UserService(this);
		if (userService.isAuthed()) {
			// The favourites are listed only after login succeeds, and both callbacks are empty:
			// errors from login or listFav are dropped, and the list is not used here.
			userService.login(new ICallback<User>() {

				@Override
				public void onSuccess(User data) {
					userService.listFav(new ICallback<List<Product>>() {

						@Override
						public void onError(int code, Exception ex) {
						}

						@Override
						public void onSuccess(List<Product> data) {
						}
					});
				}

				@Override
				public void onError(int code, Exception ex) {
				}
			});
		}

		// 统计每天女用户和男用户数目
		UmengStatisticsUrl.recordUserGenderDay(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 回到原位置
		currentTab = mApplication.getGlobalVars().getInt("tab");
		setCurrentTab(currentTab);
		// 当前tab的activity随本activity暂停、恢复（如首页超时刷新）
		mLocalActivityManager.dispatchResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		mLocalActivityManager.dispatchPause(isFinishing());
	}

	/**
	 * 设置当前选中的tab，参数值为TAB_INDEX_XXX
	 * @param index
	 */
	@SuppressLint("NewApi")
	public void setCurrentTab(int index) {
		// An index outside 0–4 matches no case, so neither the shown tab nor the stored "tab"
		// value changes.
		switch (index) {
			case TAB_INDEX_HOME:
				mTabHost.setCurrentTab(0);
				mApplication.getGlobalVars().putInt("tab", TAB_INDEX_HOME);
				break;
			case TAB_INDEX_GUESSLIKE:
				mTabHost.setCurrentTab(1);
				mApplication.getGlobalVars().putInt("tab", TAB_INDEX_GUESSLIKE);
				break;
			case TAB_INDEX_CATEGORY:
				mTabHost.setCurrentTab(2);
				mApplication.getGlobalVars().putInt("tab", TAB_INDEX_CATEGORY);
				break;
			case TAB_INDEX_COLLECT:
				mTabHost.setCurrentTab(3);
				mApplication.getGlobalVars().putInt("tab", TAB_INDEX_COLLECT);
				break;
			case TAB_INDEX_SETTING:
				mTabHost.setCurrentTab(4);
				mApplication.getGlobalVars().putInt("tab", TAB_INDEX_SETTING);
				break;
		}
	}

	private long exitTime = 0;

	@Override
	public void finish() { // 更换性别 不退出
		// If the gender-change flag is set, it is cleared and the activity finishes normally.
		// Otherwise a second call within 2000 ms exits. Example: exitTime 0 and a call at t=10000
		// gives 10000 > 2000, so a toast shows and exitTime becomes 10000; a call at 11500 gives
		// 1500, so the activity finishes and the process is killed; a call at 12500 instead would
		// give 2500 and show the toast again.
		if (TutusoConfig.isChangeGender) {
			TutusoConfig.isChangeGender = false;
			super.finish();
		} else {
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), R.string.logout, Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				super.finish();
				// 在android.os包中提供了方法直接获取当前程序的PID
				int pid = android.os.Process.myPid();
				// 杀死自身
				android.os.Process.killProcess(pid);
				currentTab = TAB_INDEX_HOME;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 各tab的activity随本activity销毁（释放其注册的广播接收器等）
		mLocalActivityManager.dispatchDestroy(isFinishing());
		// The receiver is registered in onCreate; this check skips unregistering when it was never
		// created.
		if (dataReceiver != null) {
			this.unregisterReceiver(dataReceiver);
		}
	}

	private class DataReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any active network other than Wi-Fi sets isWifi to false. If there is no active
			// network or it is unavailable, isWifi keeps its old value and only a toast is shown.
			if (context != null) {
				ConnectivityManager mConnectivityManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
				if (mNetworkInfo != null && mNetworkInfo.isAvailable()) {
					if (mNetworkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
						TutusoConfig.isWifi = false;
					} else {
						TutusoConfig.isWifi = true;
					}
				} else {
					Toast.makeText(MainTabActivity.this, "没有网络连接", Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	@Override
	public void onTabChanged(String tabId) {
		// tabId is the tag given to newTabSpec in onCreate, so a tag not listed here is only
		// logged. Calling setCurrentTab from here does not loop, because TabHost ignores a request
		// for the tab that is already current.
		Log.i("MainTabActivity", tabId);

		if (tabId.equals("home")) {
			setCurrentTab(TAB_INDEX_HOME);
			UmengStatisticsUrl.recordTab(this, getResources().getString(R.string.info_main));
		} else if (tabId.equals("like")) {
			setCurrentTab(TAB_INDEX_GUESSLIKE);
			// The like tab is recorded under a different statistics label for each gender.
			if(TutusoConfig.getGender() == TutusoConfig.Female){
				UmengStatisticsUrl.recordTab(this, getResources().getString(R.string.info_changefaces));
			}else{
				UmengStatisticsUrl.recordTab(this, getResources().getString(R.string.info_youlike));
			}
		} else if (tabId.equals("category")) {
			setCurrentTab(TAB_INDEX_CATEGORY);
			UmengStatisticsUrl.recordTab(this, getResources().getString(R.string.info_search));
		} else if (tabId.equals("collect")) {
			setCurrentTab(TAB_INDEX_COLLECT);
			UmengStatisticsUrl.recordTab(this, getResources().getString(R.string.info_my));
		} else if (tabId.equals("more")) {
			setCurrentTab(TAB_INDEX_SETTING);
			UmengStatisticsUrl.recordTab(this, getResources().getString(R.string.info_setting));
		}

	}

	@Override
	public void onClick(View v) {
		// search_rl opens text search with an empty query; search_photo_button calls
		// choosePhotoActivity with 1. Both are logged to statistics first.
		switch (v.getId()) {

			case R.id.search_rl:
				UmengStatisticsUrl.recordPressSearch(this, getString(R.string.info_mainPageTextSearch));
				SearchTextInputActivity.startActivity(this, "");
				break;

			case R.id.search_photo_button:
				UmengStatisticsUrl.recordPressSearch(this, getString(R.string.info_mainPagePicSearch));
				choosePhotoActivity(1);
				break;
		}
	}

}
