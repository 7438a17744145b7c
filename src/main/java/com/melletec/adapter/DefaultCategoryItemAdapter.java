/*
 * Shows category names as a single-choice list, each row with a radio button. The row at
 * currentPos is checked and its text is marked selected. The names come from a gender-specific
 * online config parameter, split on whitespace, with a resource array as the fallback.
 * setCurrentPosition moves the check and redraws.
 */
package com.melletec.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.melletec.R;
import com.melletec.TutusoConfig;

public class DefaultCategoryItemAdapter extends BaseAdapter {
	
	private Context mCtx;
	private String[] mCategorys = null;
	private int currentPos = 0;
	
	public DefaultCategoryItemAdapter(Context context) {
		this.mCtx = context;
		getCategorys();
	}

	public String[] getCategorys() {
		 // Asks for fresh online config first; the value read just after may still be the earlier
		 // one.
		 MobclickAgent.updateOnlineConfig(mCtx);
		 
		 String category;
		 if (TutusoConfig.getGender() == TutusoConfig.Female) {
			 category = MobclickAgent.getConfigParams(mCtx, "new_female_category");
		 } else {
			 category = MobclickAgent.getConfigParams(mCtx, "new_male_category");
		 }
		 
		 // With an empty parameter, the resource names are loaded only when no array is held yet;
		 // a list read earlier from config is kept.
		 if (category.equals("")) {
			 if (mCategorys == null) {
				 mCategorys = mCtx.getResources().getStringArray(R.array.default_categorys_names);
			 }
		 } else {
			 // Runs of whitespace act as one separator; "Tops  Skirts Coats" gives three names.
			 mCategorys = decodeCategory(category);
		 }
		
		// Also updates the array the rows use, so calling this and then notifyDataSetChanged shows
		// the new names.
		return mCategorys;
	}
	
	private String[] decodeCategory(String category) {
		return category.split("\\s+");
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
		// A new row is inflated on every call and convertView is ignored, so each row's checked
		// state is always set from scratch.
		LayoutInflater inflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout linearLayout = (LinearLayout)inflater.inflate(R.layout.component_radio_linearlayout, null);

		TextView tv = (TextView) linearLayout.findViewById(R.id.category_item_name);
		RadioButton radio=(RadioButton) linearLayout.findViewById(R.id.category_item_radio);
		tv.setText(mCategorys[position]);

		// With currentPos 2, only row 2 shows a checked radio and selected text; all other rows
		// are unchecked.
		if(currentPos==position) {
			radio.setChecked(true);
			tv.setSelected(true);
		} else {
			tv.setSelected(false);
			radio.setChecked(false);
		}
		return linearLayout;
	}
	
	public void setCurrentPosition(int pos) {
		this.currentPos = pos;
		// Redraws every row so the previously checked row is cleared.
		notifyDataSetChanged();
	}
}
