/*
 * Extends ViewPager in two ways. While there is more than one page, it stops an enclosing parent
 * from intercepting swipes. It also reports a near-stationary press and release as a single touch
 * to an optional listener.
 */
package com.melletec.lib.widget;

import android.content.Context;
import android.graphics.PointF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class BannerViewPaper extends ViewPager {
	public BannerViewPaper(Context context) {
		super(context);
	}

	public BannerViewPaper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Position of the last ACTION_DOWN, compared against the release point on ACTION_UP.
	 */
	PointF downPoint = new PointF();

	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		switch (evt.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downPoint.x = evt.getX();
				downPoint.y = evt.getY();
				if (getChildCount() > 1)
					getParent().requestDisallowInterceptTouchEvent(true);
				break;
			case MotionEvent.ACTION_MOVE:
				if (getChildCount() > 1)
					getParent().requestDisallowInterceptTouchEvent(true);
				break;
			case MotionEvent.ACTION_UP:
				// A release less than 5 pixels from the press point counts as a tap. For example,
				// dx 3 and dy 4 give a length of exactly 5, which does not count. Returning true
				// skips super, so ViewPager never sees this ACTION_UP.
				if (PointF.length(evt.getX() - downPoint.x, evt.getY() - downPoint.y) < 5.0f) {
					this.onSingleTouch(this);
					return true;
				}
				break;

		}
		return super.onTouchEvent(evt);
	}

	OnSingleTouchListener onSingleTouchListener;

	public static interface OnSingleTouchListener {
		public void onSingleTouch(View v);
	}

	public void onSingleTouch(View v) {
		if (onSingleTouchListener != null) {
			onSingleTouchListener.onSingleTouch(v);
		}
	}

	public void setOnSingleTouchListener(OnSingleTouchListener onSingleTouchListener) {
		this.onSingleTouchListener = onSingleTouchListener;
	}

}
