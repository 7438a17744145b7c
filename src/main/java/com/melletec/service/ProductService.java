/*
 * A ChannelService over a channel built from a product's page URL. When an OnProductUpdate
 * listener is set, each response's duplicate items are parsed into the product's same-products
 * list and the listener is notified. After that, the normal paging runs.
 */
package com.melletec.service;

import android.app.Activity;

import com.octo.android.robospice.SpiceManager;
import com.melletec.object.Product;
import com.melletec.util.JsonUtilForDupItem;

import java.util.ArrayList;
import java.util.List;

public class ProductService extends ChannelService {
	public static final String TAG = ProductService.class.getName();
	private Product mProduct;
	private OnProductUpdate mOnProductUpdate;

	public ProductService(Activity context, SpiceManager spiceManager,
			Product product) {
		super(context, spiceManager, ChannelBuilder.buildForProduct(context, product));
		this.mProduct = product;
		// The super constructor has already ensured products is non-null, so this check never
		// finds it null.
		if (mChannel.products == null) {
			mChannel.products = new ArrayList<Product>();
		}
	}

	/**
	 * The listener is notified before super.requestSuccess, even for a bad result, and sees the
	 * product before the channel list changes. Without a listener it behaves like ChannelService.
	 */
	@Override
	protected void requestSuccess(String content) {
		if(mOnProductUpdate!=null){
			List<Product> newProducts = new JsonUtilForDupItem(content).readJsonContent();
				mProduct.setSameProducts(newProducts);
				mOnProductUpdate.onUpdate(mProduct);
		}
		super.requestSuccess(content);
	}
	
	public interface OnProductUpdate{
		public void onUpdate(Product product);
	}

	public void setOnProductUpdate(OnProductUpdate onProductUpdate){
		this.mOnProductUpdate = onProductUpdate;
	}
}
