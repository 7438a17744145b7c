/*
 * Shows a grid of categories, each with a name and an image. The names and image URLs come from
 * online config parameters chosen by gender and by the mCatNum suffix. Each parameter is a
 * whitespace-separated list. When the name parameter is empty, the adapter falls back to resource
 * string arrays. updateCategorys runs at construction, on every notifyDataSetChanged and in
 * getCategory, so the arrays always follow the current gender and the current config.
 */
package com.melletec.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.melletec.R;
import com.melletec.TutusoConfig;
import com.melletec.lib.TutusoBaseFragmentActivity;

public class DefaultCategoryImageAdapter extends BaseAdapter {
	private TutusoBaseFragmentActivity mActivity;
	private String[] mCategorys = null;
	private String[] mImgUrls = null;
	/**
	 * Appended to the parameter keys: a value of 2 makes the female keys "sub_female_category2"
	 * and "sub_female_url2".
	 */
	private int mCatNum = 0;

	public DefaultCategoryImageAdapter(TutusoBaseFragmentActivity context) {
		mActivity = context;
		updateCategorys();
	}

	/**
	 * Refreshes the arrays before the base call, so the rows rebind against the new category set.
	 */
	@Override
	public void notifyDataSetChanged() {
		updateCategorys();
		super.notifyDataSetChanged();
	}

	private void updateCategorys() {
		String category;
		String imageUrls;
		if (TutusoConfig.getGender() == TutusoConfig.Female) {
			category = MobclickAgent.getConfigParams(mActivity, "sub_female_category" + mCatNum);
			imageUrls = MobclickAgent.getConfigParams(mActivity, "sub_female_url" + mCatNum);
		} else {
			category = MobclickAgent.getConfigParams(mActivity, "sub_male_category" + mCatNum);
			imageUrls = MobclickAgent.getConfigParams(mActivity, "sub_male_url" + mCatNum);
		}

		// An empty name parameter means the fallback is used. The resource arrays are loaded only
		// when nothing is loaded yet, so arrays read from earlier config values stay in place.
		if (category.equals("")) {
			if (mCategorys == null) {
				Resources res = mActivity.getResources();
				if (TutusoConfig.getGender() == TutusoConfig.Female) {
					mCategorys = res.getStringArray(R.array.default_categorys);
					mImgUrls = res.getStringArray(R.array.default_categorys_imgs);
				} else {
					mCategorys = res.getStringArray(R.array.male_categorys);
					mImgUrls = res.getStringArray(R.array.male_categorys_imgs);
				}
			}
		} else {
			// Names and URLs are matched by position; getView reads mImgUrls at each category
			// index, so the URL parameter must list at least as many entries as the name
			// parameter.
			mCategorys = decodeCategory(category);
			mImgUrls = decodeImageUrl(imageUrls);
		}
	}

	public String getCategory(int pos) {
		updateCategorys();

		// Out-of-range positions give null; with 5 categories, position 5 or -1 returns null.
		if (pos >= 0 && pos < mCategorys.length) {
			return mCategorys[pos];
		} else {
			return null;
		}
	}

	private String[] decodeCategory(String category) {
		// Runs of spaces, tabs or newlines all act as one separator; "Dress   Shoes" becomes
		// ["Dress", "Shoes"].
		return category.split("\\s+");
	}

	private String[] decodeImageUrl(String urls) {
		return urls.split("\\s+");
	}

	public int getCount() {
		return mCategorys.length;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mActivity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_category_gridview, parent, false);

			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.cate_grid_text);
			holder.image = (ImageView) convertView.findViewById(R.id.cate_grid_image);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.text.setText(mCategorys[position]);
		mActivity.mQ.id(holder.image).image(mImgUrls[position], true, true);

		return convertView;
	}

	/**
	 * Only stores the suffix; the new parameters are read on the next notifyDataSetChanged or
	 * getCategory call.
	 */
	public void setCatNum(int catNum) {
		mCatNum = catNum;
	}

	private class ViewHolder {
		public TextView text;
		public ImageView image;
	}
}
