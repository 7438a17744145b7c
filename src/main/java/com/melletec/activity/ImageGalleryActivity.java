/*
 * Shows a product's images as swipeable full-screen pages, with a top bar, a bottom page counter
 * and a download button for the current image. onCreate reads the product from the launching
 * intent, builds a pager over its thumbnail list and wires up the controls. The page listener
 * keeps mPageNum in step with the visible page, so the download button fetches that image's large
 * URL. Tapping an image toggles both bars, and onStop unregisters the download manager's receiver.
 */
package com.melletec.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.melletec.R;
import com.melletec.adapter.BigImageAdapter;
import com.melletec.lib.TutusoBaseFragmentActivity;
import com.melletec.object.Image;
import com.melletec.object.Product;
import com.melletec.service.SimpleDownloadManager;

import java.util.List;

public class ImageGalleryActivity extends TutusoBaseFragmentActivity {

	public static final String TAG = ImageGalleryActivity.class.getName();
	
    /**
     * Passed in by startAcitvity as the "product" extra, which onCreate reads, so it outlasts a
     * recreation of this activity.
     */
    private Product mProduct;
	private ViewPager mViewPager;
	private TextView mCurrentPage;
	private SimpleDownloadManager mDownloadMgr;
	private View mTopBar;
	private View mBottomBar;
	private View mDownload;
	/**
	 * Index of the selected page; starts at 0 to match the pager's first page before any selection
	 * event arrives.
	 */
	private int mPageNum = 0;
	/**
	 * Starts true, so the first image tap hides the bars.
	 */
	private boolean mVisibleToolBar = true;
	
	/**
	 * Packs the product as the "product" extra that onCreate reads back.
	 */
	public static void startAcitvity(Context mContext, Product product) {
		Intent intent = new Intent(mContext,
				ImageGalleryActivity.class);
		intent.putExtra("product", product);
		mContext.startActivity(intent);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run before setContentView below, because requesting a window feature after content
        // is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        mProduct = getAllData().getParcelable("product");
        final List<Image> thumbs = mProduct.getThumbImgs();
        setContentView(R.layout.activity_show_big_img);
        final BigImageAdapter adapter = new BigImageAdapter(getSupportFragmentManager(), this, thumbs);
        mViewPager = (ViewPager)findViewById(R.id.pager);
        mViewPager.setOffscreenPageLimit(0);
        mViewPager.setAdapter(adapter);
        mViewPager.setOnPageChangeListener(mPageChangeListener);
        adapter.setOnImgClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				showToolBar();
			}
		});
        
        mTopBar = findViewById(R.id.top_bar);
        mBottomBar = findViewById(R.id.bottom_bar);
        mDownload = findViewById(R.id.download);
        mCurrentPage = (TextView)mBottomBar.findViewById(R.id.current_page);
        TextView totalPage = (TextView)mBottomBar.findViewById(R.id.total_page);
        // For five images this shows "/5", which follows the current page number.
        totalPage.setText("/" + thumbs.size());
        
        findViewById(R.id.go_back).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}});
        mDownloadMgr = new SimpleDownloadManager(this);
        mDownload.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// thumbs is the same list the adapter pages over, so mPageNum picks the image on
				// screen.
				Image img = thumbs.get(mPageNum);
				if (img == null)
					return;
				// Saves the large version rather than the thumbnail, named from its URL by
				// Image.extractShortFileName.
				String fileName = Image.extractShortFileName(img.getLargeUrl());
				mDownloadMgr.downLoad(v, img.getLargeUrl(), fileName, false);
			}});
        
    }
	
	@Override
	protected void onStop() {
		try{
			// The catch keeps a failed unregister, such as for a receiver that was never
			// registered, from skipping super.onStop.
			BroadcastReceiver recevier = mDownloadMgr.getReceiver();
			if (recevier != null)
				unregisterReceiver(recevier);
			
		}catch(Exception e){
			com.readystatesoftware.notificationlog.Log.e(TAG, "unregisterReceiver mDownloadMgr.getReceiver() " + e.getMessage());
		}
		super.onStop();
	}


	private OnPageChangeListener mPageChangeListener = new OnPageChangeListener(){

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int page) {
			mPageNum = page;
			// Adds before concatenating, so page 0 shows "1" and page 2 shows "3".
			mCurrentPage.setText(page+1+"");
		}};
		
		/** Toggles the visibility of the top and bottom bars. */
		private void showToolBar(){
			int visibility;
			if (mVisibleToolBar){
				mVisibleToolBar = false;
				visibility = View.GONE;
			}else{
				mVisibleToolBar = true;
				visibility = View.VISIBLE;
			}
			mTopBar.setVisibility(visibility);
			mBottomBar.setVisibility(visibility);
		}
}
