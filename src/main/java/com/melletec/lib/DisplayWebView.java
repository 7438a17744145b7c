/*
 * WebView that keeps its constructors unchanged but refuses to open a context menu.
 */
package com.melletec.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class DisplayWebView extends WebView {
	public DisplayWebView(Context context) {
		super(context);
	}

	public DisplayWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DisplayWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DisplayWebView(Context context, AttributeSet attrs, int defStyle,
			boolean privateBrowsing) {
		super(context, attrs, defStyle, privateBrowsing);
	}

	// Suppresses the context menu, e.g. on long press
	@Override
	public boolean showContextMenu() {
		return false;
	}
}
