/*
 * Inflates one layout per binder when it is built, wraps the root view in an AQuery helper, and
 * tags the root with the binder so code that holds only the view can get the binder back.
 * Subclasses fill the view in bindData.
 */
package com.melletec.viewbinder;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;

/**
 * 基础的view绑定器
 * @param <T> 传进来的数据的类型
 */
public abstract class BaseViewBinder<T> {
	
	protected View mView;
	protected Context mCtx;
	protected AQuery mQ;

	protected BaseViewBinder(Context ctx, int layout) {
		this(ctx, layout, null);
	}

	protected BaseViewBinder(Context ctx, int layout, ViewGroup container) {
		mCtx = ctx;
		// attachToRoot is false, so the container only supplies layout params and the caller adds
		// the view itself.
		mView = LayoutInflater.from(ctx).inflate(layout, container, false);
		mQ = new AQuery(mView);
		mView.setTag(this);
	}

	public abstract void bindData(T t);

	/**
	 * Does nothing by default; binders that need the item position override it.
	 */
	public void bindData(T t, int i) {

	}

	public View getManagedView() {
		return mView;
	}

	protected String getString(int id) {
		return mCtx.getString(id);
	}

	protected Drawable getDrawable(int id) {
		return mCtx.getResources().getDrawable(id);
	}
}
