/*
 * Shows a product's description page full screen in a WebView and offers like, share and buy
 * actions for it. onCreate loads the page, keeps links inside the same view, and drives the
 * progress bar from page events; a single tap on the page closes the activity through the gesture
 * detector. The like button works from isClick, which is set from TutusoConfig.CollectionMap,
 * either at once for a logged-in user or after an async login and favourites fetch. Taps then call
 * delFav or addFav and keep the map, the icon and broadcast listeners in step. onActivityResult
 * passes share sign-in results to the Umeng SSO handler.
 */
package com.melletec.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.readystatesoftware.notificationlog.Log;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;
import com.melletec.R;
import com.melletec.TutusoConfig;
import com.melletec.lib.ShareDialog;
import com.melletec.lib.TutusoBaseFragmentActivity;
import com.melletec.object.Product;
import com.melletec.object.User;
import com.melletec.service.ICallback;
import com.melletec.service.UserService;
import com.melletec.util.ContactConfig;
import com.melletec.util.TaobaoStrategy;
import com.melletec.util.UmengStatisticsUrl;

import java.util.List;

public class FullScreenWebViewActivity extends TutusoBaseFragmentActivity
		implements GestureDetector.OnGestureListener, View.OnTouchListener {
	private Product mProduct;
	private ShareDialog shareDialog;
	private UMSocialService mController;

	private GestureDetector mGestureDetector;
	private ProgressBar progressBar;
	private ImageButton backImgBtn;
	// likeBtn是否打开
	private int isClick;
	private UserService userService;

	/**
	 * Passes the product as a parcelable extra; when the caller is a TutusoBaseFragmentActivity,
	 * its MarkParent is called before starting.
	 */
	public static void startActiviy(Context from, Product product) {
		Intent intent = new Intent(from, FullScreenWebViewActivity.class);
		intent.putExtra("product", product);
		if (from instanceof TutusoBaseFragmentActivity) {
			((TutusoBaseFragmentActivity) from).MarkParent();
		}
		from.startActivity(intent);
	}

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, because the platform only accepts window features
		// before the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		// Expects the "product" extra put in by startActiviy; the steps below use it directly.
		mProduct = getIntent().getExtras().getParcelable("product");

		WebView webView = (WebView) findViewById(R.id.webview);
		progressBar = (ProgressBar) findViewById(R.id.img_progressbar);
		backImgBtn = (ImageButton) findViewById(R.id.btn_webview_back);
		progressBar.setVisibility(View.VISIBLE);

		webView.setWebViewClient(new WebViewClient() {
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				progressBar.setProgress(0);
			}

			public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.GONE);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.i("WebViewUrl", url + "url");
				view.loadUrl(url);
				return true;
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// 设置进度条
				Log.i("WebView", newProgress + "newProgress");
				progressBar.setProgress(newProgress);

			}
		});

		webView.loadUrl(ContactConfig.getProductDescUrl(mProduct.getHashKey(),
				this));

		// Touches go to onTouch, which feeds the gesture detector but returns false, so the
		// WebView still scrolls and handles the events itself.
		webView.setOnTouchListener(this);

		// 创建手势检测器
		mGestureDetector = new GestureDetector(this);

		userService = new UserService(this);
		// 开始判断like按钮的是否被点击过
		LinearLayout likeBtn = (LinearLayout) findViewById(R.id.bt_likes);
		// If logged in, CollectionMap is read at once. If only authed, login and listFav run
		// asynchronously and set the icon and isClick in their callbacks. The listFav callback
		// checks the map, not the returned list.
		if (userService.isLogined()) {
			if (TutusoConfig.CollectionMap.containsKey(mProduct.getId())) {
				
				if (TutusoConfig.getGender() == TutusoConfig.Female) {
					mQ.id(R.id.img_like).image(R.drawable.icon_like_checked);
				} else {
					mQ.id(R.id.img_like).image(R.drawable.man_icon_like_checked);
				}
				isClick = 1;
			} else {
				if (TutusoConfig.getGender() == TutusoConfig.Female) {
					mQ.id(R.id.img_like).image(R.drawable.icon_like);
				} else {
					mQ.id(R.id.img_like).image(R.drawable.icon_like_male);
				}
			
				isClick = 2;
			}
		} else if (userService.isAuthed()) {
			userService.login(new ICallback<User>() {

				@Override
				public void onSuccess(User data) {
					userService.listFav(new ICallback<List<Product>>() {

						@SuppressLint("NewApi")
						@Override
						public void onError(int errorCode, Exception ex) {
						}

						@Override
						public void onSuccess(List<Product> data) {
							if (TutusoConfig.CollectionMap
									.containsKey(mProduct.getId())) {
								if (TutusoConfig.getGender() == TutusoConfig.Female) {
									mQ.id(R.id.img_like).image(
											R.drawable.icon_like_checked);
								} else {
									mQ.id(R.id.img_like).image(
											R.drawable.man_icon_like_checked);
								}
								isClick = 1;

							} else {
								if (TutusoConfig.getGender() == TutusoConfig.Female) {
									mQ.id(R.id.img_like).image(
											R.drawable.icon_like);
								} else {
									mQ.id(R.id.img_like).image(
											R.drawable.icon_like_male);
								}
								
								isClick = 2;
							}
						}

					});
				}

				// Errors from login or listFav are dropped, which leaves isClick at 0.
				@Override
				public void onError(int errorCode, Exception ex) {

				}
			});
		}
		likeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// isClick picks the action, and each success flips it (1 to 2 after a removal, 2
				// to 1 after an add), so a second tap undoes the first.
				switch (isClick) {
				case 1:
					userService.delFav(mProduct, new ICallback<Boolean>() {

						@Override
						public void onSuccess(Boolean isLike) {
							// For delFav, true is handled as a failure and false as a successful
							// removal, the reverse of addFav below.
							if (isLike) {
								showShortTips("稍等，服务器打了个小盹...");
							} else {
								showShortTips("已取消此喜欢");
								boolean isCollected = TutusoConfig.CollectionMap
										.containsKey(mProduct.getId());
								// Only a product still in the map is removed and announced, so
								// "cn.com.delete" is broadcast once per removal.
								if (isCollected) {
									TutusoConfig.CollectionMap.remove(mProduct
											.getId());
									Intent BroadcastIntent = new Intent(
											"cn.com.delete");
									BroadcastIntent.putExtra("product",
											mProduct);
									sendBroadcast(BroadcastIntent);
								}
								if (TutusoConfig.getGender() == TutusoConfig.Female) {
									mQ.id(R.id.img_like).image(
											R.drawable.icon_like);
								} else {
									mQ.id(R.id.img_like).image(
											R.drawable.icon_like_male);
								}
								UmengStatisticsUrl.recordDetail(
										FullScreenWebViewActivity.this,
										getString(R.string.info_like));
								isClick = 2;
							}

						}

						@Override
						public void onError(int errorCode, Exception ex) {
							showTips("error");
						}

					});
					break;
				case 2:
					userService.addFav(mProduct, new ICallback<Boolean>() {

						@Override
						public void onSuccess(Boolean isLike) {
							if (isLike) {
								showShortTips("成功添加喜欢");
								boolean isCollected = TutusoConfig.CollectionMap
										.containsKey(mProduct.getId());
								// Only a product not yet in the map is added and announced with
								// "cn.com.add".
								if (!isCollected) {
									TutusoConfig.CollectionMap.put(
											mProduct.getId(), mProduct.getId());
									Intent BroadcastIntent = new Intent(
											"cn.com.add");
									BroadcastIntent.putExtra("product",
											mProduct);
									sendBroadcast(BroadcastIntent);
								}
								if (TutusoConfig.getGender() == TutusoConfig.Female) {
									mQ.id(R.id.img_like).image(
											R.drawable.icon_like_checked);
								} else {
									mQ.id(R.id.img_like).image(
											R.drawable.man_icon_like_checked);
								}
								UmengStatisticsUrl.recordDetail(
										FullScreenWebViewActivity.this,
										getString(R.string.info_like));
								isClick = 1;
							} else {
								showShortTips("稍等，服务器打了个小盹...");
							}
						}

						@Override
						public void onError(int errorCode, Exception ex) {
							showTips("error");
						}

					});
					break;
				default:
					showShortTips("要先登录哦");
					break;
				}

			}
		});

		// 页面返回
		backImgBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 初始化分享
		mController = UMServiceFactory.getUMSocialService("com.umeng.share");

		// The shared link is the product page URL with the &type=json and &mobile=android
		// parameters removed.
		String contentUrl = mProduct.getPageUrl(this).replaceAll("&type=json",
				"").replaceAll("&mobile=android", "");
		// Cuts out the span from &keyword up to &detail=1, then re-appends &detail=1. For example,
		// a?x=1&keyword=k&detail=1&y=2 becomes a?x=1 + &y=2 + &detail=1 = a?x=1&y=2&detail=1. The
		// URL must contain &detail=1 with text after it; otherwise index 1 does not exist and an
		// ArrayIndexOutOfBoundsException is thrown.
		String sinaContentString = contentUrl.split("&keyword")[0]
				+ contentUrl.split("&detail=1")[1] + "&detail=1";

		// The big image is shared when present, and the regular image otherwise.
		shareDialog = new ShareDialog(this, R.style.fourMenuDialog, null,
				contentUrl, "分享一件美衣给你",
				mProduct.getTitle(), mProduct.getTitle() + "  "
						+ sinaContentString,
				(mProduct.getBigImgUrl() == null ? mProduct.getImgUrl()
						: mProduct.getBigImgUrl()), null, false);
		// The dialog window is pinned to the bottom of the screen and uses dialogAnim for its
		// transitions.
		Window shareWin = shareDialog.getWindow();
		shareWin.setGravity(Gravity.BOTTOM);
		// 使用ViewGroup.LayoutParams，以便Dialog 宽度充满整个屏幕
		shareWin.setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		shareWin.setWindowAnimations(R.style.dialogAnim);

		// The label joins the buy text, the currency text, a space and the price.
		String buttonText =  getString(R.string.buy) + getString(R.string.yuan) + " " + mProduct.getPrice();
		mQ.id(R.id.bt_buy).background(R.drawable.btn_tb_buy_selector);
		mQ.id(R.id.bt_buy).visible().text(buttonText).clicked(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Records the buy event first, then hands the product's ids, buy URL and
						// Tmall flag to TaobaoStrategy.redirect.
						UmengStatisticsUrl.recordDetail(FullScreenWebViewActivity.this, getString(R.string.info_toBye));
						TaobaoStrategy.redirect(FullScreenWebViewActivity.this,
								mProduct.getTbId(),
								mProduct.getBuyUrl(),
								mProduct.getIsTmall(),
								mProduct.getMainImageId(),
								mProduct.getId(),
								mProduct.getOpenId()
								);				
					}
				});

		
	
		// Runs before any async callback returns, so in the authed path the unliked icon shows
		// until listFav answers; a liked icon already set for a logged-in user is kept.
		if (isClick != 1) {
		if(TutusoConfig.getGender() == TutusoConfig.Female){
			mQ.id(R.id.img_like).image(R.drawable.icon_like);
		}else{
			mQ.id(R.id.img_like).image(R.drawable.icon_like_male);
		}
		}

	}

	/******************************** 响应手势 开始 **********************************/

	/** 设置监听回调 */
	public boolean onTouch(View v, MotionEvent event) {
		mGestureDetector.onTouchEvent(event);
		return false;
	}

	public boolean onDown(MotionEvent e) {
		return false;
	}

	public void onShowPress(MotionEvent e) {
	}

	/**
	 * A quick single tap anywhere on the page closes the activity.
	 */
	public boolean onSingleTapUp(MotionEvent e) {
		finish();
		return true;
	}

	/**
	 * The detector's return values are not used, because onTouch discards them and always returns
	 * false.
	 */
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return true;
	}

	public void onLongPress(MotionEvent e) {
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return true;
	}

	/******************************** 响应手势 结束 **********************************/

	/** SSO授权回调 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs after super so normal result handling still happens; only a requestCode with a
		// registered SSO handler completes a share authorization.
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(
				requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
}
