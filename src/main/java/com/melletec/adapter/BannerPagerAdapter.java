package com.melletec.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

/**
 * One banner picture per page, filling the page.
 */
public class BannerPagerAdapter extends PagerAdapter {
	private List<ImageView> mImageViews;

	public BannerPagerAdapter(List<ImageView> imageViews) {
		mImageViews = imageViews;
	}

	@Override
	public int getCount() {
		return mImageViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView view = mImageViews.get(position);
		view.setScaleType(ImageView.ScaleType.FIT_XY);
		container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
