/*
 * Shows collected products in a grid, each cell with a small image, a price, a sales count and a
 * "new" badge that is always hidden. Images load through Universal Image Loader. If a load fails,
 * the product switches to its backup small URL and loads once more. Text fields are filled through
 * an AQuery wrapper made for each bound cell. Add, remove and clear call notifyDataSetChanged so
 * the grid follows each change.
 */
package com.melletec.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.melletec.R;
import com.melletec.lib.TutusoBaseFragmentActivity;
import com.melletec.object.Product;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of collected products. The list passed to setData is used directly, so clearData,
 * removeData and addData change the caller's list too.
 */
public class CollectProctListAdapter extends BaseAdapter {

	private Context mActivity;
    private List<Product> mProList = new ArrayList<Product>();
    private LayoutInflater minflater;
	
	public CollectProctListAdapter(TutusoBaseFragmentActivity context) {
		mActivity = context;
		minflater = LayoutInflater.from(context);
	}
	
	public void setData(List<Product> ProList) {
		this.mProList = ProList;
		notifyDataSetChanged();
	}
	
	public void clearData() {
		// Empties the same list object given to setData, so the caller's list becomes empty too.
		mProList.clear();
		notifyDataSetChanged();
		
	}
	
	/**
	 * Removes every product whose id matches, not just the first. Each removal calls
	 * notifyDataSetChanged.
	 */
	public void removeData(Product product) {
		for (int i = 0; i < mProList.size(); i++) {
			if(mProList.get(i).getId() == product.getId()) {
				// Stepping i back after removal makes the next pass check the element that shifted
				// into this slot. For example, removing B from [A, B, B, C]: at i = 1, B is
				// removed and i becomes 0; the loop returns to i = 1, finds the second B and
				// removes it, leaving [A, C].
				mProList.remove(i--);
				notifyDataSetChanged();
			}
		}
	}
	
	public void addData(Product product) {
		mProList.add(product);
		notifyDataSetChanged();
	}
	
	public int getCount() {
		return mProList.size();
	}

	public Object getItem(int postion) {
		return mProList.get(postion);
	}

	public long getItemId(int postion) {
		return postion;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHodle viewHodle;
		if (convertView == null) {
			viewHodle = new ViewHodle();
			convertView = minflater.inflate(R.layout.item_grid_image_fixed_height, null);
			viewHodle.image = (ImageView) convertView.findViewById(R.id.image);
			viewHodle.salseData=(TextView) convertView.findViewById(R.id.sales_data);
			viewHodle.price=(TextView) convertView.findViewById(R.id.price);
			viewHodle.imageNew=(ImageView) convertView.findViewById(R.id.img_main_new);
			convertView.setTag(viewHodle);
		} else {
			viewHodle =(ViewHodle) convertView.getTag();
		}
		
		// A new AQuery is made on each bind, wrapping the current cell so its text setters act on
		// this cell's views.
		AQuery aq= new AQuery(convertView);

           ImageLoader imageLoader = ImageLoader.getInstance();   
            imageLoader.displayImage(mProList.get(position).getSmallImgUrl(),  viewHodle.image,   
                            new ImageLoadingListener() {   
                                      
                                     @Override  
                                     public void onLoadingStarted(String imageUri, View view) { }   
           
                                     @Override  
                                     public void onLoadingFailed(String imageUri, View imgView,  
                                         FailReason failReason) {
                                    	 // Switches the product to its backup URL and loads into
                                    	 // the same view. This second call has no listener, so if
                                    	 // it also fails nothing further is tried.
                                    	 mProList.get(position).useBackupSmallUrl();
                             			// The URL is read again after the switch, so this load
                             			// uses the backup address.
                             			ImageLoader.getInstance().displayImage(mProList.get(position).getSmallImgUrl(), (ImageView) imgView);
                                       
                                         }   
           
                                     @Override  
                                     public void onLoadingComplete(String imageUri, View view,  
                                         Bitmap loadedImage) { }   
           
                                     @Override  
                                     public void onLoadingCancelled(String imageUri, View view) { }   
                            });   
              
			
		
		
		
		// The price is shown only when it is non-null and non-empty, with the currency string as a
		// prefix; "39.9" shows as that string followed by "39.9". Otherwise the field is set to
		// blank so a recycled cell does not keep an older price.
		if (mProList.get(position).getPrice() != null && !mProList.get(position).getPrice().isEmpty()) {
			aq.id(viewHodle.price).text(mActivity.getString(R.string.yuan) + mProList.get(position).getPrice());
		} else {
			aq.id(viewHodle.price).text("");
		}
		
		
		// The sales count appears only when above zero, after the label and a space; a value of 0
		// leaves the field blank.
		if (mProList.get(position).getSalesData() > 0) {
			aq.id(viewHodle.salseData).text(mActivity.getString(R.string.salesData)+" "+mProList.get(position).getSalesData());
		} else {
			aq.id(viewHodle.salseData).text("");
		}
		// Hidden on every bind, including recycled cells.
		aq.id(viewHodle.imageNew).visibility(View.GONE);
		return convertView;
	}

	 private class ViewHodle{
		ImageView image;
		TextView salseData;
		TextView price;
		ImageView imageNew;
	};
}
