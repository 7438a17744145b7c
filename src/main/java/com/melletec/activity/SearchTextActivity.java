/*
 * Shows a product grid for one of two sources: a keyword text search with a sort bar, or a fixed
 * channel built from a url and title taken from the intent extras or from a push message's JSON
 * content. onCreate picks the source, builds a Channel and passes it through a ChannelService to a
 * ProductGridAdapter. Sort clicks later swap in a new text-search channel through search().
 * onScroll loads further pages near the end of the grid and shows a jump-to-top button. When the
 * screen came from a push, finish() opens the main tab screen before closing.
 */
package com.melletec.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.ActionBar;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.melletec.R;
import com.melletec.TutusoConfig;
import com.melletec.adapter.ProductGridAdapter;
import com.melletec.lib.ProductGridView;
import com.melletec.lib.TutusoBaseFragmentActivity;
import com.melletec.object.Channel;
import com.melletec.object.Product;
import com.melletec.service.ChannelBuilder;
import com.melletec.service.ChannelService;
import com.melletec.util.DevicesUtil;
import com.melletec.util.UmengStatisticsUrl;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchTextActivity extends TutusoBaseFragmentActivity implements 
		AdapterView.OnItemClickListener,AbsListView.OnScrollListener{
	private ProductGridView mGridView;
	private ImageView ivGoHead;
	/**
	 * Sort key passed to search(): empty means default order, otherwise "price", "shop" or
	 * "sales", as set by the sort listener.
	 */
	private String mSort="";
	private ProductGridAdapter adapter;
	private ChannelService mChannelService;
	/**
	 * Order flag sent with mSort: price clicks toggle it between "0" and "", and the reputation
	 * and sales buttons reset it to "1".
	 */
	private String mdesc="1"; 
	/**
	 * Static, so every instance shares the keyword from the last launch that read one; search()
	 * and the action bar title both read it.
	 */
	private static String KEYWORD; 
	private ToggleButton btnSortdefault, btnSortprice, btnSortReputation, btnSortSales;
	private boolean isFileterVisible;
	/**
	 * Both branches put the same five extras. The push branch adds FLAG_ACTIVITY_NEW_TASK, which
	 * Android requires when the starting context is not an Activity.
	 */
	public static void startActivity(Context from,String keyword, boolean isFileterVisible
			,String url,String title,boolean isXiaoMiPushOpen){
		if(isXiaoMiPushOpen){
			Intent in=new Intent();
			in.putExtra("keyword", keyword);
			in.putExtra("isFileterVisible",isFileterVisible);
			in.putExtra("url", url);
			in.putExtra("title",title);
			in.putExtra("isXiaoMiPushOpen", isXiaoMiPushOpen);
			in.setClass(from, SearchTextActivity.class);
			in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			from.startActivity(in);
		}else{
			Intent in=new Intent(from, SearchTextActivity.class);
			in.putExtra("keyword", keyword);
			in.putExtra("isFileterVisible",isFileterVisible);
			in.putExtra("url", url);
			in.putExtra("title",title);
			in.putExtra("isXiaoMiPushOpen", isXiaoMiPushOpen);
			from.startActivity(in);
		}
	}
	private boolean mIsXiaoMiPushOpen=false;
	private MiPushMessage message;
	private String title;
	private String url;
	
	@SuppressLint("NewApi") @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_text);
		// A push message under "key_message" takes priority: its JSON content supplies url and
		// title, and the keyword and push-flag extras are not read.
		message = (MiPushMessage)getAllData().getSerializable("key_message");
		 isFileterVisible=getAllData().getBoolean("isFileterVisible", false);
		 title=getAllData().getString("title");
		 url=getAllData().getString("url");
		 
		 if(message!=null){//小米推送
			 try {
				JSONObject jsonObject=new JSONObject(message.getContent().toString());
				url=jsonObject.getString("url");
				title=jsonObject.getString("title");
				isFileterVisible=false;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		 }else{
	        KEYWORD=getAllData().getString("keyword");
			mIsXiaoMiPushOpen=getAllData().getBoolean("isXiaoMiPushOpen");
		 }
		 
		// The placeholder "uid={{imei}}" in the url is replaced with "uid=" followed by the device
		// IMEI.
		if(url!=null){
			if(url.contains("uid={{imei}}")){
				url=url.replace("uid={{imei}}", "uid="+DevicesUtil.getDevicesIMEI(this));
			}
		}
		
		UmengStatisticsUrl.recordSearch(this, getString(R.string.info_textSearch));
    	
		mGridView = (ProductGridView) findViewById(R.id.sort_grid_view);
		ivGoHead=(ImageView) findViewById(R.id.iv_product_go_head);
        ivGoHead.setVisibility(View.INVISIBLE);
        ivGoHead.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mGridView.setSelection(0); 
				adapter.notifyDataSetChanged();
				mGridView.resetToTop();
				ivGoHead.setVisibility(View.GONE);
			}
		});
        
		mGridView.addHeaderView(getHead());
		Channel channel;
		// Keyword searches show the sort header and start with an empty sort and order; the other
		// mode hides the header and builds a sales channel from url and title.
		if(isFileterVisible){
			mQ.find(R.id.header).visibility(View.VISIBLE);
			channel = ChannelBuilder.buildForTextSearch(KEYWORD, "", "", this);
		}else{
			mQ.find(R.id.header).visibility(View.GONE);
			channel = ChannelBuilder.buildForSales(url, title);
		}
	    mChannelService = new ChannelService(mThis, getSpiceManager(), channel);
	    adapter = new ProductGridAdapter(this, mChannelService);

		realizeToggleButton();
		adapter.start(null, null, null);

		mGridView.setAdapter(adapter);
		mGridView.setOnItemClickListener(this);
		mGridView.setOnScrollListener(this);

		 // Replaces the listener set above, so a tap scrolls to the top without hiding the button;
		 // onScroll then sets its visibility.
		 ivGoHead.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mGridView.setSelection(0); 
					adapter.notifyDataSetChanged();
					mGridView.resetToTop();
				}
		 });
		 initActionbarView();
	}
	private void initActionbarView() {
		View customNav = LayoutInflater.from(this).inflate(R.layout.actionbar_sameproductlist, null);
		customNav.findViewById(R.id.same_list_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView tView=(TextView) customNav.findViewById(R.id.same_list_title);
		if(isFileterVisible){
			tView.setText(KEYWORD);
		}else{
			tView.setText(title);
		}
		
		ActionBar bar = getSupportActionBar();
		bar.setDisplayShowCustomEnabled(true);
		bar.setDisplayShowHomeEnabled(false);
		bar.setHomeButtonEnabled(false);
		bar.setDisplayHomeAsUpEnabled(false);
		bar.setDisplayShowTitleEnabled(false);
		bar.setCustomView(customNav);
	}
	public View getHead(){
		return LayoutInflater.from(this).inflate(R.layout.head_empty, null);
	}
	/**
	 * The grid has one header view, so its count is subtracted: position 1 opens adapter item 0. A
	 * null item opens nothing.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (adapter.getChannel() != null) {
			String title = adapter.getChannel().title;
			UmengStatisticsUrl.recordDetailSource(this, title+"->"+getString(R.string.info_detail));
	    }
		
		int adjustPos = position - mGridView.getHeaderViewsCount();
		MarkParent(String.valueOf(getTitle()));
		Product p = adapter.getItem(adjustPos);
		if (p != null)
			ProductDetailActivity.startActivity(mThis, p);
	}
	/**
	 * All four toggles share one listener, which sets mSort and mdesc, moves the underline to the
	 * chosen button, logs the choice, leaves only the clicked button checked and reloads through
	 * search().
	 */
	private void realizeToggleButton() {
		btnSortdefault = (ToggleButton) findViewById(R.id.sort_detail_default);
		btnSortprice = (ToggleButton) findViewById(R.id.sort_detail_price);
		btnSortReputation = (ToggleButton) findViewById(R.id.sort_detail_reputation);
		btnSortSales = (ToggleButton) findViewById(R.id.sort_detail_sales);

		btnSortprice.setTag(Boolean.TRUE);  // price sort starts as falling

		View.OnClickListener sortListener = new View.OnClickListener() {
			@SuppressLint("NewApi") @Override
			public void onClick(View v) {
				ToggleButton btnClicked = (ToggleButton) v;
				switch (v.getId()) {
				case R.id.sort_detail_default:
					btnSortprice.setCompoundDrawables(null, null, null, null);
					mSort = "";
					mQ.id(R.id.line_sort_detail_price).visibility(View.INVISIBLE);
					mQ.id(R.id.line_sort_detail_default).visibility(View.VISIBLE);
					mQ.id(R.id.line_sort_detail_sales).visibility(View.INVISIBLE);
					mQ.id(R.id.line_sort_detail_reputation).visibility(View.INVISIBLE);
					UmengStatisticsUrl.recordTextSearchRank(SearchTextActivity.this, getString(R.string.info_default));
					break;
				case R.id.sort_detail_price:
					// The tag starts TRUE and is flipped before use, so the first price click
					// gives false, the down arrow and mdesc "". A second click gives true, the up
					// arrow and mdesc "0".
					Boolean falling = (Boolean) v.getTag();
					falling = !falling;
					btnSortprice.setTag(falling);
					Drawable arrow;
					if (falling) {
						if(TutusoConfig.getGender()==TutusoConfig.Female){
							arrow = getResources().getDrawable(R.drawable.samepro_sort_arrow_up_selector_female);
						}else{
							arrow = getResources().getDrawable(R.drawable.samepro_sort_arrow_up_selector_male);
						}
						
						mdesc = "0";
					} else {
						if(TutusoConfig.getGender()==TutusoConfig.Female){
							arrow = getResources().getDrawable(R.drawable.samepro_sort_arrow_down_selector_female);
						}else{
							arrow = getResources().getDrawable(R.drawable.samepro_sort_arrow_down_selector_male);
						}
						mdesc = "";
					}
					// setCompoundDrawables draws nothing without bounds, so the bounds come from
					// the drawable's minimum size.
					arrow.setBounds(0, 0, arrow.getMinimumWidth(),
							arrow.getMinimumHeight());
					btnClicked.setCompoundDrawables(null, null, arrow, null);
					mSort = "price";
					mQ.id(R.id.line_sort_detail_price).visibility(View.VISIBLE);
					mQ.id(R.id.line_sort_detail_default).visibility(View.INVISIBLE);
					mQ.id(R.id.line_sort_detail_sales).visibility(View.INVISIBLE);
					mQ.id(R.id.line_sort_detail_reputation).visibility(View.INVISIBLE);
					UmengStatisticsUrl.recordTextSearchRank(SearchTextActivity.this, getString(R.string.info_price));
					break;
				case R.id.sort_detail_reputation:
					btnSortprice.setCompoundDrawables(null, null, null, null);
					mSort = "shop";
					mdesc = "1";
					mQ.id(R.id.line_sort_detail_price).visibility(View.INVISIBLE);
					mQ.id(R.id.line_sort_detail_default).visibility(View.INVISIBLE);
					mQ.id(R.id.line_sort_detail_sales).visibility(View.INVISIBLE);
					mQ.id(R.id.line_sort_detail_reputation).visibility(View.VISIBLE);
					UmengStatisticsUrl.recordTextSearchRank(SearchTextActivity.this, getString(R.string.info_credit));
					break;
				case R.id.sort_detail_sales:
					btnSortprice.setCompoundDrawables(null, null, null, null);
					mSort = "sales";
					mdesc = "1";
					mQ.id(R.id.line_sort_detail_price).visibility(View.INVISIBLE);
					mQ.id(R.id.line_sort_detail_default).visibility(View.INVISIBLE);
					mQ.id(R.id.line_sort_detail_sales).visibility(View.VISIBLE);
					mQ.id(R.id.line_sort_detail_reputation).visibility(View.INVISIBLE);
					UmengStatisticsUrl.recordTextSearchRank(SearchTextActivity.this, getString(R.string.info_sale));
					break;
				}

				// A ToggleButton flips its own state on click, so all four are unchecked and the
				// clicked one is checked again, even after a second click on the same button.
				mQ.id(R.id.sort_detail_reputation).checked(false);
				mQ.id(R.id.sort_detail_sales).checked(false);
				mQ.id(R.id.sort_detail_price).checked(false);
				mQ.id(R.id.sort_detail_default).checked(false);
				btnClicked.setChecked(true);
				search(mSort, mdesc);
			}
		};

		btnSortdefault.setOnClickListener(sortListener);
		btnSortprice.setOnClickListener(sortListener);
		btnSortReputation.setOnClickListener(sortListener);
		btnSortSales.setOnClickListener(sortListener);
	}
	@Override
	public void finish() {
		// Screens opened from a push, by message or by flag, start the main tab activity first,
		// using the Meizu variant on Meizu devices. The action bar's back button also goes through
		// here.
		if(message!=null||mIsXiaoMiPushOpen){
            Intent intent;
			if (TutusoConfig.isMeizuDevice(this)) {
                intent=new Intent(this, MainTabActivityForMeiZu.class);
			}else{
                intent=new Intent(this, MainTabActivity.class);
			}
			startActivity(intent);
			super.finish();
		}else{
			super.finish();
		}
	}
	/**
	 * Always builds a text-search channel from the static KEYWORD, even in url-and-title mode. It
	 * resets the service's next page to -1 and has the adapter start over.
	 */
	protected void search(String sort, String desc) {
		Channel channel = ChannelBuilder.buildForTextSearch(KEYWORD, sort, desc, this);
		mChannelService.reSetNextPage(-1);
	    adapter.resetChannel(channel, null, null, null);
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
		// The jump-to-top button appears once more than 15 items are above the screen. It is set
		// before the loading check, so it also updates during a load.
		if(firstVisibleItem>15){ 
			ivGoHead.setVisibility(View.VISIBLE);
		}else{
			ivGoHead.setVisibility(View.INVISIBLE);
		}
		if (adapter == null || adapter.isLoading())
		      return;

		    // A page loads when the visible end reaches the total: first 20, visible 8 and total
		    // 28 give 28 >= 28. While a load is running, no further page is requested.
		    int lastInScreen = firstVisibleItem + visibleItemCount;
		    if (lastInScreen >= totalItemCount) {
		      mGridView.getLoadingFooterView().setVisibility(View.VISIBLE);
		      adapter.loadNextPage(null, null, null);
		    }
	}
}
