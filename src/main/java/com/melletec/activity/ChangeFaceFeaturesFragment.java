/*
 * Shows a list of subjects fetched from a channel's URL. The factory stores the URL in the
 * fragment's arguments. onCreateView reads it back, takes the host activity and its SpiceManager,
 * and builds the list adapter. onViewCreated then sends a GET, adding the session cookie when one
 * exists, and fills the list from the JSON reply. A progress bar stays up until a reply is
 * handled, and a reply that fails to parse shows a short error tip.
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
import com.melletec.adapter.ChangeFaceFeaturesAdapter;
import com.melletec.lib.TutusoBaseFragmentActivity;
import com.melletec.lib.TutusoRequestListener;
import com.melletec.object.Channel;
import com.melletec.object.TabSubject;
import com.melletec.service.SpiceGetRequest;
import com.melletec.service.UserService;

import java.lang.reflect.Type;
import java.util.LinkedList;

public class ChangeFaceFeaturesFragment extends SherlockFragment {
    private ListView mListView;
    private ProgressBar mProgressbar;
    private ChangeFaceFeaturesAdapter mSubjectAdapter;
    protected SpiceManager mSpiceManager;
    private String mUrl;
    private TutusoBaseFragmentActivity mActivity;

    /**
     * Create instances through this factory. The URL is kept in the fragment's arguments; the
     * spice manager and activity are taken from the hosting activity, so a restored instance has
     * them too.
     */
    public static ChangeFaceFeaturesFragment getInstance(Channel channel, TutusoBaseFragmentActivity act) {
        ChangeFaceFeaturesFragment fragment = new ChangeFaceFeaturesFragment();
        Bundle args = new Bundle();
        // channel must be non-null; only its url field is kept.
        args.putString("url", channel.url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mUrl = getArguments().getString("url");
        // Requires the host to be a TutusoBaseFragmentActivity, or the cast throws
        // ClassCastException.
        mActivity = (TutusoBaseFragmentActivity) getActivity();
        mSpiceManager = mActivity.getSpiceManager();
        final View view = inflater.inflate(R.layout.fragment_features, container, false);
        mListView = (ListView) view.findViewById(R.id.fragment_subject);
        mProgressbar = (ProgressBar) view.findViewById(R.id.features_loading);
        mSubjectAdapter = new ChangeFaceFeaturesAdapter(mListView,getActivity());
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mListView.setAdapter(mSubjectAdapter);
        SpiceGetRequest request = new SpiceGetRequest(mUrl);
        // The shared session cookie is attached only when UserService holds one.
        if(UserService.sidCookie !=null){
            request.setCookie(UserService.sidCookie);
        }
        RequestListener<String> requestListener = new TutusoRequestListener(getActivity()) {
            @Override
            public void onRequestSuccess(String result) {
                if (result != null) {
                    // An anonymous TypeToken subclass keeps the generic type
                    // LinkedList<TabSubject>, which erasure would drop from a plain class literal.
                    Type listType = new TypeToken<LinkedList<TabSubject>>() {
                    }.getType();
                    Gson gson = new Gson();
                    LinkedList<TabSubject> subjects = null;
                    try {
                        subjects = gson.fromJson(result, listType);
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                    }
                    // subjects is null when parsing threw. A null reply skips this whole block, so
                    // the progress bar stays visible.
                    if (subjects != null) {
                        mSubjectAdapter.setData(subjects);
                        mListView.setVisibility(View.VISIBLE);
                        mProgressbar.setVisibility(View.GONE);
                    } else {
                        mProgressbar.setVisibility(View.GONE);
                        mActivity.showShortTips("出了点小毛病");
                    }
                }
            }
        };
        // Runs the request on the activity's SpiceManager, which passes the reply to the listener
        // above.
        mSpiceManager.execute(request, requestListener);
    }


}
