// Stand-in for the TAE SDK's web view settings.
package com.taobao.tae.sdk.webview;

public class TaeWebViewUiSettings {
	public String title;
}
