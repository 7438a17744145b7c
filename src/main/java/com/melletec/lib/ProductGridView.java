/*
 * Extends the staggered grid to open a product's detail screen on tap and to page in more products
 * as the user scrolls to the end. setAdapter makes the view its own click and scroll listener,
 * adds one loading footer, and registers a data observer that shows or hides that footer. Paging
 * and the loading-based footer logic only act when the adapter is a ProductGridAdapter, held in
 * mAdapter. For any other adapter mAdapter is null, so scrolling loads nothing and the first data
 * change hides the footer.
 */
package com.melletec.lib;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListAdapter;

import com.etsy.android.grid.StaggeredGridView;
import com.readystatesoftware.notificationlog.Log;
import com.melletec.R;
import com.melletec.activity.ProductDetailActivity;
import com.melletec.adapter.ProductGridAdapter;
import com.melletec.object.Product;
import com.melletec.util.UmengStatisticsUrl;

public class ProductGridView extends StaggeredGridView implements OnScrollListener, OnItemClickListener {

	protected static final String TAG = ProductGridView.class.getName();

	private View mLoadingFooter;
	private ProductGridAdapter mAdapter;
	/**
	 * The adapter that currently holds mFooterObserver, kept so the observer can be unregistered
	 * when a different adapter is set.
	 */
	private ListAdapter mObservedAdapter;
	private DataSetObserver mFooterObserver;
	/**
	 * Kept from the constructor for getWindowHeght; all three constructors set it.
	 */
	private Context context;

	public ProductGridView(Context context) {
		super(context);
		this.context = context;
	}

	public ProductGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public ProductGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	@SuppressWarnings("deprecation")
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		setOnItemClickListener(this);
		setOnScrollListener(this);
		// The footer is inflated and added only on the first setAdapter call; later calls reuse it
		// and move the data observer from the previous adapter to the new one.
		if (mLoadingFooter == null) {
			mLoadingFooter = LayoutInflater.from(getContext()).inflate(R.layout.listfooter_more, null);
			mLoadingFooter.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				}
			});
			// The footer starts hidden only for an empty adapter that is not a ProductGridAdapter;
			// every other case starts it visible.
			if (adapter.getCount() == 0) {
				if (!(adapter instanceof ProductGridAdapter)) {
					mLoadingFooter.setVisibility(View.GONE);
				} else {
					mAdapter = (ProductGridAdapter) adapter;
					mLoadingFooter.setVisibility(View.VISIBLE);
				}
			} else {
				mLoadingFooter.setVisibility(View.VISIBLE);
			}
			addFooterView(mLoadingFooter);
		}
		// Detach the observer from the previous adapter first, or data changes in the old adapter
		// would keep toggling this footer.
		if (mObservedAdapter != null) {
			mObservedAdapter.unregisterDataSetObserver(mFooterObserver);
		}
		mObservedAdapter = adapter;
		if (!(adapter instanceof ProductGridAdapter)) {
			mAdapter = null;
			adapter.registerDataSetObserver(mFooterObserver = new DataSetObserver() {
				public void onChanged() {
					ProductGridView.this.mLoadingFooter.setVisibility(View.GONE);
				}
			});
		} else {
			mAdapter = (ProductGridAdapter) adapter;
			mAdapter.registerDataSetObserver(mFooterObserver = new DataSetObserver() {
				public void onChanged() {
					// The footer follows the adapter's loading flag: visible while a page is
					// loading whatever the item count, gone once loading has finished.
					if (mAdapter == null) {
						return;
					}
					if (mAdapter.isLoading()) {
						if (mAdapter.getCount() == 0) {
							ProductGridView.this.mLoadingFooter.setVisibility(View.VISIBLE);
							return;
						}
						ProductGridView.this.mLoadingFooter.setVisibility(View.VISIBLE);
						return;
					}
					if (!mAdapter.isLoading()) {
						ProductGridView.this.mLoadingFooter.setVisibility(View.GONE);
					}
				}
			});
		}

	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Assumes every item the adapter returns is a Product; a null item opens nothing, but the
		// channel source is still recorded below.
		Product product = (Product) getAdapter().getItem(position);
		if (product != null) {
			ProductDetailActivity.startActivity(getContext(), product);
		}
		if (mAdapter != null && mAdapter.getChannel() != null) {
			// The recorded source is the channel title, an arrow, and the detail string resource
			// joined together.
			UmengStatisticsUrl.recordDetailSource(getContext(), mAdapter.getChannel().title + "->" + getContext().getString(R.string.info_detail));
		}
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// No paging for other adapter types or while isLoading reports a page in flight, so a
		// burst of scroll callbacks does not request pages while one is loading.
		if ((mAdapter == null) || (mAdapter.isLoading())) {
			return;
		}
		// Example: firstVisibleItem 10 and visibleItemCount 6 give 16; with totalItemCount 16 the
		// end is on screen, so the footer is shown and the next page is requested.
		int lastInScreen = firstVisibleItem + visibleItemCount;
		Log.i("Grid", "firstVisibleItem:" + firstVisibleItem + "visibleItemCount:" + visibleItemCount);
		if (lastInScreen >= totalItemCount) {
			mLoadingFooter.setVisibility(View.VISIBLE);
			mAdapter.loadNextPage(null, null, null);
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	protected void setSelectionInt(int position) {
		throw new AbstractMethodError();
	}

	// 获取窗口高度
	public int getWindowHeght() {
		// The new DisplayMetrics is replaced by the resources' own metrics; heightPixels is the
		// display height in pixels.
		DisplayMetrics dm = new DisplayMetrics();
		dm = context.getResources().getDisplayMetrics();
		return dm.heightPixels;
	}

	public View getLoadingFooterView() {
		if (this.mLoadingFooter != null) {
			return this.mLoadingFooter;
		}
		return this.mLoadingFooter;
	}

}
