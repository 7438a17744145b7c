package com.melletec.lib.widget;

import android.widget.BaseAdapter;

/**
 * Adapter whose subclasses may set a column count per row.
 */
public abstract class GridAdapter extends BaseAdapter{
	// -1 lets the grid choose the column count itself
	public int getColumnCount(int row){
		return -1;
	}
}
