/*
 * Shows a list of TabSubject entries, each row giving a time, an image and a title, and opens
 * PushActivity for the tapped entry. The constructor attaches the click listener to the given
 * ListView. setData swaps in a new list and refreshes. getView inflates or recycles rows through a
 * holder kept in the view tag, then fills them with AQuery. The click handler and getView both
 * index mTabSubjects by position, so both follow whatever list setData last installed.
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

public class FeaturesAdapter extends BaseAdapter {

	private Context mContext;
	private ListView mListView;
	private LayoutInflater mInflater;

	/**
	 * Starts empty so getCount returns zero before setData is called.
	 */
	private List<TabSubject> mTabSubjects = new ArrayList<TabSubject>();
	private AQuery aQuery;

	public FeaturesAdapter(ListView listView, Context context) {
		mListView = listView;
		mContext = context;

		mInflater = LayoutInflater.from(context);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Passes the entry's url and image with a false flag, looked up directly in the
				// current list by the clicked position.
				PushActivity.startActivity(mContext,
						mTabSubjects.get(position).getUrl(),
						mTabSubjects.get(position).getImg(), false);

			}
		});

	}

	public void setData(List<TabSubject> subjects) {
		// Keeps the caller's list reference rather than a copy, so later changes to that list show
		// up after the next refresh.
		mTabSubjects = subjects;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mTabSubjects.size();
	}

	@Override
	public Object getItem(int postion) {
		return mTabSubjects.get(postion);
	}

	@Override
	public long getItemId(int postion) {
		return postion;
	}

	@Override
	public View getView(int postion, View convertView, ViewGroup parent) {
		ViewHoder viewHolder = null;
		// 重用converView
		if (convertView == null) {
			// 实例化Holder
			viewHolder = new ViewHoder();
			// 加载布局资源
			convertView = mInflater.inflate(
					R.layout.item_grid_changefacefeatures, null);
			// Created only for newly inflated rows; recycled rows reuse the last one made, and
			// each call below selects its target by the holder's view object.
			aQuery = new AQuery(convertView);
			// 查找控件
			viewHolder.textView = (TextView) convertView
					.findViewById(R.id.changeface_subject_time);
			viewHolder.imageView = (ImageView) convertView
					.findViewById(R.id.changeface_subject_img);
			viewHolder.title = (TextView) convertView
					.findViewById(R.id.changeface_subject_title);

			// The holder stored here lets a recycled row skip the findViewById lookups.
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHoder) convertView.getTag();
		}

		aQuery.id(viewHolder.textView).text(mTabSubjects.get(postion).time);
		aQuery.id(viewHolder.imageView).image(mTabSubjects.get(postion).img);
		aQuery.id(viewHolder.title).text(mTabSubjects.get(postion).title);
		return convertView;
	}

	private class ViewHoder {
		TextView textView;
		ImageView imageView;
		TextView title;

	}
}
