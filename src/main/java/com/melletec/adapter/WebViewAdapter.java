package com.melletec.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;

import com.melletec.lib.DisplayWebView;

/**
 * One row: a web view showing the url. The row is no product, so getItem gives null.
 */
public class WebViewAdapter extends BaseAdapter {
	private String mUrl;
	private DisplayWebView mWebView;

	public WebViewAdapter(String url) {
		mUrl = url;
	}

	@Override
	public int getCount() {
		return 1;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (mWebView == null) {
			mWebView = new DisplayWebView(parent.getContext());
			mWebView.setWebViewClient(new WebViewClient());
			mWebView.loadUrl(mUrl);
		}
		return mWebView;
	}
}
