/*
 * Shows a web page, opened from a push message or from inside the app, in a WebView, and turns
 * link taps into native screens based on a jump type the page sets through a JavaScript bridge.
 * onCreate reads the URL, either from the JSON content of a MiPushMessage or from intent extras,
 * and initView sets up the WebView and the action bar. PushWebViewClient then intercepts each
 * link. Product data reaches the activity either as JSON sent through a JavaScript alert or from a
 * network request. The face-change path chains a mask lookup, a mask image download and
 * CameraActivity. The fields mProduct, maskLoc and maskUrlBack carry that data between steps,
 * clearLoadingData resets them, and isStopIntent lets the back key cancel a pending jump.
 */
package com.melletec.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.melletec.R;
import com.melletec.TutusoApplication;
import com.melletec.TutusoConfig;
import com.melletec.changeface.activity.CameraActivity;
import com.melletec.lib.ShareDialog;
import com.melletec.lib.TutusoBaseFragmentActivity;
import com.melletec.lib.TutusoRequestListener;
import com.melletec.object.Product;
import com.melletec.service.SpiceGetRequest;
import com.melletec.service.UserService;
import com.melletec.util.ContactConfig;
import com.melletec.util.DevicesUtil;
import com.melletec.util.ImageUtil;
import com.melletec.util.JsonUtilForDupItem;
import com.melletec.util.UmengStatisticsUrl;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PushActivity extends TutusoBaseFragmentActivity {

	private ActionBar bar;
	private AQuery navQ;

	private String mUrl;
	private String mImgUrlString;
	private WebView webview;
	private ProgressBar mProgressBar;
	private LinearLayout mWhiteLayout;
	private ProgressBar mDetailProBar;

	private String mTitle;
	private ShareDialog shareDialog;

	private ImageLoader imageLoader;
	private UMSocialService mController;
	/**
	 * maskLoc and maskUrlBack come from "Pos" and "Path" in JSON. When both are non-null,
	 * getChangeFaceData skips the mask lookup request. maskFilePath is where the downloaded mask
	 * bitmap was saved.
	 */
	private String maskLoc = null;
	private String maskFilePath = null;
	private String maskUrlBack = null;

	/**
	 * Read from the intent extras. When it is true, or when the intent has no "url" extra,
	 * finish() opens the main tab screen before closing.
	 */
	private boolean mIsXiaoMiPushOpen = false;
	/** 是否停止了跳转 */
	private boolean isStopIntent = false;
	/**
	 * Product parsed from a JavaScript alert. When it is set, the detail and face-change jumps use
	 * it directly instead of fetching the link.
	 */
	private Product mProduct = null;
	/**
	 * Written by the page through the bridge object and read in shouldOverrideUrlLoading, which
	 * sets it back to "default" after every link.
	 */
	private String mJump;

	/**
	 * The push branch adds FLAG_ACTIVITY_NEW_TASK so the activity can be started from a context
	 * that is not an activity; the extras are the same in both branches. A null or empty image URL
	 * is left out, so onCreate substitutes "default".
	 */
	public static void startActivity(final Context mContext, String urlString,
			String imgUrlString, boolean isXiaoMiPushOpen) {
		if (isXiaoMiPushOpen) {
			Intent i = new Intent();
			i.putExtra("url", urlString);
			if (imgUrlString != null && !imgUrlString.isEmpty()) {
				i.putExtra("imgUrl", imgUrlString);
			}
			i.putExtra("isXiaoMiPushOpen", isXiaoMiPushOpen);
			i.setClass(mContext, PushActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(i);
		} else {
			Intent i = new Intent(mContext, PushActivity.class);
			i.putExtra("url", urlString);
			if (imgUrlString != null && !imgUrlString.isEmpty()) {
				i.putExtra("imgUrl", imgUrlString);
			}
			i.putExtra("isXiaoMiPushOpen", isXiaoMiPushOpen);
			mContext.startActivity(i);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_push);
		this.mController = UMServiceFactory
				.getUMSocialService("com.umeng.share");
		imageLoader = ImageLoader.getInstance();
		final Intent i = getIntent();
		webview = (WebView) findViewById(R.id.pullWebview);
		mProgressBar = (ProgressBar) findViewById(R.id.pull_loading);
		mWhiteLayout = (LinearLayout) findViewById(R.id.whiteLayout);
		mDetailProBar = (ProgressBar) findViewById(R.id.pull_detail_loading);
		MiPushMessage message = (MiPushMessage) i
				.getSerializableExtra("key_message");

		// A MiPushMessage extra takes precedence, and its content must be JSON with a "url" key;
		// if parsing fails, mUrl stays null. On this path imgUrl and the push flag are not read,
		// so mIsXiaoMiPushOpen stays false.
		if (message != null) {
			try {
				mUrl = new JSONObject(message.getContent()).getString("url");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			mUrl = getIntent().getExtras().getString("url");
			mImgUrlString = getIntent().getExtras().getString("imgUrl");
			mIsXiaoMiPushOpen = getIntent().getExtras().getBoolean(
					"isXiaoMiPushOpen");
		}

		// Filling in "default" means the share dialog always receives a non-null image string.
		if (mImgUrlString == null || mImgUrlString.isEmpty()) {
			mImgUrlString = "default";
		}

		// Replaces the placeholder with the device IMEI, so "...?uid={{imei}}" becomes "...?uid="
		// followed by the IMEI.
		if (mUrl != null && mUrl.contains("uid={{imei}}")) {
			mUrl = mUrl.replace("uid={{imei}}", "uid="
					+ DevicesUtil.getDevicesIMEI(this));
		}
		// The action bar shows only the custom view that initView sets.
		bar = getSupportActionBar();
		bar.setDisplayShowCustomEnabled(true);
		bar.setDisplayShowHomeEnabled(false);
		bar.setHomeButtonEnabled(false);
		bar.setDisplayHomeAsUpEnabled(false);
		bar.setDisplayShowTitleEnabled(false);

		initView();
	}

	/**
	 * Inflates actionbar_push as the custom action bar, wires its back and share buttons through
	 * AQuery, configures the WebView and starts loading mUrl.
	 */
	private void initView() {
		LayoutInflater li = LayoutInflater.from(this);
		View cusView = li.inflate(R.layout.actionbar_push, null);
		navQ = new AQuery(cusView);

		// The top progress bar stays visible until onPageFinished hides it.
		mProgressBar.setVisibility(View.VISIBLE);
		webview.setWebViewClient(new PushWebViewClient());
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebChromeClient(new PushWebChromeClient());
		webview.getSettings().setUseWideViewPort(true);
		webview.getSettings().setLoadWithOverviewMode(true);
		webview.getSettings().setBuiltInZoomControls(false);
		webview.setVerticalScrollBarEnabled(false);
		webview.loadUrl(mUrl);
		bar.setCustomView(cusView);

		// The page calls melletec.passByValOnApp(jump) before it navigates, so that
		// shouldOverrideUrlLoading knows which native action the next link stands for.
		webview.addJavascriptInterface(new Object() { // 定义被 JavaScript 调用的方法
					@SuppressWarnings("unused")
					@JavascriptInterface
					public void passByValOnApp(String jump) {
						// 记录 JavaScript 传来的跳转类型
						mJump = jump;
					}
				}, "melletec");

		navQ.id(R.id.push_back).clicked(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		navQ.id(R.id.push_share).clicked(new OnClickListener() {

			@Override
			public void onClick(View v) {
				UmengStatisticsUrl.recordPush(PushActivity.this,
						getString(R.string.push_share));
				// shareDialog is built in onReceivedTitle and in onResume. Here it is placed at
				// the bottom at full width with the dialogAnim animation.
				Window mWindow = shareDialog.getWindow();
				mWindow.setGravity(Gravity.BOTTOM);
				mWindow.setLayout(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT);
				mWindow.setWindowAnimations(R.style.dialogAnim);// 添加动画
				shareDialog.show();
			}
		});
	}

	private class PushWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			mProgressBar.setProgress(0);
		}

		/**
		 * Every link is handled here and never by the WebView's default loading, since the method
		 * returns true. It shows the white overlay and spinner, then branches on mJump; branches
		 * that finish at once hide the overlay again.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Clearing the flag lets a new jump go ahead after an earlier one was cancelled with
			// the back key.
			isStopIntent = false;
			mDetailProBar.setVisibility(View.VISIBLE);
			mWhiteLayout.setVisibility(View.VISIBLE);

			// For "detailPage", the cached mProduct opens the detail screen directly; otherwise
			// the link is fetched as JSON.
			if ("detailPage".equals(mJump)) {
				if (mProduct == null) {
					getProturtData(changeUrlFormat(url), false);
				} else {
					ProductDetailActivity.startActivity(PushActivity.this,
							mProduct);
					hideLoadView();
				}
			} else if ("changefacePage".equals(mJump)) {
				if (mProduct == null) {
					getProturtData(changeUrlFormat(url), true);
				} else {
					getChangeFaceData(ContactConfig.getChangeFaceUrl(
							mProduct.getImgUrl(), mProduct.getMainImage()
									.getId(), PushActivity.this), mProduct);
				}
			} else if ("changefaceFeature".equals(mJump)) {
				hideLoadView();
				Intent intent;
				if (TutusoConfig.isMeizuDevice(PushActivity.this)) {
					intent = new Intent(PushActivity.this,
							MainTabActivityForMeiZu.class);
				} else {
					intent = new Intent(PushActivity.this, MainTabActivity.class);
				}
				// 设置焦点
				final TutusoApplication mApplication = (TutusoApplication) mThis
						.getApplication();
				mApplication.getGlobalVars().putInt("tab", MainTabActivity.TAB_INDEX_GUESSLIKE);
				startActivity(intent);
				finish();
			} else if ("mainPage".equals(mJump)) {
				hideLoadView();
				Intent intent;
				if (TutusoConfig.isMeizuDevice(PushActivity.this)) {
					intent = new Intent(PushActivity.this,
							MainTabActivityForMeiZu.class);
				} else {
					intent = new Intent(PushActivity.this, MainTabActivity.class);
				}
				// 设置焦点
				final TutusoApplication mApplication = (TutusoApplication) mThis
						.getApplication();
				mApplication.getGlobalVars().putInt("tab", MainTabActivity.TAB_INDEX_HOME);
				startActivity(intent);
				finish();
			} else if ("urlWithInfo".equals(mJump)) {
				String newString;
				if (!isOwnHost(url)) {
					newString = url;
				} else if (url.contains("?")) {
					newString = url + "&sid="
							+ DevicesUtil.getDevicesIMEI(PushActivity.this);
				} else {
					newString = url + "?sid="
							+ DevicesUtil.getDevicesIMEI(PushActivity.this);
				}
				hideLoadView();
				webview.loadUrl(newString);
			} else {
				hideLoadView();
				clearLoadingData();
				webview.loadUrl(url);
			}
			// A later link that comes without a new bridge call falls into the plain-link branch.
			mJump = "default";
			return true;
		}

		@Override
		public void onPageFinished(final WebView view, final String url) {
			mProgressBar.setVisibility(View.GONE);
		}
	}

	private class PushWebChromeClient extends WebChromeClient {

		/**
		 * Titles longer than 11 characters are cut to their first 11 characters plus "...". The
		 * shortened text becomes the action bar title and the share text, and the share dialog is
		 * rebuilt with it.
		 */
		@Override
		public void onReceivedTitle(final WebView view, final String title) {
			super.onReceivedTitle(view, title);
			if (title != null) {
				String mTwitterText = title;
				if (mTwitterText.length() > 11) {
					mTwitterText = mTwitterText.substring(0, 11) + "...";
				}

				navQ.id(R.id.push_title).text(mTwitterText);
				navQ.id(R.id.push_share).visibility(View.VISIBLE);
				mTitle = mTwitterText;
				shareDialog = new ShareDialog(PushActivity.this,
						R.style.fourMenuDialog, "分享专题到...", mUrl, mTitle,
						"最美搜衣~~" + mTitle, mTitle + mUrl, mImgUrlString, null, false);
			}
		}

		@Override
		public void onProgressChanged(final WebView view, final int newProgress) {
			mProgressBar.setProgress(newProgress);
			if (newProgress > 1 && isOwnHost(view.getUrl())) {
				webview.loadUrl("javascript:setGobal()");// 设置js端的环境变量
				webview.loadUrl("javascript:setPara('"
						+ DevicesUtil.getDevicesIMEI(PushActivity.this) + ","
						+ TutusoConfig.getVersionCode(PushActivity.this) + "')");// 传递参数给js
			}
		}

		/**
		 * The page uses alert() as a data channel. Gson reads the message as a Product, and
		 * org.json looks for "Path" and "Pos"; each parse catches its own failure, so one can
		 * succeed without the other. result.cancel() closes the alert without showing it. An empty
		 * message returns false and leaves the alert to the WebView.
		 */
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {

			boolean handled;
			message = message.replaceAll("#038;", "");
			if (message.length() != 0) {
				mDetailProBar.setVisibility(View.VISIBLE);
				mWhiteLayout.setVisibility(View.VISIBLE);
				try {
					Gson gson = new Gson();
					mProduct = gson.fromJson(message, Product.class);
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
				}

				try {
					JSONObject jsonObject = new JSONObject(message);
					// getString throws JSONException when a key is missing, so the mask fields are
					// only set when both keys exist; otherwise they keep their old values.
					if (jsonObject.getString("Path") != null
							&& jsonObject.getString("Pos") != null) {
						maskUrlBack = jsonObject.getString("Path");
						maskLoc = jsonObject.getString("Pos");
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

				result.cancel();
				handled = true;
			} else {
				handled = false;
			}
			return handled;
		}

	}

	/**
	 * Sends the session cookie when one exists and accepts a cached response up to one hour old
	 * (1000*60*60 = 3,600,000 ms), cached under the URL's hash. Only the first product in the
	 * parsed list is used. isChangeface chooses the mask and camera path over the detail screen.
	 */
	public void getProturtData(final String urlString, final boolean isChangeface) {
		SpiceGetRequest getRequest = new SpiceGetRequest(urlString);
		if (UserService.sidCookie != null) {
			getRequest.setCookie(UserService.sidCookie);
		}
		getSpiceManager().getFromCacheAndLoadFromNetworkIfExpired(getRequest,
				Integer.valueOf(urlString.hashCode()), 1000 * 60 * 60,
				new TutusoRequestListener(mThis) {

					@Override
					public void onRequestSuccess(String result) {
						super.onRequestSuccess(result);
						if (result != null) {
							UmengStatisticsUrl.recordPush(PushActivity.this,
									getString(R.string.push_todetail));
							JsonUtilForDupItem json = new JsonUtilForDupItem(
									result);
							final List<Product> mList = json.readJsonContent();
							if (mList != null && !mList.isEmpty()) {
								if (isChangeface) {
									getChangeFaceData(ContactConfig
											.getChangeFaceUrl(mList.get(0)
													.getImgUrl(), mList.get(0)
													.getMainImage().getId(),
													PushActivity.this),
											mList.get(0));
								} else {
									// isStopIntent is set when the back key was pressed while this
									// request ran. In that case the result is dropped and the
									// cached data is cleared.
									if (!isStopIntent) {
										ProductDetailActivity.startActivity(
												PushActivity.this, mList.get(0));
										hideLoadView();
									} else {
										clearLoadingData();
									}
								}
							}
						} else {
							hideLoadView();
							showShortTips("出了点小毛病");
						}
					}

					@Override
					public void onRequestFailure(SpiceException spiceException) {
						super.onRequestFailure(spiceException);
						hideLoadView();
						showShortTips("出了点小毛病");
					}
				});
	}

	public String changeUrlFormat(final String url) {
		String urlString;
		if (url.contains("?")) {
			urlString = url + "&type=json";
		} else {
			urlString = url + "?type=json";
		}
		return urlString;
	}

	/**
	 * Mask data already received through an alert skips the request and goes straight to the image
	 * download. Otherwise it requests url, stores "Path" and "Pos", and then downloads the mask.
	 */
	private void getChangeFaceData(final String url, final Product i) {
		if (maskLoc != null && maskUrlBack != null) {
			final String urlString = ContactConfig.getChangeMaskUrl(maskUrlBack,
					mThis);
			getMaskBitmap(urlString, i);
		} else {
			final SpiceManager mSpiceManager = mThis.getSpiceManager();
			final SpiceGetRequest getRequest = new SpiceGetRequest(url);
			if (UserService.sidCookie != null) {
				getRequest.setCookie(UserService.sidCookie);
			}
			final TutusoRequestListener listener = new TutusoRequestListener(
					mThis) {

				@Override
				public void onRequestSuccess(String result) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						// A missing "Path" or "Pos" throws JSONException, which hides the overlay
						// and shows the error tip.
						if (jsonObject.getString("Path") != null) {
							maskUrlBack = jsonObject.getString("Path");
							maskLoc = jsonObject.getString("Pos");
							final String urlString = ContactConfig
									.getChangeMaskUrl(maskUrlBack, PushActivity.this.mThis);
							getMaskBitmap(urlString, i);
						}
					} catch (JSONException e) {
						hideLoadView();
						showShortTips("出了点小毛病");
					}
				}

				@Override
				public void onRequestFailure(SpiceException spiceException) {
					hideLoadView();
					showShortTips("出了点小毛病");
				}

			};
			// The cache expiry of 0L is passed to the Spice manager under the URL's hash.
			mSpiceManager.execute(getRequest, Integer.valueOf(url.hashCode()),
					0L, listener);
		}
	}

	/**
	 * Downloads the mask through ImageLoader. On success it saves the bitmap as the PNG
	 * "maskFrontImage" in the external cache directory and opens the camera unless the jump was
	 * cancelled. On an IO_ERROR failure it opens the product detail screen instead; other failure
	 * types only hide the overlay.
	 */
	private void getMaskBitmap(String maskUrl, final Product i) {
		imageLoader.loadImage(maskUrl, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {

			}

			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
				if (failReason.getType() == FailReason.FailType.IO_ERROR) {
					ProductDetailActivity.startActivity(PushActivity.this,
							i);
				}
				hideLoadView();
			}

			@Override
			public void onLoadingComplete(String imageUri, View view,
					final Bitmap mask) {
				maskFilePath = ImageUtil.saveBitmap(mThis.getExternalCacheDir()
						.getAbsolutePath(), mask, "maskFrontImage", "png");
				if (!isStopIntent) {
					goToCameraActivity(i);
				} else {
					clearLoadingData();
				}
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				hideLoadView();
			}
		});
	}

	/** 设备号只交给本应用自己的服务器上的页面 */
	private boolean isOwnHost(String url) {
		return url != null && Uri.parse(ContactConfig.getHostName()).getHost()
				.equals(Uri.parse(url).getHost());
	}

	private void hideLoadView() {
		mDetailProBar.setVisibility(View.GONE);
		mWhiteLayout.setVisibility(View.GONE);
	}

	private void clearLoadingData() {
		mProduct = null;
		maskLoc = null;
		maskUrlBack = null;
	}

	/**
	 * Passes the product fields plus the saved mask path and position to CameraActivity. It then
	 * clears the cached data so the next link starts fresh.
	 */
	protected void goToCameraActivity(Product i) {
		Intent intent = new Intent();
		intent.putExtra("modelImgUrl", i.getImgUrl());
		intent.putExtra("maskFilePath", maskFilePath);
		intent.putExtra("maskLoc", maskLoc);
		intent.putExtra("tbId", i.getTbId());
		intent.putExtra("buyUrl", i.getBuyUrl());
		intent.putExtra("isTaobao", i.getIsTmall());
		intent.putExtra("imageId", i.getMainImageId());
		intent.putExtra("productId", i.getId());
		intent.putExtra("valid", i.isValid());
		intent.setClass(this, CameraActivity.class);
		startActivity(intent);
		clearLoadingData();
		hideLoadView();
	}

	@Override
	protected void onResume() {
		// Rebuilds the share dialog on resume once a title has been received.
		if (mUrl != null && mTitle != null && mImgUrlString != null) {
			shareDialog = new ShareDialog(PushActivity.this, R.style.fourMenuDialog,
					"分享专题到...", mUrl, mTitle, "最美搜衣~~" + mTitle,
					mTitle + mUrl, mImgUrlString, null, false);
		}
		super.onResume();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	/**
	 * Hands the result to the Umeng SSO handler registered for this request code, if there is one.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		/** 使用SSO授权必须添加如下代码 */
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(
				requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	@Override
	public void finish() {
		// Closes plainly only when the activity was started with a "url" extra and not from a
		// push. Otherwise it starts the main tab screen, using the Meizu variant on Meizu devices,
		// and then closes.
		if (getIntent().getExtras().getString("url") != null && !mIsXiaoMiPushOpen) {
			super.finish();
		} else {
			Intent intent;
			if (TutusoConfig.isMeizuDevice(this)) {
				intent = new Intent(PushActivity.this,
						MainTabActivityForMeiZu.class);
			} else {
				intent = new Intent(PushActivity.this, MainTabActivity.class);
			}
			startActivity(intent);
			super.finish();
		}
	}

	/**
	 * While the detail spinner is visible, the back key cancels the pending jump: it hides the
	 * overlay and sets isStopIntent so later callbacks drop their results. Otherwise it goes back
	 * in the WebView history, or leaves through onBackPressed when there is none. The back key
	 * always returns false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mDetailProBar.getVisibility() == View.VISIBLE) {
				hideLoadView();
				isStopIntent = true;
			} else {
				if (webview.canGoBack()) {
					webview.goBack();
				} else
					onBackPressed();
			}
			handled = false;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
}
