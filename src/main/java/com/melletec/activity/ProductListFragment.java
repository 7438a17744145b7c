/*
 * Shows one channel's products in a pull-to-refresh grid that loads more pages automatically as
 * the user scrolls. A factory method sets the channel, request manager and page position.
 * onCreateView wires up the grid and decides whether to load data at once, and setUserVisibleHint
 * loads the first time the visibility hint arrives; isFirst stops that load from repeating.
 * getFragment builds the ChannelService and adapter that onRefresh, onLoadMore and onItemClick use
 * afterwards, so those callbacks rely on it having run. Scrolling past 15 rows shows an image that
 * jumps back to the top.
 */
package com.melletec.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.octo.android.robospice.SpiceManager;
import com.melletec.R;
import com.melletec.TutusoApplication;
import com.melletec.TutusoConfig;
import com.melletec.adapter.ProductGridAdapter;
import com.melletec.lib.widget.PullToGridView;
import com.melletec.object.Channel;
import com.melletec.object.Product;
import com.melletec.service.ChannelService;
import com.melletec.util.UmengStatisticsUrl;

/*
 * 商品频道的商品列表
 */
public class ProductListFragment extends SherlockFragment implements PullToGridView.OnRefreshListener, PullToGridView.OnLoadMoreListener,
        AdapterView.OnItemClickListener,PullToGridView.OnScollChangeListener{
    
    protected static final String TAG = ProductListFragment.class.getName();
    
    ProductGridAdapter adapter;
    ChannelService channelService;
    
    private PullToGridView pullAndLoadListView;
    private LinearLayout mLayout;
    public SpiceManager mSpiceManager;
    private View imag;

    public Channel mChannel;
    /**
     * Copied from position on the first load triggered by setUserVisibleHint; onCreateView loads
     * immediately when it matches position.
     */
    private int restartPosition; //恢复发送的pager位置
    
    /**
     * Position of this page among the channel pages; -1 means no position was given, and only page
     * 0 loads in onCreateView without another trigger.
     */
    public int position = -1;
    public boolean isFirst = true;
    boolean isVisibleToUser = false;
    
    /**
     * Passes a null header; both this form and the three-argument form leave position at -1 and
     * isFirst at true.
     */
    public static ProductListFragment getInstance(SpiceManager spiceManager, Channel channel){
    	return ProductListFragment.getInstance(spiceManager, channel, null);
    }
    
    public static ProductListFragment getInstance(SpiceManager spiceManager, Channel channel, View header){

    	ProductListFragment f = new ProductListFragment();
        f.mChannel = channel;
        f.mSpiceManager = spiceManager;
    	return f;
    }
    
    
    public static ProductListFragment getInstance(SpiceManager spiceManager, Channel channel, View header, int position){

    	ProductListFragment f = new ProductListFragment();
        f.mChannel = channel;
        f.mSpiceManager = spiceManager;
        f.position = position;
        f.isFirst = true;
    	return f;
    }
    
    
    @SuppressLint("NewApi")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	View v = inflater.inflate(R.layout.activity_product_main, container,false);
    	
    	pullAndLoadListView = (PullToGridView) v.findViewById(R.id.main_grid_view);
        
        pullAndLoadListView.setOnRefreshListener(this);
        pullAndLoadListView.setOnLoadListener(this);
        pullAndLoadListView.setOnScollChangeListener(this);
        pullAndLoadListView.setAutoLoadMore(true);
        pullAndLoadListView.setCanLoadMore(true);
        pullAndLoadListView.addFooterView();
        
        imag = (ImageView)v.findViewById(R.id.iv_go_head);
        imag.setVisibility(View.INVISIBLE);
        
        pullAndLoadListView.setOnItemClickListener(this);

        TextView mBackHome = (TextView)v.findViewById(R.id.fragmnetbackHome);
    
        mLayout = (LinearLayout)v.findViewById(R.id.Content);
        
        // Calls setViewVisible(true) only for page 0 of a channel whose type is not "simRec", and
        // setViewVisible(false) in every other case.
        if((position ==0) & (mChannel.type.equals("simRec")? false:true) ){
        	pullAndLoadListView.setViewVisible(true);
        	
        }else{
        	pullAndLoadListView.setViewVisible(false);
        }
        
        mBackHome.setOnClickListener(new View.OnClickListener() {

  		  @Override
  		  public void onClick(View view) {
  			  // Picks the Meizu-specific main activity on Meizu devices and the regular one
  			  // otherwise, then stores tab index 0 under "tab" in the application's global vars
  			  // before starting it.
  			  Intent mainIntent = null;
  			  
  			  if(TutusoConfig.isMeizuDevice(getActivity())){
  		          mainIntent =new Intent(getActivity(),MainTabActivityForMeiZu.class);
  		        }else{
  		          mainIntent =new Intent(getActivity(),MainTabActivity.class);
  		        }
              
  			  TutusoApplication app=(TutusoApplication) getActivity().getApplication();
  			  int currentTab = 0;
  			
  			  app.getGlobalVars().putInt("tab", currentTab);
  			  startActivity(mainIntent);

  		  }
  	});
        
        //判断是否加载数据
        if(position ==0 || TutusoConfig.MainActivityOnReStart || restartPosition ==position){
        	// Loads when this is the first page, when the main activity has set the static restart
        	// flag, or when position equals restartPosition. The flag is then cleared, so later
        	// fragments do not load through it.
        	getFragment();
        	this.isFirst =false;
        	TutusoConfig.MainActivityOnReStart=false;
        }
        
        return v;
    }
    
    /**
     * fragment view 可见性变化的时候，会调用这里
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
    	super.setUserVisibleHint(isVisibleToUser);
    	// The hint is handled whether it reports visible or hidden. Any exception thrown during
    	// the load is ignored.
    	try {
    		//只有第一遍加载会执行，加载完成了就不会加载了
    		if(this.isFirst){
    			this.restartPosition = position;
    			isFirst =false;
    			getFragment();
    		}
		} catch (Exception e) {
		}
    }
    
     @SuppressLint("NewApi")
	private void getFragment(){
    	 
    	 // Each call creates a new service and a new adapter, so any paging state held by the
    	 // earlier ones is dropped.
    	 channelService = new ChannelService(getActivity(), mSpiceManager, mChannel);
         adapter = new ProductGridAdapter(getActivity(),channelService);
         pullAndLoadListView.setAdapter(adapter);
         
         imag.setOnClickListener(new View.OnClickListener() {
             
             @Override
             public void onClick(View v) {       
                     pullAndLoadListView.setSelection(0);
                     imag.setVisibility(View.INVISIBLE);
             }
         });
         
         //请求数据
       adapter.start(pullAndLoadListView, null,mLayout);
       adapter.notifyDataSetChanged();
    }

 // 顶部刷新
    public void onRefresh() {
    	// A pull-down first resets the next page to -1 and resets the page number, then requests
    	// again. Load-more calls start without resetting, so it continues from the current page.
    	channelService.reSetNextPage(-1);
    	channelService.resetPageNum();
        adapter.start(pullAndLoadListView, null,mLayout);
    }

    // 底部刷新
    public void onLoadMore() {
    	
        adapter.start(pullAndLoadListView,null,mLayout);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id){
        // position here is the clicked row and shadows the field. A null product opens nothing,
        // but the source is still recorded as the channel title, "->" and the detail string
        // whenever the adapter has a channel.
        Product clickedProduct = adapter.getItem(position);
        if (clickedProduct != null) {
            ProductDetailActivity.startActivity(getActivity(), clickedProduct);
        }
        if(adapter!=null && adapter.getChannel()!=null){
           UmengStatisticsUrl.recordDetailSource(getActivity(), adapter.getChannel().title+"->"+getString(R.string.info_detail));
        }
    }

	@Override
	public void OnScollChange(AbsListView pView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// With firstVisibleItem at 16 the back-to-top image is shown; at 15 or below it is hidden.
		if(firstVisibleItem>15){
			imag.setVisibility(View.VISIBLE);
		}else{
			imag.setVisibility(View.INVISIBLE);
		}
		
	}


   
}
