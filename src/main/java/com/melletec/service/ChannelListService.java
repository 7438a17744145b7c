/*
 * Fetches the main tab channel list from the server, fixes up relative URLs, and hands the
 * channels to the callback. Every failure path (network error, null body, unparsable JSON, missing
 * tab list) yields a fixed default list through onSuccess instead, so onError is never called
 * here. Raw results that pass isBadResult are saved in preferences under a key chosen by the
 * user's gender, and getMainTabDaTa reads them back by the same rule.
 */
package com.melletec.service;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.melletec.R;
import com.melletec.TutusoConfig;
import com.melletec.lib.TutusoBaseFragmentActivity;
import com.melletec.lib.TutusoRequestListener;
import com.melletec.object.Channel;
import com.melletec.object.TabData;
import com.melletec.util.ContactConfig;

import java.util.ArrayList;
import java.util.List;

public class ChannelListService {
	/**
	 * Preference keys used by saveMainTabDaTa and getMainTabDaTa, one for each gender.
	 */
	public final static String MAIN_CHANNEL_LIST_MALE = "MAIN_CHANNEL_LISTMALE3";
	public final static String MAIN_CHANNEL_LIST_FAMALE = "MAIN_CHANNEL_LISTFAMALE3";
	protected TutusoBaseFragmentActivity mContext;
	protected SpiceManager mSpiceManager;
	/**
	 * Static, so it is shared by all instances; when non-null, fetchMainChannels answers from it
	 * at once with no request.
	 */
	private static List<Channel> mMainChannels;

	public ChannelListService(TutusoBaseFragmentActivity context) {
		this.mContext = context;
		this.mSpiceManager = context.getSpiceManager();
	}

	public void fetchMainChannels(final ICallback<List<Channel>> callback) {
		if (mMainChannels != null) {
			callback.onSuccess(mMainChannels);
			return;
		}
		String url = ContactConfig.getMainTabUrl(mContext);
		SpiceGetRequest request = new SpiceGetRequest(url);
		// The session cookie is attached only once UserService holds one, so anonymous requests go
		// out without it.
		if (UserService.sidCookie != null) {
			request.setCookie(UserService.sidCookie);
		}
		TutusoRequestListener listener = new TutusoRequestListener(mContext) {

			@Override
			public void onRequestSuccess(String result) {
				// Only results that pass isBadResult are cached, but parsing below runs either
				// way.
				if (!isBadResult(result)) {// 缓存网络请求成功的数据
					ChannelListService.saveMainTabDaTa(result);
				}
				Gson gson = new Gson();
				TabData tabData = null;
				if (result != null) {
					try {
						tabData = gson.fromJson(result, TabData.class);
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					}
					if (tabData != null) {
						List<Channel> mainChannels = tabData.getMainTab();
						if (mainChannels != null) {
							for (Channel ch : mainChannels) {
                               // Relative URLs get the host prefixed. faceSwapTopic entries get no
                               // extra query, and all other types get lastRt set to the stored
                               // serverTime, which defaults to "0" when none is stored.
                               if(!ch.url.startsWith("http")){
								if(ch.type.equals("faceSwapTopic")){
									ch.url = ContactConfig.addHostName(ChannelListService.this.mContext, ch.url, "");
								}else{
									ch.url = ContactConfig.addHostName(ChannelListService.this.mContext, ch.url,"&lastRt="+ChannelListService.this.mContext.getSharedPreferences("serverTime",Context.MODE_PRIVATE).getString("serverTime", "0"));
								}
							  }
							}
							callback.onSuccess(mainChannels);
						} else {
							callback.onSuccess(loadDefault());
						}
					} else {
						callback.onSuccess(loadDefault());
					}
				} else {
					callback.onSuccess(loadDefault());
				}
			}

			@Override
			public void onRequestFailure(SpiceException spiceException) {
				callback.onSuccess(loadDefault());
			}

		};
		// The cache key is the URL's hash code with a one-day expiry, so repeat calls for the same
		// URL within that day can be answered from RoboSpice's cache.
		mSpiceManager.execute(request, Integer.valueOf(url.hashCode()),
				DurationInMillis.ONE_DAY, listener);
	}

	/**
	 * Builds four fixed channels, all of type sale, from ContactConfig tab URLs and string
	 * resources. The initial capacity of 3 is only a sizing hint, and the list grows to hold four.
	 */
	private List<Channel> loadDefault() {
		List<Channel> channels = new ArrayList<Channel>(3);
		channels.add(ChannelBuilder.buildForCustom(
				ContactConfig.getTabTimeUrl(mContext), mContext.getString(R.string.info_news),"sale"));
		channels.add(ChannelBuilder.buildForCustom(
				ContactConfig.getTabSaleUrl(mContext), mContext.getString(R.string.info_hot),"sale"));
		channels.add(ChannelBuilder.buildForCustom(
				ContactConfig.getTabTypeUrl(mContext), mContext.getString(R.string.info_choiceness),"sale"));
		channels.add(ChannelBuilder.buildForCustom(
				ContactConfig.getTabRankUrl(mContext), mContext.getString(R.string.info_shop),"sale"));
		return channels;
	}
    /**
     * 根据用户性别缓存不同数据
     */
	public static void saveMainTabDaTa(String string){
		// Any gender other than Female, including an unset one, writes under the male key.
		if(TutusoConfig.getGender()==TutusoConfig.Female){
			TutusoConfig.savePreference(MAIN_CHANNEL_LIST_FAMALE, string);
		}else{
			TutusoConfig.savePreference(MAIN_CHANNEL_LIST_MALE, string);
		}
	}
	/**
	 * 根据用户性别读取缓存数据
	 */
	public static String getMainTabDaTa(){
		// Reads the key that saveMainTabDaTa would choose for the current gender, so after a
		// gender change the other cached copy is returned.
		if(TutusoConfig.getGender()==TutusoConfig.Female){
			return TutusoConfig.getPreference(MAIN_CHANNEL_LIST_FAMALE);
		}else{
			return TutusoConfig.getPreference(MAIN_CHANNEL_LIST_MALE);
		}
	}
}
