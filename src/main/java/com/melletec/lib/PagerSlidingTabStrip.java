/*
 * Mirrors a ViewPager as a scrollable row of tab views. setViewPager installs the strip's own page
 * listener and builds one tab per adapter page. That listener updates the current position and
 * offset that onDraw uses to slide the indicator, then passes each page event on. setViewPager
 * must come before notifyDataSetChanged, and any other page listener must be set here rather than
 * on the pager, since the strip replaces the pager's listener.
 */
package com.melletec.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melletec.R;

/**
 * One tab per page of the pager (R.layout.item_tab_title), an indicator under the selected tab
 * and an underline under the strip. The pager's page changes go on to the listener set here.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {
	private LinearLayout mTabsContainer;
	private ViewPager mPager;
	private ViewPager.OnPageChangeListener mDelegatePageListener;
	private Paint mRectPaint;
	private Paint mDividerPaint;
	private int mTabCount;
	private int mCurrentPosition;
	/**
	 * Fraction, from 0 to 1, of the way from the current tab to the next during a swipe.
	 */
	private float mCurrentPositionOffset;
	/**
	 * Selected page, the only tab that gets the selected text colour; it can differ from the
	 * current position while a swipe is in progress.
	 */
	private int mSelectedPosition;
	private boolean mShouldExpand;
	private int mTabWidth;
	private int mIndicatorColor = 0xFF666666;
	private int mUnderlineColor = 0x1A000000;
	private int mDividerColor = 0x1A000000;
	private int mIndicatorHeight;
	private int mUnderlineHeight;
	private int mDividerPadding;
	private int mTextSize;
	private int mTextColor = 0xFF666666;
	private int mSelectedTextColor = 0xFF666666;

	public PagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Fill viewport lets the tab row stretch to the strip's width, which expanded tabs need.
		setFillViewport(true);
		// A ViewGroup skips onDraw unless this is cleared, and the indicator, underline and
		// dividers are all drawn there.
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);
		mTabsContainer = new LinearLayout(context);
		mTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(mTabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mIndicatorHeight = dp(3);
		mUnderlineHeight = dp(1);
		mDividerPadding = dp(12);
		mTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics());
		mRectPaint = new Paint();
		mRectPaint.setAntiAlias(true);
		mRectPaint.setStyle(Paint.Style.FILL);
		mDividerPaint = new Paint();
		mDividerPaint.setAntiAlias(true);
		mDividerPaint.setStrokeWidth(dp(1));
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	public void setViewPager(ViewPager pager) {
		mPager = pager;
		pager.setOnPageChangeListener(new PageListener());
		mCurrentPosition = pager.getCurrentItem();
		mSelectedPosition = mCurrentPosition;
		mCurrentPositionOffset = 0f;
		notifyDataSetChanged();
	}

	public void notifyDataSetChanged() {
		mTabsContainer.removeAllViews();
		// Needs setViewPager to have run first, since mPager is dereferenced here.
		mTabCount = mPager.getAdapter().getCount();
		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (int i = 0; i < mTabCount; i++) {
			View tab = inflater.inflate(R.layout.item_tab_title, mTabsContainer, false);
			CharSequence title = mPager.getAdapter().getPageTitle(i);
			// A null page title leaves the tab layout's own text.
			if (title != null) {
				((TextView) tab.findViewById(R.id.tab_title)).setText(title);
			}
			final int position = i;
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mPager.setCurrentItem(position);
				}
			});
			mTabsContainer.addView(tab);
		}
		updateTabStyles();
		// Posted because tab positions are only known after the next layout pass.
		post(new Runnable() {
			@Override
			public void run() {
				if (mPager != null && mTabCount > 0) {
					scrollToChild(mPager.getCurrentItem(), 0);
				}
			}
		});
	}

	private void updateTabStyles() {
		for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
			View tab = mTabsContainer.getChildAt(i);
			if (mShouldExpand) {
				tab.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
				tab.setMinimumWidth(0);
			} else {
				// Fixed width when tabWidth is positive; otherwise each tab wraps its title and
				// the strip may scroll.
				tab.setLayoutParams(new LinearLayout.LayoutParams(mTabWidth > 0 ? mTabWidth : LayoutParams.WRAP_CONTENT,
						LayoutParams.MATCH_PARENT));
				tab.setMinimumWidth(0);
			}
			TextView title = (TextView) tab.findViewById(R.id.tab_title);
			title.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
			title.setTextColor(i == mSelectedPosition ? mSelectedTextColor : mTextColor);
		}
	}

	private void scrollToChild(int position, int offset) {
		// An out-of-range position finds no child and leaves the scroll as it is. Example: a 400
		// pixel strip with a 100 pixel tab at left 300 scrolls to 300 - 150 = 150.
		View child = mTabsContainer.getChildAt(position);
		if (child == null) {
			return;
		}
		// Keeps the selected tab in the middle of the strip where the strip can scroll.
		scrollTo(child.getLeft() + offset - (getWidth() - child.getWidth()) / 2, 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mTabCount == 0) {
			return;
		}
		int height = getHeight();
		mRectPaint.setColor(mUnderlineColor);
		// The underline spans the whole tab row, which may be wider than the visible strip.
		canvas.drawRect(0, height - mUnderlineHeight, mTabsContainer.getWidth(), height, mRectPaint);

		View currentTab = mTabsContainer.getChildAt(mCurrentPosition);
		if (currentTab != null) {
			float left = currentTab.getLeft();
			float right = currentTab.getRight();
			if (mCurrentPositionOffset > 0f && mCurrentPosition < mTabCount - 1) {
				View nextTab = mTabsContainer.getChildAt(mCurrentPosition + 1);
				// Blends the current tab's edges toward the next tab's: offset 0.25, with the
				// current tab at 0 to 100 and the next at 100 to 250, gives an indicator from 25
				// to 137.5.
				left = mCurrentPositionOffset * nextTab.getLeft() + (1f - mCurrentPositionOffset) * left;
				right = mCurrentPositionOffset * nextTab.getRight() + (1f - mCurrentPositionOffset) * right;
			}
			mRectPaint.setColor(mIndicatorColor);
			canvas.drawRect(left, height - mIndicatorHeight, right, height, mRectPaint);
		}

		mDividerPaint.setColor(mDividerColor);
		// Dividers go at the right edge of every tab but the last, inset by the divider padding at
		// top and bottom.
		for (int i = 0; i < mTabCount - 1; i++) {
			View tab = mTabsContainer.getChildAt(i);
			canvas.drawLine(tab.getRight(), mDividerPadding, tab.getRight(), height - mDividerPadding, mDividerPaint);
		}
	}

	private class PageListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			mCurrentPosition = position;
			mCurrentPositionOffset = positionOffset;
			View tab = mTabsContainer.getChildAt(position);
			if (tab != null) {
				// Scrolling by the same fraction of the tab width makes the strip follow the
				// finger between tabs.
				scrollToChild(position, (int) (positionOffset * tab.getWidth()));
			}
			invalidate();
			if (mDelegatePageListener != null) {
				mDelegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				// Recentres on the settled page once the swipe stops, removing any drift left by
				// the fractional scrolling.
				scrollToChild(mPager.getCurrentItem(), 0);
			}
			if (mDelegatePageListener != null) {
				mDelegatePageListener.onPageScrollStateChanged(state);
			}
		}

		@Override
		public void onPageSelected(int position) {
			mSelectedPosition = position;
			mCurrentPosition = position;
			// Clearing the offset stops the indicator being drawn between two tabs after a jump.
			mCurrentPositionOffset = 0f;
			updateTabStyles();
			invalidate();
			if (mDelegatePageListener != null) {
				mDelegatePageListener.onPageSelected(position);
			}
		}
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mDelegatePageListener = listener;
	}

	public View getTabView(int position) {
		return mTabsContainer.getChildAt(position);
	}

	/**
	 * expand: the tabs share the strip's width (tabWidth unused); otherwise each tab is tabWidth
	 * wide and the strip scrolls.
	 */
	public void setShouldExpand(boolean shouldExpand, int tabWidth) {
		// Restyles the existing tabs at once and requests a layout so the new widths take hold.
		mShouldExpand = shouldExpand;
		mTabWidth = tabWidth;
		updateTabStyles();
		requestLayout();
	}

	public void setIndicatorColor(int color) {
		mIndicatorColor = color;
		invalidate();
	}

	public void setIndicatorHeight(int heightPx) {
		mIndicatorHeight = heightPx;
		invalidate();
	}

	public void setUnderlineHeight(int heightPx) {
		mUnderlineHeight = heightPx;
		invalidate();
	}

	public void setDividerColor(int color) {
		mDividerColor = color;
		invalidate();
	}

	public void setTextSize(int textSizePx) {
		mTextSize = textSizePx;
		updateTabStyles();
	}

	public void setTextColor(int color) {
		mTextColor = color;
		updateTabStyles();
	}

	public void setSelectedTextColor(int color) {
		mSelectedTextColor = color;
		updateTabStyles();
	}
}
