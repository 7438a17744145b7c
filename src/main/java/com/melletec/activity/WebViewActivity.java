/*
 * In-app browser for a purchase link. startActiviy puts the link in the "buyUrl" extra and marks a
 * TutusoBaseFragmentActivity caller as parent. onCreate enables JavaScript and DOM storage, blocks
 * network images during the first load, and loads the link. TaobaoWebViewClient controls the
 * title-bar spinner and reveals the page for some hosts. It hands non-http(s) links to other apps
 * and closes, and it cancels on SSL errors. The back key steps through the page history before
 * leaving.
 */
package com.melletec.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.umeng.analytics.MobclickAgent;
import com.melletec.R;
import com.melletec.lib.TutusoBaseFragmentActivity;

public class WebViewActivity extends TutusoBaseFragmentActivity {
	private String mUrl;
	public static String TAG = "WebViewActivity";
	private TutusoBaseFragmentActivity mActivity;
	private WebView mWebview;


	public static void startActiviy(Context from, String buyUrl, Boolean isTaobao){
		Intent intent = new Intent(from, WebViewActivity.class);
		intent.putExtra("buyUrl", buyUrl);
		intent.putExtra("isTaobao", isTaobao);
		// Only TutusoBaseFragmentActivity callers get MarkParent; other contexts just start the
		// activity.
		if(from instanceof TutusoBaseFragmentActivity){
			((TutusoBaseFragmentActivity) from).MarkParent();
		}
		from.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The progress feature must be requested before content is set, so that
		// setProgressBarIndeterminateVisibility in the client has an indicator to drive.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		super.onCreate(savedInstanceState);

		mUrl = getAllData().getString("buyUrl");
		MobclickAgent.onEvent(this,"taobaoURL",mUrl);
		setContentView(R.layout.activity_taobao_webview);
		mWebview = (WebView) findViewById(R.id.taobao_webview);
		WebSettings webSettings = mWebview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		mWebview.setWebViewClient(new TaobaoWebViewClient());
		webSettings.setDomStorageEnabled(true);
		mWebview.requestFocus(View.FOCUS_DOWN);
		webSettings.setDefaultTextEncodingName("UTF-8");
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		// Images stay blocked while the first page loads; onPageFinished unblocks them.
		webSettings.setBlockNetworkImage( true);
		mWebview.loadUrl(mUrl);

		mActivity = this;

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
		tView.setText(getString(R.string.goumai));
		ActionBar bar = getSupportActionBar();
		bar.setDisplayShowCustomEnabled(true);
		bar.setDisplayShowHomeEnabled(false);
		bar.setHomeButtonEnabled(false);
		bar.setDisplayHomeAsUpEnabled(false);
		bar.setDisplayShowTitleEnabled(false);
		bar.setCustomView(customNav);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key first walks back through the page history. With no history left,
			// onBackPressed closes the screen.
			if (mWebview.canGoBack()) {
				mWebview.goBack();
				return true;
			} else {
				onBackPressed();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private class TaobaoWebViewClient extends WebViewClient{

		@Override
		public void onPageFinished(WebView view, String url) {

			mActivity.setProgressBarIndeterminateVisibility(false);
			view.getSettings().setBlockNetworkImage(false);
			String host = Uri.parse(url).getHost();
			// The page is revealed and the spinner hidden only for hosts containing "h5", or
			// containing "jd" without "tmall". Other hosts, and pages without a host, keep the layout's
			// visibility.
			if(host != null && (host.contains("h5") || (host.contains("jd")&&!host.contains("tmall")))){
				mWebview.setVisibility(View.VISIBLE);
				findViewById(R.id.taobao_progressbar).setVisibility(View.GONE);
			}
			super.onPageFinished(view, url);
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			mActivity.setProgressBarIndeterminateVisibility(true);
			super.onPageStarted(view, url, favicon);
		}
		
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Example: a tel: link becomes an ACTION_VIEW intent. If an app takes it, this screen
			// closes and the link counts as handled. If no app matches, the exception is ignored
			// and the default handling below runs. http and https links load in the same view.
			Uri uri = Uri.parse(url);
			if (!uri.getScheme().equals("http") && !uri.getScheme().equals("https")) {
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(intent);
					finish();
					return true;
				} catch (ActivityNotFoundException e) {

				}
			}
			else{
				view.loadUrl(url);
			}
			return super.shouldOverrideUrlLoading(view, url);
		}
		
	     @Override  
	     public void onLoadResource(WebView view, String url) {
	         super.onLoadResource(view, url);  
	     }

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Any SSL error cancels the load, and no prompt is shown.
			handler.cancel();


		}
	}
}
