/*
 * Binds one row of the same-product list. It finds its views once in the constructor, and bindData
 * fills the sales, seller, title, price, rank icon and image.
 */
package com.melletec.viewbinder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melletec.R;
import com.melletec.object.Product;

import org.apache.commons.lang3.StringUtils;

public class ItemSortBinder extends BaseViewBinder<Product> {

	private static final int LAYOUT = R.layout.item_same_product;
	private TextView price;
	private ImageView image;
	private ImageView rank;
	private TextView salesData;
	private TextView seller;
	private TextView title;
	public ItemSortBinder(Context context, ViewGroup parent) {
		super(context, LAYOUT, parent);
		price = (TextView) mView.findViewById(R.id.same_price);
		image = (ImageView) mView.findViewById(R.id.same_image);
		rank = (ImageView) mView.findViewById(R.id.shop_rank);
		salesData = (TextView) mView.findViewById(R.id.same_salesData);
		seller = (TextView) mView.findViewById(R.id.same_seller);
		title = (TextView) mView.findViewById(R.id.same_title);
	}

	@Override
	public void bindData(Product product) {
		salesData.setText(getString(R.string.recent) + product.getSalesData()
				+ getString(R.string.jian));
		// Visibility is reset first, because a reused row may have had the seller hidden.
		seller.setVisibility(View.VISIBLE);
		// StringUtils.isEmpty treats null and "" as empty. An empty seller on a JD product shows
		// the JD label; otherwise the seller line is hidden.
		if (StringUtils.isEmpty(product.getSeller()) ){
			if (product.getIsJD()) {
				seller.setText(getString(R.string.seller) + getString(R.string.jd));
			}
			else{
				seller.setVisibility(View.GONE);
			}
		} else {
			seller.setText(getString(R.string.seller) + product.getSeller());
		}
		title.setText(product.getTitle());
		price.setText(getString(R.string.yuan) + product.getPrice());
		int rankIconResId = product.getShopRankResId();
		if (rankIconResId == 0) {
			rank.setVisibility(View.GONE);
		} else {
			rank.setImageDrawable(mCtx.getResources().getDrawable(rankIconResId));
			rank.setVisibility(View.VISIBLE);
		}
		// AQuery loads the image with memory and file caching, a target width of 0 and
		// R.color.white as the fallback resource.
		mQ.id(image).image(product.getImgUrl(), true, true, 0, R.color.white);
	}

}
