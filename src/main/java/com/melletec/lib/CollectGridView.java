/*
 * Adds no behaviour to GridView: all three constructors pass straight to the matching GridView
 * constructor, so it lays out and scrolls exactly as GridView does.
 */
package com.melletec.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The grid of the favourites tab.
 */
public class CollectGridView extends GridView {

	public CollectGridView(Context context) {
		super(context);
	}

	public CollectGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CollectGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
