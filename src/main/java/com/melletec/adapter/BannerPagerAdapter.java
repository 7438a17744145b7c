/*
 * Reuses the guide pager with no context: it copies the image list into a view list and stretches
 * every image to fill its page, ignoring aspect ratio.
 */
package com.melletec.adapter;

import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * One banner picture per page, filling the page.
 */
public class BannerPagerAdapter extends GuideAdapter {

	public BannerPagerAdapter(List<ImageView> imageViews) {
		super(null, new ArrayList<View>(imageViews));
		for (ImageView view : imageViews) {
			view.setScaleType(ImageView.ScaleType.FIT_XY);
		}
	}
}
