/*
 * Lists products and reorders them in place by rank, price or sales. sort picks a comparator for
 * the chosen field and records a statistics event labelled with that field's string resource. It
 * then reverses the comparator when the order is Ascending, sorts the list given to the
 * constructor and refreshes. Rows are built and refilled by ItemSortBinder.
 */
package com.melletec.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.melletec.R;
import com.melletec.lib.TutusoBaseFragmentActivity;
import com.melletec.object.Product;
import com.melletec.util.UmengStatisticsUrl;
import com.melletec.viewbinder.ItemSortBinder;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ProductSortAdapter extends BaseAdapter {

	public enum SortOrder {
		Ascending, Desending;

		public boolean isAscending() {
			return Ascending.equals(this);
		}

		/**
		 * Returns the opposite order, so applying it twice gives back the original.
		 */
		public SortOrder revert() {
			return Ascending.equals(this) ? Desending : Ascending;
		}
	}

	public enum SortField {
		Rank, Price, Sales
	}

	public static class SortOption {
		public SortField field;

		public SortOrder order;

		public SortOption(SortField type, SortOrder order) {
			this.field = type;
			this.order = order;
		}
	}

	private TutusoBaseFragmentActivity mActivity;

	public ProductSortAdapter(TutusoBaseFragmentActivity activity,
			List<Product> productList) {
		mActivity = activity;
		this.productList = productList;
	}

	private List<Product> productList;

	public void sort(SortOption option) {
		Comparator<Product> comparator;
		if (SortField.Rank.equals(option.field)) {
			UmengStatisticsUrl.recordComparePrice(mActivity,
					mActivity.getString(R.string.info_credit));
			comparator = new RankComparator();
		} else if (SortField.Price.equals(option.field)) {
			UmengStatisticsUrl.recordComparePrice(mActivity,
					mActivity.getString(R.string.info_price));
			comparator = new PriceUpComparator();
		} else {
			UmengStatisticsUrl.recordComparePrice(mActivity,
					mActivity.getString(R.string.info_sale));
			comparator = new SalesComparator();
		}
		// Each comparator below defines the base order, and Ascending reverses it: with prices 5
		// and 9 the base order puts 5 first, while Ascending puts 9 first.
		if (SortOrder.Ascending.equals(option.order))
			comparator = Collections.reverseOrder(comparator);

		// Sorts the list object passed to the constructor, so the caller's list is reordered too.
		Collections.sort(productList, comparator);
		this.notifyDataSetChanged();
	}

	private class PriceUpComparator implements Comparator<Product> {
		@Override
		public int compare(Product p1, Product p2) {
			return Double.compare(p1.getPriceNum(), p2.getPriceNum());
		}
	}

	private class RankComparator implements Comparator<Product> {
		@Override
		public int compare(Product p1, Product p2) {
			// Tmall items get 1000 and JD items 100 in place of the shop rank; Tmall is checked
			// first, so an item with both flags gets 1000. A Tmall item against a JD item gives
			// 1000 - 100 = 900, placing the Tmall item after the JD one in base order.
			int aRank = p1.getShopRank();
			int bRank = p2.getShopRank();
			if (p1.getIsTmall())
				aRank = 1000;
			else if (p1.getIsJD())
				aRank = 100;
			if (p2.getIsTmall())
				bRank = 1000;
			else if (p2.getIsJD())
				bRank = 100;

			return aRank - bRank;
		}
	}

	private class SalesComparator implements Comparator<Product> {
		@Override
		public int compare(Product p1, Product p2) {
			// Operands are swapped so higher sales come first: sales 50 against 20 gives 20 - 50 =
			// -30, putting the 50 item first.
			return p2.getSalesData() - p1.getSalesData();
		}
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return productList == null ? 0 : productList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View itemView, ViewGroup parent) {
		ItemSortBinder binder = null;
		Product product = this.productList.get(position);
		if (product == null)
			return null;
		// New rows get a binder whose managed view becomes the row; recycled rows must already
		// carry their ItemSortBinder as the tag.
		if (itemView == null) {
			binder = new ItemSortBinder(mActivity, parent);
			itemView = binder.getManagedView();
		} else
			binder = (ItemSortBinder) itemView.getTag();
		binder.bindData(this.productList.get(position));
		return itemView;
	}

}
