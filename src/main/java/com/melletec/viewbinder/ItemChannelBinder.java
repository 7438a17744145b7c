/*
 * Binds a grid item from a product; only the positional bindData does any work. It looks up the
 * price, image and new-badge views once in the constructor. It fills price and sales text and
 * loads the small image, retrying once with a backup URL. It shows the new badge when the product
 * is flagged new. For the first item of tab index 0, it also stores the product's show time in the
 * serverTime preferences.
 */
package com.melletec.viewbinder;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.melletec.R;
import com.melletec.object.Product;
import com.melletec.service.ChannelService;

public class ItemChannelBinder extends BaseViewBinder<Product> {

	private static int LAYOUT = R.layout.item_grid_image_fixed_height;
	private ChannelService channelService;
	private TextView price;
	private ImageView image;
	private ImageView img_main_new;
	private ImageLoader imageLoader;
	private Context context;

	public ItemChannelBinder(Context context, ViewGroup parent, ChannelService channelService) {
		super(context, LAYOUT, parent);
		this.context = context;
		this.channelService = channelService;
		price = mQ.id(R.id.price).getTextView();
		image = mQ.id(R.id.image).getImageView();
		img_main_new = mQ.id(R.id.img_main_new).getImageView();
		imageLoader = ImageLoader.getInstance();
	}

	@Override
	public View getManagedView() {
		return mView;
	}

	/**
	 * Left empty; callers must use the positional variant.
	 */
	@Override
	public void bindData(Product product) {

	}

	@Override
	public void bindData(final Product product, int position) {

		// Only position 0 of tab index 0 writes the time. commit writes synchronously.
		if (channelService.getChannel().tabIndex == 0 && position == 0) {
			SharedPreferences sharePrefer = context.getSharedPreferences("serverTime",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharePrefer.edit();
			editor.putString("serverTime", product.getShowTime()).commit();
			Log.i("server", product.getShowTime());

		}

		// A null or empty price clears the text, so a reused view does not keep an older price.
		if (product.getPrice() != null && !product.getPrice().isEmpty()) {
			price.setText(getString(R.string.yuan) + product.getPrice());
		} else {
			price.setText("");
		}
		// Sales of zero or less clear the label instead of showing 0.
		if (product.getSalesData() > 0) {
			mQ.id(R.id.sales_data).text(
					getString(R.string.salesData) + " " + product.getSalesData());
		} else {
			mQ.id(R.id.sales_data).text("");
		}

		imageLoader.displayImage(product.getSmallImgUrl(),
				mQ.id(image).getImageView(), new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						// Retries once with the backup small URL. This retry has no listener, so a
						// second failure stops there.
						product.useBackupSmallUrl();
						imageLoader.displayImage(product.getSmallImgUrl(),
								(ImageView) view);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});
		if (product.isProductIsNew()) {
			img_main_new.setVisibility(View.VISIBLE);
		} else {
			img_main_new.setVisibility(View.GONE);
		}

	}

}
