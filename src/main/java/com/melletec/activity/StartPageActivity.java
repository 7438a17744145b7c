/*
 * Splash screen that decides where the app goes next. onCreate reads the stored version code from
 * the "firstx_pref" preferences, starts a main-channel fetch whose result is only logged, sets the
 * channel logo, and sets checkUpdate through checkDate. It then posts a delayed message to
 * mHandler: GO_HOME after 1000 ms when the stored code matches the running one, otherwise GO_GUIDE
 * after 500 ms. goGuide stores the running version code so later launches match and go home.
 * goHome forwards checkUpdate to the tab activity chosen by device type. onDestroy clears any
 * message still pending.
 */
package com.melletec.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.readystatesoftware.notificationlog.Log;
import com.umeng.analytics.MobclickAgent;
import com.melletec.R;
import com.melletec.TutusoConfig;
import com.melletec.lib.TutusoBaseFragmentActivity;
import com.melletec.object.Channel;
import com.melletec.service.ChannelListService;
import com.melletec.service.ICallback;
import com.melletec.util.ContactConfig;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class StartPageActivity extends TutusoBaseFragmentActivity {

	/**
	 * Delay for the guide jump and for the re-routing in init and onActivityResult; the home jump
	 * in onCreate uses a literal 1000 ms instead.
	 */
	private static final long SPLASH_DELAY_MILLIS = 500;
	/**
	 * Message codes dispatched by mHandler; INIT runs init(), GO_HOME runs goHome() and GO_GUIDE
	 * runs goGuide().
	 */
	private static final int GO_HOME = 1000;
	private static final int INIT = 250;
	private static final int GO_GUIDE = 1001;

	public static final String SHAREDPREFERENCES_NAME = "firstx_pref";
	public static  String VERSIONCODE = "versionCode";
	/**
	 * Used both as the name of its own preferences file and as the key of the time string inside
	 * it.
	 */
	private static final String LASTUPDATETIME = "last_time";

	/**
	 * Holds the version code stored in preferences, or 0 when none is stored. It is compared with
	 * the running version code.
	 */
	private int storedVersionCode = 0;

	/**
	 * Fallback when no check time is stored; it must parse with the yyyy-MM-dd HH:mm:ss pattern
	 * used in checkDate.
	 */
	private String defaultTime = "2014-3-20 00:00:00";
	/**
	 * Milliseconds in one day (24 * 60 * 60 * 1000); checkDate divides elapsed time by it.
	 */
	private int oneday = 86400000;
	private boolean checkUpdate = false;
	private ChannelListService mChannelListService;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this runs before
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		SharedPreferences preferences = getSharedPreferences(SHAREDPREFERENCES_NAME, MODE_PRIVATE);
		int now_code = TutusoConfig.getVersionCode(StartPageActivity.this);
		// A first launch has no entry and reads 0, so it routes to the guide unless the running
		// version code is also 0.
		storedVersionCode = preferences.getInt(VERSIONCODE, 0);

		setContentView(R.layout.activity_start_page);

		Log.i("MainActivity", "oncreatmChannelListService");
		ContactConfig.setHostName(TutusoConfig.getHttpHostName());
		mChannelListService = new ChannelListService(StartPageActivity.this);
		// Routing below does not wait for this request; success is only logged and errors are
		// ignored.
		mChannelListService.fetchMainChannels(new ICallback<List<Channel>>() {

			@Override
			public void onSuccess(List<Channel> data) {

				Log.i("MainActivity", "onRequestSuccessmChannelListService");
			}

			@Override
			public void onError(int code, Exception ex) {

			}
		});
		
		ImageView img = (ImageView) findViewById(R.id.img_start_page_channel_logo); 		
		// Channels web, lenovo and qq hide the logo, taobao shows its own logo, and any other
		// channel keeps the layout's default.
		if(TutusoConfig.getChannelCode(this).equals("web")){
			img.setVisibility(View.GONE);
		}else if(TutusoConfig.getChannelCode(this).equals("lenovo")){
			img.setVisibility(View.GONE);
		}else if(TutusoConfig.getChannelCode(this).equals("qq")){
			img.setVisibility(View.GONE);
		}else if(TutusoConfig.getChannelCode(this).equals("taobao")){
			img.setImageResource(R.drawable.logo_taobao);
			img.setVisibility(View.VISIBLE);
		}
		

		// Sets checkUpdate (at most once in three days) before routing; goHome hands it to the tabs.
		try {
			checkDate();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Example: stored 12 and running 12 posts GO_HOME after 1000 ms; stored 0 and running 12
		// posts GO_GUIDE after 500 ms.
		if (now_code == storedVersionCode) {
			mHandler.sendEmptyMessageDelayed(GO_HOME, 1000);
		} else {
			mHandler.sendEmptyMessageDelayed(GO_GUIDE, SPLASH_DELAY_MILLIS);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);

	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Leaving the splash (the back key) drops the pending jump to the guide or the tabs.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/** 检查手机上是否连接了WIFI网络 */
	public boolean isWifiConnect() {
		// 1.获取ConnectivityManager
		ConnectivityManager connManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		// 2.获取NetworkInfo对象
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// 3.根据对象的IsConnected()方法返回布尔值
		return mWifi.isConnected();
	}

	/** 检查手机上是否连接了MOBILE网络 */
	public boolean isMobileConnect() {
		// 1.获取ConnectivityManager
		ConnectivityManager connManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		// 2.获取NetworkInfo对象
		NetworkInfo mMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// 3.根据对象的IsConnected()方法返回布尔值
		return mMobile.isConnected();
	}

	/**
	 * Created with the no-argument constructor while the activity is built, so it uses the main
	 * looper and its targets run on the UI thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case INIT:
				init();
				break;
			case GO_HOME:
				goHome();
				break;
			case GO_GUIDE:
				goGuide();
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Re-runs checkDate and reads the analytics config. With Wi-Fi or mobile data connected it
	 * posts GO_HOME after 500 ms in both version branches. Without a connection it shows a toast
	 * and opens Wi-Fi settings, and the return is handled in onActivityResult.
	 */
	private void init() {
		try {
			checkDate();
		} catch (Exception e) {
			e.printStackTrace();
		}
		checkIsAdVisible();
		boolean isMobile = isMobileConnect();
		boolean isConnected = isWifiConnect();
		if (isConnected || isMobile) {
			SharedPreferences preferences = getSharedPreferences(SHAREDPREFERENCES_NAME, MODE_PRIVATE);
			int now_code = TutusoConfig.getVersionCode(StartPageActivity.this);
			storedVersionCode = preferences.getInt(VERSIONCODE, 0);

			if (now_code == storedVersionCode) {
				mHandler.sendEmptyMessageDelayed(GO_HOME, SPLASH_DELAY_MILLIS);
			} else {
				Editor editor = preferences.edit();
				editor.putBoolean(VERSIONCODE, false);
				editor.commit();
				mHandler.sendEmptyMessageDelayed(GO_HOME, SPLASH_DELAY_MILLIS);
			}
		} else {
			Toast toast = Toast.makeText(this, getString(R.string.error_network), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
			// Request code 0; returning from settings lands in onActivityResult, which posts the
			// next routing message.
			startActivityForResult(intent, 0);
		}

	}

	private void checkIsAdVisible() {
		MobclickAgent.getConfigParams(this, "checkIsAdVisible");
	}

	/**
	 * Example: a stored time 3.5 days old gives 3 days after integer division, so the current time
	 * is stored and checkUpdate becomes true. A stored time 2.9 days old gives 2, so checkUpdate
	 * becomes false and the stored time stays, and the window keeps counting from the last check
	 * that returned true. A parse error propagates to the caller, and checkUpdate keeps its value.
	 */
	private void checkDate() throws Exception {
		SharedPreferences preftime = getSharedPreferences(LASTUPDATETIME, MODE_PRIVATE);
		String lastTime = preftime.getString(LASTUPDATETIME, defaultTime);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date d1 = formatter.parse(lastTime);
		Date d2 = new Date(System.currentTimeMillis());
		// If the clock was set back, the difference is negative, so days is below 3 and the result
		// is false.
		long days = (d2.getTime() - d1.getTime()) / oneday;
		if (days >= 3) {
			String newstring = formatter.format(d2);
			Editor editor = preftime.edit();
			editor.putString(LASTUPDATETIME, newstring);
			editor.commit();
			checkUpdate = true;
		} else
			checkUpdate = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Re-reads the stored code after the settings screen returns. When the codes differ it
		// posts GO_HOME. When they are equal it writes a boolean under the VERSIONCODE key and
		// posts GO_GUIDE. Both messages are posted after 500 ms.
		SharedPreferences preferences = getSharedPreferences(SHAREDPREFERENCES_NAME, MODE_PRIVATE);
		int now_code = TutusoConfig.getVersionCode(StartPageActivity.this);
		storedVersionCode = preferences.getInt(VERSIONCODE, 0);
		if (now_code != storedVersionCode) {
			mHandler.sendEmptyMessageDelayed(GO_HOME, SPLASH_DELAY_MILLIS);
		} else {
			Editor editor = preferences.edit();
			editor.putBoolean(VERSIONCODE, false);
			editor.commit();
			mHandler.sendEmptyMessageDelayed(GO_GUIDE, SPLASH_DELAY_MILLIS);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Writes the running code before leaving, so the next launch compares equal. finish() removes
	 * the splash from the back stack.
	 */
	private void goGuide() {
		SharedPreferences preferences = getSharedPreferences(SHAREDPREFERENCES_NAME, MODE_PRIVATE);
		int now_code = TutusoConfig.getVersionCode(StartPageActivity.this);
		Editor editor = preferences.edit();
		editor.putInt(VERSIONCODE, now_code);
		editor.commit();
		Intent intent = new Intent(StartPageActivity.this, GuideActivity.class);
		startActivity(intent);
		this.finish();
	}

	private void goHome() {
		// Both branches pass the same checkUpdate extra and finish the splash; only the target tab
		// activity differs.
		if (TutusoConfig.isMeizuDevice(this)) {
			Intent intent = new Intent(StartPageActivity.this, MainTabActivityForMeiZu.class);
			intent.putExtra("checkUpdate", checkUpdate);
			startActivity(intent);
			this.finish();
		} else {
			Intent intent = new Intent(StartPageActivity.this, MainTabActivity.class);
			intent.putExtra("checkUpdate", checkUpdate);
			startActivity(intent);
			this.finish();
		}
	}

}
