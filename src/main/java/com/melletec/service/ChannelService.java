/*
 * Pages through a channel's product list. loadNextPage builds the next page URL from the channel's
 * url, pageSize and pageNum and sends it through RoboSpice. LoadMoreListener then routes the reply
 * to requestSuccess on the UI thread, or to requestFailed. requestSuccess reads nextPage, appends
 * parsed products to mChannel.products and advances pageNum; for channels with isExistDup it also
 * parses a PhotoSearchObject for mICallback and fills dupProduct. The Channel is shared state
 * changed in place, and the grid, progress bar and layout given to loadNextPage are kept for these
 * callbacks.
 */
package com.melletec.service;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.umeng.analytics.MobclickAgent;
import com.melletec.TutusoConfig;
import com.melletec.lib.TutusoRequestListener;
import com.melletec.lib.widget.PullToGridView;
import com.melletec.object.Channel;
import com.melletec.object.PhotoSearchObject;
import com.melletec.object.Product;
import com.melletec.util.DevicesUtil;
import com.melletec.util.JsonUtil;
import com.melletec.util.JsonUtilForDupItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelService {
	public static final String TAG = ChannelService.class.getName();
	protected final static int CACHE_POOL_SIZE = 100;
	protected Channel mChannel;
	protected Activity mContext;
	protected SpiceManager mSpiceManager;
	protected OnLoadNextPage mOnLoadNextPage;
	/**
	 * Set only by the four-argument constructor; requestSuccess calls it for channels whose
	 * isExistDup is true.
	 */
	private ICallback<PhotoSearchObject> mICallback;
	/**
	 * Starts at -1, so the first loadNextPage always sends a request. After that it holds the
	 * server's nextPage field, and a value of 0 stops further requests.
	 */
	private int nextPage = -1;
	private PullToGridView pullAndLoadListView;
	private ProgressBar progressBar;
	private String nextPageUrl;
	private LinearLayout linearLayout;
	public interface OnLoadNextPage {
		public void onLoadMore(boolean flag);
	}

	/**
	 * Ensures products is non-null, so getCount, getProduct and requestSuccess can use it
	 * directly.
	 */
	public ChannelService(Activity context, SpiceManager spiceManager,
			Channel channel) {
		this.mContext = context;
		this.mSpiceManager = spiceManager;
		this.mChannel = channel;
		if (mChannel.products == null) {
			mChannel.products = new ArrayList<Product>();
		}
	}
	
	public ChannelService(Activity context, SpiceManager spiceManager,Channel channel
			,ICallback<PhotoSearchObject> iCallback) {
		this.mContext = context;
		this.mSpiceManager = spiceManager;
		this.mICallback = iCallback;
		this.mChannel = channel;
		if (mChannel.products == null) {
			mChannel.products = new ArrayList<Product>();
		}
	}

	public void setChannel(Channel channel) {
		this.mChannel = channel;
	}

	public Channel getChannel() {
		return this.mChannel;
	}
    /**
     * 重新设置下一个页面
     */
	public void reSetNextPage(int nextPage) {
		this.nextPage = nextPage;
	}
	/**
	 * 返回nextPage
	 */
	public int getNextPage(){
		return nextPage;
	}
	/**
	 * The views are stored on every call, even when no request is made. In the nextPage == 0
	 * branch, false goes to the listener stored by an earlier call, not to the one passed in.
	 */
	public void loadNextPage(OnLoadNextPage onLoadNextPage, PullToGridView pullAndLoadListView, 
			ProgressBar progressBar,LinearLayout linearLayout) {
		this.pullAndLoadListView = pullAndLoadListView;
		this.progressBar = progressBar;
		this.linearLayout = linearLayout;
		if(nextPage!=0){
			this.mOnLoadNextPage = onLoadNextPage;
			nextPageUrl = getFullPageUrl();
			// The device IMEI is added as sid only when the substring "sid" appears nowhere in the
			// URL.
			if(!nextPageUrl.contains("sid")){
			 nextPageUrl = nextPageUrl+"&sid="+DevicesUtil.getDevicesIMEI(mContext);
			}
			SpiceGetRequest request = new SpiceGetRequest(nextPageUrl);
			if(UserService.sidCookie!=null){
				request.setCookie(UserService.sidCookie);
			}
			LoadMoreListener listener = new LoadMoreListener(mContext);
			// The cache key is the full page URL's hash and the expiry comes from TutusoConfig, so
			// the same page can be served from cache.
			mSpiceManager.execute(request, Integer.valueOf(nextPageUrl.hashCode()), TutusoConfig.getProductListCacheDuration(), listener);
		}else{
			mOnLoadNextPage.onLoadMore(false);
			if(pullAndLoadListView!=null){
				pullAndLoadListView.onLoadMoreComplete();
			}
		}
	}
	/**
	 * 重置页数
	 */
	public void resetPageNum() {
		mChannel.pageNum = 1;
	}

	private String getFullPageUrl() {
		String deli;
		if (mChannel.url.contains("?")) {
			deli = "&";
		} else {
			deli = "?";
		}
		if(TutusoConfig.isWifi){
			return mChannel.url + deli +"count="+ mChannel.pageSize + "&p="
					+ mChannel.pageNum;
		}else{
			return mChannel.url + deli +"count="+ mChannel.pageSize + "&p="
					+ mChannel.pageNum+"&nt=1";
		}
	}

	protected class LoadMoreListener extends TutusoRequestListener {

		public LoadMoreListener(Context context) {
			super(context);
		}

		@Override
		public void onRequestSuccess(final String content) {
			super.onRequestSuccess(content);
			if(content!=null){
			ChannelService.this.mContext.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					ChannelService.this.requestSuccess(content);
				}
			});
			}else{
				ChannelService.this.requestFailed();
			}
		}

		@Override
		public void onRequestFailure(SpiceException spiceException) {
			super.onRequestFailure(spiceException);
			ChannelService.this.requestFailed();
		}
	}

	protected void requestFailed() {
		// Drops any cached reply for this page URL, so a retry of the same page is not served the
		// failed result.
		mSpiceManager.removeDataFromCache(String.class, Integer.valueOf(nextPageUrl.hashCode()));
		mOnLoadNextPage.onLoadMore(false);
		if(pullAndLoadListView!=null){
			pullAndLoadListView.onRefreshComplete();
			pullAndLoadListView.onLoadMoreComplete();
		}
		if(progressBar!=null){
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * nextPage is read before the bad-result check, so it is updated even when the page is then
	 * rejected. If the field is missing or unparsable, the previous value stays.
	 */
	protected void requestSuccess(String content) {
		List<Product> newProducts = null;
		try {
			JSONObject jsonObject = new JSONObject(content);
			nextPage = jsonObject.getInt("nextPage");
			Log.i("nextPage", "nextPage"+nextPage);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(TutusoRequestListener.isBadResult(content)){
			requestFailed();
			return;
		}else{
			try {
				newProducts = new JsonUtil(content).readJsonContent();
			} catch (JsonSyntaxException e) {
				 requestFailed();
				return;
			} catch (IllegalStateException e){
				MobclickAgent.reportError(mContext, "json解析错误:"+e+"错误url"+nextPageUrl);
				requestFailed();
				return;
			}
			// On page 1 the existing products are cleared, so a reload after resetPageNum or reset
			// replaces the list instead of appending to it.
			if ((mChannel.pageNum == 1) && (!mChannel.products.isEmpty())) {
				mChannel.products.clear();
			}
			if (newProducts != null) {
				// pageNum advances only when parsing produced a list, so a failed page is
				// requested again with the same number.
				mChannel.pageNum += 1;
				mChannel.products.addAll(newProducts);
				if(mChannel.isExistDup){
					Gson gson = new Gson();
					PhotoSearchObject photoSearchObject = null;
					try {
						photoSearchObject = gson.fromJson(content, PhotoSearchObject.class);
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					}
					// When the body parses as a PhotoSearchObject, it goes to mICallback and its
					// duplicate items are appended to dupProduct. Otherwise mICallback gets
					// onError with code 1.
					if(photoSearchObject!=null){
					    mICallback.onSuccess(photoSearchObject);
					    List<Product> newDupProducts = new JsonUtilForDupItem(content).readJsonContent();
					    mChannel.dupProduct.addAll(newDupProducts);
					}else{
						mICallback.onError(1, new Exception());
					}
				}
				mOnLoadNextPage.onLoadMore(true);
			} else {
				requestFailed();
			}
			if(pullAndLoadListView!=null){
				pullAndLoadListView.onRefreshComplete();
				pullAndLoadListView.onLoadMoreComplete();
				Log.i("onLoadMore", System.currentTimeMillis()+"-----------开始加载成功的时间");
			}
			if(progressBar!=null){
				progressBar.setVisibility(View.GONE);
			}
			//如果在类型为猜你喜欢或者看了又看时
			if("simRec".equals(mChannel.type)||"cfRec".equals(mChannel.type)){
				// For simRec and cfRec channels, linearLayout is used without a null check, so
				// loadNextPage must have been given one.
				if(mChannel.products.size()>0){
					//不要显示无法加载的界面
					linearLayout.setVisibility(View.GONE);
				}else{
					//应该显示无法加载的界面
					linearLayout.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	public int getCount() {
		return mChannel.products.size();
	}

	public Product getProduct(int index) {
		return mChannel.products.get(index);
	}

	/**
	 * The swap and clearing run through runOnUiThread. Called off the UI thread they happen later,
	 * and the passed channel's own product list is emptied, with pageNum reset to 1.
	 */
	public void reset(final Channel channel) {
		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mChannel = channel;
				if (mChannel.products == null) {
					mChannel.products = new ArrayList<Product>();
				}
				mChannel.products.clear();
				mChannel.pageNum = 1;
			}
		});
	}
}
