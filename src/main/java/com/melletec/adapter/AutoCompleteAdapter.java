/*
 * Holds the keyword suggestions shown under a search box, one text row per keyword.
 * loadAutocomplete fetches suggestions for the typed text through the activity's spice manager and
 * replaces the whole list when the reply arrives. setSearchRecord and clearData also swap the
 * list. Every change calls notifyDataSetChanged so the dropdown redraws.
 */
package com.melletec.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.melletec.R;
import com.melletec.lib.TutusoBaseFragmentActivity;
import com.melletec.lib.TutusoRequestListener;
import com.melletec.service.SpiceGetRequest;
import com.melletec.service.UserService;
import com.melletec.util.ContactConfig;

import java.util.ArrayList;
import java.util.List;

public class AutoCompleteAdapter extends BaseAdapter  {
	private TutusoBaseFragmentActivity mContext;
	private List<String> mKeywords = new ArrayList<String>();
	private LayoutInflater mInflater;
	
	public AutoCompleteAdapter(TutusoBaseFragmentActivity context) {
		this.mContext = context;
		this.mInflater = LayoutInflater.from(context);
	}


	/**
	 * 60 * 60 * 1000 = 3,600,000 ms, so a cached reply is reused for up to one hour.
	 */
	private static final long EXPIRED = 60 * 60 * 1000; // one Hour
	public void loadAutocomplete(String idString) {
		SpiceGetRequest r = new SpiceGetRequest(ContactConfig.autoCompleteUrl(idString, mContext));
		// The session cookie is attached only when one is set, so suggestions can still load for
		// someone not logged in.
		if(UserService.sidCookie != null) {
			r.setCookie(UserService.sidCookie);
		}
		// The typed text is also the cache key, so typing the same text again within the hour is
		// answered from cache, not from the network.
		mContext.getSpiceManager().getFromCacheAndLoadFromNetworkIfExpired(r, idString, EXPIRED, new TutusoRequestListener(mContext) {
			@Override
			public void onRequestSuccess(String result) {
				List<String> keywords = new ArrayList<String>();
				// The reply must be a JSON array of strings; for example, ["dress","dress red"]
				// becomes two rows in that order.
				JsonArray array = (new JsonParser()).parse(result).getAsJsonArray();
				for (JsonElement i: array) {
					keywords.add(i.getAsString());
				}
				
				// A fresh list is assigned rather than the old one being modified, so a list
				// passed in through setSearchRecord is never changed here.
				mKeywords = keywords;
				notifyDataSetChanged();
			}
		});
	}
	
	public void setSearchRecord(List<String> keywords) {
		mKeywords = keywords;
		notifyDataSetChanged();
	} 
	
	public void clearData() {
		// Clearing uses null rather than an empty list; getCount treats null as zero rows.
		mKeywords = null;
		notifyDataSetChanged();
		
	}
	
	public int getCount() {
		return mKeywords == null ? 0 : mKeywords.size();
	}

	public Object getItem(int postion) {
		return mKeywords.get(postion);
	}

	public long getItemId(int postion) {
		return postion;
	}

	public View getView(int postion, View view, ViewGroup parent) {
		final ViewHoder viewHoder;
		
		if (view == null) {
			viewHoder = new ViewHoder();
			view = mInflater.inflate(R.layout.item_autosearch_text, null);
			viewHoder.textView = (TextView) view.findViewById(R.id.auto_textview);
			view.setTag(viewHoder);
		} else {
			viewHoder = (ViewHoder) view.getTag();
		}
		viewHoder.textView.setText(mKeywords.get(postion));
		return view;
	}
	
	private class ViewHoder{
		TextView textView;
	};

}
