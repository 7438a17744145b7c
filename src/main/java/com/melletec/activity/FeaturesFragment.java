/*
 * Loads one channel's list of TabSubject entries from its URL and shows them in a list.
 * getInstance stores only the URL in the arguments. onCreateView reads it back and takes the
 * SpiceManager from the host, which must be a TutusoBaseFragmentActivity. onViewCreated binds the
 * adapter and runs a GET request, adding the session cookie when one exists. The reply is parsed
 * by Gson; a list replaces the progress bar, and a failed parse hides the bar and shows a short
 * tip.
 */
package com.melletec.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.request.listener.RequestListener;
import com.melletec.R;
import com.melletec.adapter.FeaturesAdapter;
import com.melletec.lib.TutusoBaseFragmentActivity;
import com.melletec.lib.TutusoRequestListener;
import com.melletec.object.Channel;
import com.melletec.object.TabSubject;
import com.melletec.service.SpiceGetRequest;
import com.melletec.service.UserService;

import java.lang.reflect.Type;
import java.util.LinkedList;

public class FeaturesFragment extends SherlockFragment {
	private ListView mListView;
	private FeaturesAdapter mSubjectAdapter;
	private String mUrl;
	protected SpiceManager mSpiceManager;
	private ProgressBar mProgressbar;
	private TutusoBaseFragmentActivity mActivity;

	public static FeaturesFragment getInstance(Channel channel, TutusoBaseFragmentActivity activity) {
		FeaturesFragment fragment = new FeaturesFragment();
		// The URL is kept in the arguments, and the activity's parts are taken in onCreateView, so
		// a restored instance has them too.
		Bundle args = new Bundle();
		args.putString("url", channel.url);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mUrl = getArguments().getString("url");
		mActivity = (TutusoBaseFragmentActivity) getActivity();
		// The request below runs on the host activity's SpiceManager, which this fragment does not
		// create itself.
		mSpiceManager = mActivity.getSpiceManager();
		View view = inflater.inflate(R.layout.fragment_features, container, false);
		mListView = (ListView) view.findViewById(R.id.fragment_subject);
		mProgressbar = (ProgressBar) view.findViewById(R.id.features_loading);
		mSubjectAdapter = new FeaturesAdapter(mListView, getActivity());
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mListView.setAdapter(mSubjectAdapter);

		// execute a request

		SpiceGetRequest request = new SpiceGetRequest(mUrl);
		// The request is sent with UserService's session cookie when there is one, and without a
		// cookie otherwise.
		if (UserService.sidCookie != null) {
			request.setCookie(UserService.sidCookie);
		}

		RequestListener<String> requestListener = new TutusoRequestListener(getActivity()) {
			@Override
			public void onRequestSuccess(String result) {
				// A null reply changes nothing on screen, so the progress bar stays visible.
				if (result != null) {
					// A TypeToken is needed because Gson cannot learn the element type of a
					// generic list at runtime without one.
					Type listType = new TypeToken<LinkedList<TabSubject>>() {
					}.getType();
					Gson gson = new Gson();
					LinkedList<TabSubject> tabSubjectList = null;
					try {
						// Malformed JSON is caught here and leaves the list null, which leads to
						// the error tip below.
						tabSubjectList = gson.fromJson(result, listType);
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					}
					if (tabSubjectList != null) {
						mSubjectAdapter.setData(tabSubjectList);
						mListView.setVisibility(View.VISIBLE);
						mProgressbar.setVisibility(View.GONE);
					} else {
						mProgressbar.setVisibility(View.GONE);
						mActivity.showShortTips("出了点小毛病");
					}
				}
			}
		};
		mSpiceManager.execute(request, requestListener);
	}

}
