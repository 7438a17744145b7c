/*
 * Shows topic entries in a list, each row with a time, an image and a title. The constructor
 * registers the item click handler on the ListView it is given. A tap opens PushActivity with the
 * tapped entry's url and image. setData replaces the entries and redraws.
 */
package com.melletec.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.melletec.R;
import com.melletec.activity.PushActivity;
import com.melletec.object.TabSubject;

import java.util.ArrayList;
import java.util.List;

public class ChangeFaceFeaturesAdapter extends BaseAdapter{
	private LayoutInflater mInflater;
	private List<TabSubject> mTabSubjects = new ArrayList<TabSubject>();
	private ListView mListView;
	private Context mContext;
	/**
	 * Replaced each time a new row is inflated and shared by all rows. Each use first picks its
	 * target view through id(), so the view it was built on does not decide which row is updated.
	 */
	private AQuery aQuery;

	
	public  ChangeFaceFeaturesAdapter(ListView listView,Context context) {
		this.mListView = listView;
		this.mContext = context;
		mInflater=LayoutInflater.from(context);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
						// The position indexes mTabSubjects as it stands at tap time, so the entry
						// opened is the one currently shown after any setData.
						PushActivity.startActivity(mContext, mTabSubjects.get(position).getUrl(), mTabSubjects.get(position).getImg(), false);
					}
			
		});
	}
	
	public void setData (List<TabSubject> tabSubjects) {
		// The caller's list is kept as is; changing it later and calling notifyDataSetChanged
		// shows the change.
		mTabSubjects = tabSubjects;
		notifyDataSetChanged();
	}
	
	public int getCount() {
		// The count is the list's size, so passing null to setData is not accepted.
		return mTabSubjects.size();
	}
	
	public Object getItem(int postion) {
		return mTabSubjects.get(postion);
	}

	public long getItemId(int postion) {
		return postion;
	}

	public View getView(int postion, View view, ViewGroup parent) {
		ViewHoder viewHoder;
		if (view==null) {
			viewHoder = new ViewHoder();
			view= mInflater.inflate(R.layout.item_grid_changefacefeatures, null);
			aQuery = new AQuery(view);
			viewHoder.textView=(TextView) view.findViewById(R.id.changeface_subject_time);
			viewHoder.imageView=(ImageView) view.findViewById(R.id.changeface_subject_img);
			viewHoder.title = (TextView) view.findViewById(R.id.changeface_subject_title);
			view.setTag(viewHoder);
		} else {
			viewHoder = (ViewHoder) view.getTag();
		}
		
		aQuery.id(viewHoder.textView).text(mTabSubjects.get(postion).time);
		aQuery.id(viewHoder.imageView).image(mTabSubjects.get(postion).img);
		aQuery.id(viewHoder.title).text(mTabSubjects.get(postion).title);
		return view;
	}
	
	private class ViewHoder{
		TextView textView;
		ImageView imageView;
		TextView title;
	};

}
