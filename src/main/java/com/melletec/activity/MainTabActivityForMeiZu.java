/*
 * Variant of the tabbed main screen that hides the TabWidget and switches tabs through
 * options-menu items in the action bar. A TabHost with a LocalActivityManager runs the five tabs
 * as child activities. setCurrentTab saves the index under "tab" in the application's global vars
 * and invalidates the menu, so onPrepareOptionsMenu and refreshTabIcon redraw each tab icon as
 * active or inactive. onResume restores the saved index. Push-message storage, the update check,
 * the connectivity receiver, the favourites refresh and the two-press exit in finish work the same
 * as in the standard tab activity.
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

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.umeng.update.UmengUpdateAgent;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.melletec.R;
import com.melletec.TutusoApplication;
import com.melletec.TutusoConfig;
import com.melletec.lib.TutusoBaseFragmentActivity;
import com.melletec.object.Product;
import com.melletec.object.User;
import com.melletec.service.ICallback;
import com.melletec.service.UserService;
import com.melletec.util.UmengStatisticsUrl;

import java.util.List;

public class MainTabActivityForMeiZu extends TutusoBaseFragmentActivity {
	/**
	 * These indices match the order in which the tabs are added in onCreate, and refreshTabIcon
	 * compares them with mTabHost.getCurrentTab().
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(TutusoConfig.getGender() == TutusoConfig.Female){
			this.setTheme(R.style.TutusoTheme);
		}else{
			this.setTheme(R.style.TutusoThemeMale);
		}
		this.setContentView(R.layout.activity_main_tab_meizu);
		
		mApplication = (TutusoApplication) mThis.getApplication();

		mTabHost = (TabHost) findViewById(android.R.id.tabhost);

		// 接收小米推送信息，保存其中的tab值
		Intent i = getIntent();
		// The push content is kept as a string under "mainActivity_tab" in the private
		// "mainActivity" preferences.
		MiPushMessage message = (MiPushMessage) i.getSerializableExtra("key_message");
		if (null != message) {
			SharedPreferences mainSp = this.getSharedPreferences("mainActivity", MODE_PRIVATE);
			SharedPreferences.Editor mainEditor = mainSp.edit();
			mainEditor.putString("mainActivity_tab", message.getContent().toString()).commit(); // 保存tab值
		}

		// The second argument true keeps a separate activity per tab, only the shown one resumed.
		// setup(LocalActivityManager) must come before adding tabs whose content is an Intent.
		mLocalActivityManager = new LocalActivityManager(this, true);
		mLocalActivityManager.dispatchResume();
		mTabHost.setup(mLocalActivityManager);

		
		// The home and like tabs check for an update as this activity was told to.
		boolean checkUpdate = getIntent().getBooleanExtra("checkUpdate", true);
		// The indicators are plain string labels, because the widget is hidden and the menu icons
		// show the position instead.
		mTabHost.addTab(mTabHost.newTabSpec("home").
				setIndicator(getString(R.string.home)).
				setContent(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("isMain", true).putExtra("checkUpdate", checkUpdate)));
		// Only the like tab's label depends on gender; its content Intent is the same for both
		// genders.
		if (TutusoConfig.getGender() == TutusoConfig.Female) {
			mTabHost.addTab(mTabHost.newTabSpec("like").
					setIndicator(getString(R.string.info_changefaces)).
					setContent(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("isMain", false).putExtra("checkUpdate", checkUpdate)));
		} else {
			mTabHost.addTab(mTabHost.newTabSpec("like").
					setIndicator(getString(R.string.info_youlike)).
					setContent(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("isMain", false).putExtra("checkUpdate", checkUpdate)));
		}
		mTabHost.addTab(mTabHost.newTabSpec("category").
				setIndicator(getString(R.string.category)).
				setContent(new Intent(this, CategoryActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));
		mTabHost.addTab(mTabHost.newTabSpec("collect").
				setIndicator(getString(R.string.collect)).
				setContent(new Intent(this, CollectActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));
		mTabHost.addTab(mTabHost.newTabSpec("more").
				setIndicator(getString(R.string.more)).
				setContent(new Intent(this, SettingActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));

		// tab切换通过actionbar菜单完成，隐藏TabWidget
		TabWidget widget = (TabWidget) this.findViewById(android.R.id.tabs);
		// GONE removes the widget from layout, so tab content takes its space and tabs change only
		// through setCurrentTab.
		widget.setVisibility(View.GONE);

		// 检测版本更新
		if (checkUpdate) {
			UmengUpdateAgent.setUpdateCheckConfig(false);
			// The update check is also allowed on mobile data.
			UmengUpdateAgent.setUpdateOnlyWifi(false);
			UmengUpdateAgent.update(this);
		}
		// This stores 0 under "tab", so the first onResume restores the home tab.
		setCurrentTab(TAB_INDEX_HOME);

		// 监听网络状态变化
		dataReceiver = new DataReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(dataReceiver, filter);

		// 登录后刷新收藏夹
		final UserService userService = new UserService(this);
		if (userService.isAuthed()) {
			// The favourites are fetched after a successful login; both callbacks ignore their
			// results and errors.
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The tab items come from the tab_menu resource and must be in group tab_group, or both
		// icon refresh and selection ignore them.
		getSupportMenuInflater().inflate(R.menu.tab_menu, menu);
		return true;
	}

	/**
	 * 根据当前位置，刷新actionbar中tab的icon
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Non-tab items in the menu are skipped. Example: with a male user on tab 2, the category
		// item gets man_active_category_meizu and home gets icon_home2.
		for (int i = 0; i < menu.size(); ++i) {
			int currentId = mTabHost.getCurrentTab();
			MenuItem item = menu.getItem(i);
			if (item.getGroupId() != R.id.tab_group) {
				continue;
			}
			refreshTabIcon(item, currentId);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	private void refreshTabIcon(MenuItem item, int currId) {
		if (item.getGroupId() != R.id.tab_group) {
			return;
		}
		// The active icon is chosen by gender and each inactive icon is fixed. For the guess item
		// both outer branches run the same expression, so its inactive icon is woman_face_meizu
		// for either gender.
		switch (item.getItemId()) {
			case R.id.tab_menu_home: {
				item.setIcon(currId == TAB_INDEX_HOME ? 
						TutusoConfig.getGender()==TutusoConfig.Female ?R.drawable.woman_active_home2 :R.drawable.man_active_guang_meizu :
							R.drawable.icon_home2);
				break;
			}
			case R.id.tab_menu_guess: {
				if(TutusoConfig.getGender() == TutusoConfig.Female){
					item.setIcon(currId == TAB_INDEX_GUESSLIKE ? 
							TutusoConfig.getGender()==TutusoConfig.Female ?R.drawable.woman_active_face_meizu:R.drawable.man_active_like_meizu :
								R.drawable.woman_face_meizu);
				}else{
					item.setIcon(currId == TAB_INDEX_GUESSLIKE ? 
							TutusoConfig.getGender()==TutusoConfig.Female ?R.drawable.woman_active_face_meizu:R.drawable.man_active_like_meizu :
								R.drawable.woman_face_meizu);
				}
				break;
			}
			case R.id.tab_menu_category: {
				item.setIcon(currId == TAB_INDEX_CATEGORY ? 
						TutusoConfig.getGender()==TutusoConfig.Female ?R.drawable.woman_active_category2 :R.drawable.man_active_category_meizu :
							R.drawable.icon_category2);
				break;
			}
			case R.id.tab_menu_fav: {
				item.setIcon(currId == TAB_INDEX_COLLECT ? 
						TutusoConfig.getGender()==TutusoConfig.Female ?R.drawable.woman_active_guang2 :R.drawable.man_active_my_meizu :
							R.drawable.icon_guang2);
				break;
			}
			case R.id.tab_menu_setting: {
				item.setIcon(currId == TAB_INDEX_SETTING ? 
						TutusoConfig.getGender()==TutusoConfig.Female ?R.drawable.woman_active_more2 :R.drawable.man_active_more_meizu :
							R.drawable.icon_more2);
				break;
			}
		}
	}

	/**
	 * 选择对应的Tab
	 */
	@Override
	@SuppressLint("NewApi")
	public boolean onOptionsItemSelected(MenuItem item) {
		// Tab items also go through super, and its return value is returned for every item. The
		// like tab is logged under a gender-specific label.
		if (item.getGroupId() == R.id.tab_group) {
			switch (item.getItemId()) {
				case R.id.tab_menu_home:
					setCurrentTab(TAB_INDEX_HOME);
					UmengStatisticsUrl.recordTab(this, getResources().getString(R.string.info_main));
					break;
				case R.id.tab_menu_guess:
					setCurrentTab(TAB_INDEX_GUESSLIKE);
					if(TutusoConfig.getGender() == TutusoConfig.Female){
						UmengStatisticsUrl.recordTab(this,getResources().getString(R.string.info_changefaces));
					}else{
						UmengStatisticsUrl.recordTab(this,getResources().getString(R.string.info_youlike));
					}
					break;
				case R.id.tab_menu_category:
					setCurrentTab(TAB_INDEX_CATEGORY);
					UmengStatisticsUrl.recordTab(this,getResources().getString(R.string.info_search));
					break;
				case R.id.tab_menu_fav:
					setCurrentTab(TAB_INDEX_COLLECT);
					UmengStatisticsUrl.recordTab(this,getResources().getString(R.string.info_my));
					break;
				case R.id.tab_menu_setting:
					setCurrentTab(TAB_INDEX_SETTING);
					UmengStatisticsUrl.recordTab(this,getResources().getString(R.string.info_setting));
					break;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 设置要显示的页面,同时刷新actionbar中对应的Icon
	 * 
	 * @param index
	 */
	@SuppressLint("NewApi")
	public void setCurrentTab(int index) {
		// An index outside 0–4 leaves both the tab and the stored value unchanged, but the menu is
		// still invalidated.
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
		// Invalidating triggers onPrepareOptionsMenu, which refreshes the icons for the new
		// current tab.
		invalidateOptionsMenu();
	}

	private long exitTime = 0;

	@Override
	public void finish() { // 更换性别 不退出
		// With the gender-change flag set, the activity finishes at once. Otherwise two calls
		// within 2000 ms are needed: at exitTime 5000, a call at 6000 gives 1000 and exits, while
		// a call at 8000 gives 3000 and shows the toast again.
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
		if (dataReceiver != null) {
			this.unregisterReceiver(dataReceiver);
		}
	}

	private class DataReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// An active non-Wi-Fi network sets isWifi to false. With no usable network the flag is
			// left unchanged and a long toast is shown.
			if (context != null) {
				ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
				if (mNetworkInfo != null && mNetworkInfo.isAvailable()) {
					if (mNetworkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
						TutusoConfig.isWifi = false;
					} else {
						TutusoConfig.isWifi = true;
					}
				} else {
					Toast.makeText(MainTabActivityForMeiZu.this, "没有网络连接", Toast.LENGTH_LONG).show();
				}
			}
		}
	}

}
