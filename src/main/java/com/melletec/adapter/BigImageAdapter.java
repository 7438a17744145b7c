package com.melletec.adapter;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.readystatesoftware.notificationlog.Log;
import com.melletec.R;
import com.melletec.lib.TutusoBaseFragmentActivity;
import com.melletec.object.Image;

import java.util.List;

/**
 * Pager over full-size images, creating one fragment per page.
 */
public class BigImageAdapter extends FragmentStatePagerAdapter {
	public static final String TAG = BigImageAdapter.class.getName();
	
	private TutusoBaseFragmentActivity mActivity;
	private List<Image> mImages;
	private View.OnClickListener mImgClickListener;

	public BigImageAdapter(FragmentManager fm, TutusoBaseFragmentActivity activity, List<Image> imgs) {
		super(fm);
		mActivity = activity;
		mImages = imgs;
	}
	
	public void setOnImgClickListener(View.OnClickListener listener) {
		mImgClickListener = listener;
	}
	
	@Override
	public int getCount() {
		// A null image list shows an empty pager.
		if (mImages == null) {
			return 0;
		}
		return mImages.size();
	}
	
	@Override
    public Fragment getItem(int position) {
		Image img = mImages.get(position);
		return new BigImgFragment(img);
	}
	
	@SuppressLint("ValidFragment")
	public static class BigImgFragment extends Fragment{
		private Image mImage;
		private View mPageView;
		
		/** A restored page is made again through this constructor; its image is in the arguments. */
		public BigImgFragment() {
		}

		/**
		 * getItem hands the image here, and it is kept in the arguments so that a restored page has
		 * it too. This second constructor is why ValidFragment is suppressed.
		 */
		public BigImgFragment(Image image) {
			Bundle args = new Bundle();
			args.putParcelable("image", image);
			setArguments(args);
		}						
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			mImage = getArguments().getParcelable("image");
			// The pager is the container, so the page uses the adapter it now shows.
			BigImageAdapter adapter = (BigImageAdapter) ((ViewPager) container).getAdapter();
			final String url = mImage.getLargeUrl();
			Log.d(TAG, "onCreateView:" +  url);
			
			mPageView = inflater.inflate(R.layout.item_big_img, container, false);
			ImageView imgView = (ImageView) mPageView.findViewById(R.id.image);
			
			
			// The already-cached image for the normal URL is used as a placeholder while the large
			// URL loads, so the page is not blank.
			Bitmap preload = adapter.mActivity.mQ.getCachedImage(mImage.getUrl());
			AQuery aq = adapter.mActivity.mQ.id(imgView).image(url, true, true, 0, 0, preload, AQuery.FADE_IN);
			// The listener is read when the page view is created, so call setOnImgClickListener
			// before pages are built.
			aq.clicked(adapter.mImgClickListener);;
			
			return mPageView;
		}
	

	}
}
