/*
 * Shows the signed-in user's favourite products in a grid and handles sign-in and sign-out through
 * the Umeng social SDK. onCreate picks one of three states from UserService. If authed, login()
 * fills the header and then calls registerState to fetch favourites. If only logged in,
 * registerState runs directly. Otherwise noRegisterState shows the empty placeholder. The isLogin
 * flag is set by a successful login and cleared by logout, and onResume uses it to decide whether
 * the host's action bar shows the logout icon and the saved user name. A receiver registered in
 * onCreate and unregistered in onDestroy keeps the grid and counter in step with add and delete
 * broadcasts.
 */
package com.melletec.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.melletec.R;
import com.melletec.TutusoApplication;
import com.melletec.TutusoConfig;
import com.melletec.adapter.CollectProctListAdapter;
import com.melletec.lib.CollectGridView;
import com.melletec.lib.TutusoBaseFragmentActivity;
import com.melletec.object.Product;
import com.melletec.object.User;
import com.melletec.service.ICallback;
import com.melletec.service.UserService;
import com.melletec.util.UmengStatisticsUrl;

import java.util.ArrayList;
import java.util.List;

public class CollectActivity extends TutusoBaseFragmentActivity implements View.OnClickListener {

	private CollectGridView mProductGridView;

	private CollectProctListAdapter mAdapter;

	private AQuery mAQuery;

	private View customNav;

	/**
	 * AQuery bound to customNav, which onResume installs into the parent activity's action bar, so
	 * edits made through it reach that bar.
	 */
	private AQuery mActonbarAQ;

	/**
	 * Social service obtained under the "com.umeng.login" descriptor; it starts each OAuth flow
	 * and routes SSO results back in onActivityResult.
	 */
	private UMSocialService mController;

	private String appID;

	/**
	 * True only after login() succeeds; logout sets it false again, and onResume reads it to build
	 * the action bar.
	 */
	private boolean isLogin = false;

	private UserService service;

	private DataReceiver dataReceiver;

	/** Called when the activity is first created. */

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// A window feature has to be requested before any content is set, so this call comes
		// before super.onCreate and setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collect_main);

		service = new UserService(mThis);

		mAQuery = new AQuery(this);

		customNav = LayoutInflater.from(this).inflate(R.layout.actionbar_collect, null);
		mActonbarAQ = new AQuery(customNav);

		mController = UMServiceFactory.getUMSocialService("com.umeng.login");

		mProductGridView = (CollectGridView) this.findViewById(R.id.collect_grid_view);

		// 添加 qzone 平台
		QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(this, "YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
		// Registering the handler with the SDK lets the later QZONE doOauthVerify use single
		// sign-on, whose result arrives through onActivityResult.
		qZoneSsoHandler.addToSocialSDK();

		// 添加微信登录
		appID = "YOUR_WEIXIN_APP_ID";
		UMWXHandler wxHandler = new UMWXHandler(this, appID, "YOUR_WEIXIN_APP_SECRET");
		wxHandler.addToSocialSDK();

		mProductGridView.setFocusable(false);
		mAdapter = new CollectProctListAdapter(mThis);
		// Grid positions map one-to-one onto adapter items, so the clicked position gives the
		// Product to open in the detail screen.
		mProductGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Product mProduct = (Product) mAdapter.getItem(position);
				ProductDetailActivity.startActivity(CollectActivity.this, mProduct);
			}

		});

		// Only the authed case contacts the server for the user profile; a login without auth just
		// lists favourites, and neither leaves the empty placeholder state.
		if (service.isAuthed()) {
			login();
		} else {
			if (service.isLogined()) {
				registerState();
			} else {
				noRegisterState();
			}
		}

		// nav collect_weixin

		mAQuery.id(R.id.collect_weixin).clicked(this);
		mAQuery.id(R.id.weibo).clicked(this);
		mAQuery.id(R.id.qq).clicked(this);
		mAQuery.id(R.id.backHome).clicked(this);

		// 加入BroadcastReceiver

		dataReceiver = new DataReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.com.delete");
		filter.addAction("cn.com.add");
		// This registration is paired with unregisterReceiver in onDestroy; only the two actions
		// added above reach DataReceiver.
		registerReceiver(dataReceiver, filter);
	}

	@Override
	protected void onResume() {
		// The activity runs inside a parent activity and changes that parent's action bar, so
		// getParent() must be a TutusoBaseFragmentActivity here or the cast and the next call
		// fail.
		TutusoBaseFragmentActivity parent_activity = (TutusoBaseFragmentActivity) this.getParent();
		final ActionBar actionbar = parent_activity.getSupportActionBar();
		actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		// The title is reset to the default text on every resume and replaced below only while
		// logged in, so a stale name cannot remain after logout.
		mActonbarAQ.id(R.id.collect_title).text(R.string.info_onelogin);
		mActonbarAQ.id(R.id.collect_logout).clicked(this);

		if (isLogin) {
			mActonbarAQ.id(R.id.collect_logout).visibility(View.VISIBLE);
			if (TutusoConfig.getGender() == TutusoConfig.Female) {
				mActonbarAQ.id(R.id.collect_logout).image(R.drawable.icon_quite);
			} else {
				mActonbarAQ.id(R.id.collect_logout).image(R.drawable.icon_quite_male);
			}

			// Reads the nick that login() saved under "userName"; when the key is absent the
			// default title stays.
			String userName = TutusoConfig.getPreference("userName");
			if (userName != null) {
				mActonbarAQ.id(R.id.collect_title).text(userName);
			}
		}
		actionbar.setCustomView(customNav);
		actionbar.setDisplayShowTitleEnabled(false);
		actionbar.setDisplayUseLogoEnabled(false);
		actionbar.setDisplayShowHomeEnabled(false);
		actionbar.setDisplayShowCustomEnabled(true);
		actionbar.setLogo(null);// 隐藏应用logo
		// The home icon has a different id on API 14 and above (android.R.id.home) than under
		// ActionBarSherlock's own bar (abs__home); both the icon and its parent container are
		// hidden.
		View homeIcon = parent_activity.findViewById(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? android.R.id.home : R.id.abs__home);
		((View) homeIcon.getParent()).setVisibility(View.GONE);
		homeIcon.setVisibility(View.GONE);
		super.onResume();
	}

	protected void registerState() {
		// Runs asynchronously; the grid and counter change only when onSuccess is called.
		service.listFav(new ICallback<List<Product>>() {

			@Override
			@SuppressLint("NewApi")
			public void onSuccess(List<Product> data) {
				// Clearing first means a repeated call replaces the list instead of appending. On
				// null data the adapter stays empty and the counter is left as it was.
				mAdapter.clearData();
				if (data != null) {
					mProductGridView.setAdapter(mAdapter);
					mAdapter.setData(data);
					setCollectSise(mAdapter.getCount());
				}
			}

			@Override
			public void onError(int code, Exception ex) {
				showTips("error");
			}
		});
	}

	/**
	 * Toggles between the counter and the empty placeholder: a size of 3 shows the counter with 3
	 * and hides noCollectContent, while 0 shows noCollectContent and hides the counter.
	 */
	protected void setCollectSise(int size) {
		if (size > 0) {
			mAQuery.id(R.id.collectnumber).visibility(View.VISIBLE);
			mAQuery.id(R.id.collectnumber).text("喜欢的衣服 " + size);
			mAQuery.id(R.id.noCollectContent).visibility(View.GONE);
		} else {
			mAQuery.id(R.id.noCollectContent).visibility(View.VISIBLE);
			mAQuery.id(R.id.collectnumber).visibility(View.GONE);
		}
	}

	@SuppressLint("NewApi")
	protected void noRegisterState() {
		mAQuery.id(R.id.noCollectContent).visibility(View.VISIBLE);
		mAQuery.id(R.id.noCollectContent).visibility(View.VISIBLE);
		mAdapter.clearData();
		mProductGridView.setAdapter(mAdapter);
		mAQuery.id(R.id.noCollectTop).visibility(View.VISIBLE);
		mAQuery.id(R.id.CollectTop).visibility(View.GONE);
		mAQuery.id(R.id.noCollectContent).visibility(View.VISIBLE);
		List<Product> list = new ArrayList<Product>();
		mAdapter.setData(list);
	}

	/**
	 * Switches to the logged-in header at once, before the server replies; every reply then either
	 * loads favourites or falls back to noRegisterState.
	 */
	private void login() {
		mAQuery.id(R.id.noCollectContent).visibility(View.GONE);
		mAQuery.id(R.id.CollectTop).visibility(View.VISIBLE);
		mAQuery.id(R.id.noCollectTop).visibility(View.GONE);
		mAQuery.visibility(View.GONE);

		service.login(new ICallback<User>() {

			@Override
			public void onSuccess(User data) {

				// Set before any view work so that an onResume after this point rebuilds the
				// action bar in its logged-in form.
				isLogin = true;
				// 收集登陆信息
				UmengStatisticsUrl.recordInfoLogin(CollectActivity.this, getString(R.string.info_login));

				mAQuery.id(R.id.collect_grid_view).visibility(View.VISIBLE);
				mActonbarAQ.id(R.id.collect_logout).visibility(View.VISIBLE);
				// The logout icon is chosen by the configured gender, the same way onResume
				// chooses it.
				if (TutusoConfig.getGender() == TutusoConfig.Female) {
					mActonbarAQ.id(R.id.collect_logout).image(R.drawable.icon_quite);
				} else {
					mActonbarAQ.id(R.id.collect_logout).image(R.drawable.icon_quite_male);
				}

				if (data != null) {
					mAQuery.id(R.id.CollectTop).visibility(View.VISIBLE);
					mAQuery.id(R.id.noCollectTop).visibility(View.GONE);
					mActonbarAQ.id(R.id.collect_title).text(data.nick);
					// Saved so that onResume can restore the title from preferences on later
					// resumes.
					TutusoConfig.savePreference("userName", data.nick); // save userName

					ImageOptions options = new ImageOptions();
					// round = 360 is a corner radius far larger than the avatar, so the image is
					// drawn as a circle.
					options.round = 360;
					mAQuery.id(R.id.avatar).image(data.avatar, options);

					registerState();
				} else {
					noRegisterState();
				}

			}

			@Override
			public void onError(int code, Exception ex) {
				// This one error code gets a specific message asking the user to log in again; any
				// other code is shown raw. Both paths then reset to the logged-out layout.
				if (code == 42001) {
					showTips("登陆信息已失效，请重新登陆！");
				} else {
					showTips("login on error: " + code);
				}
				noRegisterState();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The SDK keys its SSO handlers by request code; a null handler means this result did not
		// come from an SSO login, and it is ignored.
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.collect_logout:
			service.logout(new ICallback<Boolean>() {
				@Override
				public void onSuccess(Boolean data) {
					// The logged-out state is applied only when the server reports true; the
					// shared TutusoConfig.CollectionMap is also cleared so no favourites from the
					// previous user remain.
					if (data) {
						isLogin = false;
						noRegisterState();
						mActonbarAQ.id(R.id.collect_title).text(R.string.info_onelogin);
						mActonbarAQ.id(R.id.collect_logout).visibility(View.INVISIBLE);
						mAdapter.clearData();
						TutusoConfig.CollectionMap.clear();
					}
				}

				@Override
				public void onError(int code, Exception ex) {
					showTips(code + "");
				}
			});
			break;
		case R.id.collect_weixin:
			mController.doOauthVerify(mThis, SHARE_MEDIA.WEIXIN, new SocializeListeners.UMAuthListener() {

				@Override
				public void onStart(SHARE_MEDIA platform) {

				}

				@Override
				public void onError(SocializeException e, SHARE_MEDIA platform) {
				}

				@Override
				public void onComplete(Bundle value, SHARE_MEDIA platform) {
					// A login counts as successful only if the bundle carries a non-empty "uid";
					// otherwise the failure is reported to analytics and a toast is shown.
					if (value != null && !TextUtils.isEmpty(value.getString("uid"))) {
						TutusoConfig.savePreference("platform", "weixin");
						// 刷新token
						String refresh_url = "https://api.weixin.qq.com/sns/oauth2/refresh_token?appid=" + appID
								+ "&grant_type=refresh_token&refresh_token=" + value.getString("refresh_token");
						mAQuery.ajax(refresh_url, String.class, new AjaxCallback<String>() {
							@Override
							public void callback(String url, String object, AjaxStatus status) {
								super.callback(url, object, status);
							}
						});

						login();
					} else {
						MobclickAgent.reportError(CollectActivity.this, "登陆:" + getString(R.string.error_login_binding));
						Toast.makeText(CollectActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onCancel(SHARE_MEDIA platform) {
				}
			});
			break;
		case R.id.qq:
			mController.doOauthVerify(mThis, SHARE_MEDIA.QZONE, new SocializeListeners.UMAuthListener() {

				@Override
				public void onStart(SHARE_MEDIA platform) {

				}

				@Override
				public void onError(SocializeException e, SHARE_MEDIA platform) {
				}

				@Override
				public void onComplete(Bundle value, SHARE_MEDIA platform) {
					if (value != null && !TextUtils.isEmpty(value.getString("uid"))) {
						TutusoConfig.savePreference("platform", "qq");
						login();
					} else {
						MobclickAgent.reportError(CollectActivity.this, "登陆:" + getString(R.string.error_login_binding));
						Toast.makeText(CollectActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onCancel(SHARE_MEDIA platform) {
				}
			});
			break;
		case R.id.weibo:

			mController.doOauthVerify(mThis, SHARE_MEDIA.SINA, new SocializeListeners.UMAuthListener() {

				@Override
				public void onStart(SHARE_MEDIA platform) {

				}

				@Override
				public void onError(SocializeException e, SHARE_MEDIA platform) {
				}

				@Override
				public void onCancel(SHARE_MEDIA platform) {
				}

				@Override
				public void onComplete(Bundle value, SHARE_MEDIA platform) {
					if (value != null && !TextUtils.isEmpty(value.getString("uid"))) {
						TutusoConfig.savePreference("platform", "weibo");
						login();
					} else {
						MobclickAgent.reportError(CollectActivity.this, "登陆:" + getString(R.string.error_login_binding));
						Toast.makeText(CollectActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
					}
				}

			});
			break;
		case R.id.backHome:
			Intent intent = null;
			// TutusoConfig's device check chooses which main tab activity to open. The home tab
			// index is stored under "tab" in the application's global vars before the start.
			if (TutusoConfig.isMeizuDevice(this)) {
				intent = new Intent(this, MainTabActivityForMeiZu.class);
			} else {
				intent = new Intent(this, MainTabActivity.class);
			}
			TutusoApplication app = (TutusoApplication) mThis.getApplication();
			app.getGlobalVars().putInt("tab", MainTabActivity.TAB_INDEX_HOME);
			startActivity(intent);
			break;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; without it the receiver stays registered after
		// the activity is gone.
		unregisterReceiver(dataReceiver);
	}

	private class DataReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both actions carry the product as a Parcelable extra under "product".
			Product mProduct = intent.getExtras().getParcelable("product");
			// Any action other than delete is handled as an add, which covers the only other
			// registered action; the counter is recomputed from the adapter in both cases.
			if (intent.getAction().equals("cn.com.delete")) {
				mAdapter.removeData(mProduct);
				setCollectSise(mAdapter.getCount());
			} else {
				mAdapter.addData(mProduct);
				setCollectSise(mAdapter.getCount());
			}
		}
	}

}
