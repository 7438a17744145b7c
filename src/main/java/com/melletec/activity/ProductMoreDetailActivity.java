/*
 * Shows one product's extra detail screen, with action-bar tabs that swap a single grid between a
 * web-page description, a web-page rating view and a three-column grid of similar products. The
 * product comes from the launch intent, saved state or the application's global variables, in that
 * order, and is written back to the global variables in onStop so a later onCreate can recover it.
 * A like button keeps a three-state flag in step with TutusoConfig.CollectionMap and calls
 * UserService to add or remove the favourite. Touches on the grid drive a gesture detector that
 * slides the bottom bar, and list scrolling shows a back-to-top button and loads further pages of
 * similar products.
 */
package com.melletec.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.actionbarsherlock.app.ActionBar;
import com.androidquery.AQuery;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;
import com.melletec.R;
import com.melletec.TutusoApplication;
import com.melletec.TutusoConfig;
import com.melletec.adapter.ProductGridAdapter;
import com.melletec.adapter.WebViewAdapter;
import com.melletec.lib.ProductGridView;
import com.melletec.lib.ShareDialog;
import com.melletec.lib.TutusoBaseFragmentActivity;
import com.melletec.lib.animation.AnimationUtil;
import com.melletec.object.Product;
import com.melletec.object.User;
import com.melletec.service.ICallback;
import com.melletec.service.ProductService;
import com.melletec.service.UserService;
import com.melletec.util.ContactConfig;
import com.melletec.util.TaobaoStrategy;
import com.melletec.util.UmengStatisticsUrl;

import java.util.List;

/**
 * Acts as its own gesture listener, touch listener, scroll listener and product-update listener,
 * so the callbacks further down all share the fields below.
 */
public class ProductMoreDetailActivity extends TutusoBaseFragmentActivity implements
		ProductService.OnProductUpdate, View.OnTouchListener,
		GestureDetector.OnGestureListener, AbsListView.OnScrollListener {

	/**
	 * Set in onCreate before anything else reads it; every later step, such as URLs, favourites
	 * and sharing, assumes it is non-null.
	 */
	private Product mProduct;
	private ProductService productService;
	private ProductGridView gridView;
	private ProductGridAdapter productAdapter;
	private WebViewAdapter adapterDesc;
	private WebViewAdapter adapterRate;
	private GestureDetector mGestureDetector;
	private ImageView ivGoHead;
	private UserService us;
	//喜欢状态：0未登录，1已喜欢，2未喜欢
	private int like;
	/**
	 * Container whose click handler runs the add, remove or log-in branch chosen by the current
	 * like value.
	 */
	private LinearLayout btLikes;

	// 友盟分享控件UMSocialService
	private UMSocialService mController;
	//分享弹出框
	private ShareDialog dialog;
	/**
	 * The flag is boxed, so passing null fails when putExtra unboxes it; true opens on the
	 * description tab and false on the rating tab.
	 */
	public static void startActivity(Context from, Product p,Boolean isdesc) {
		Intent intent = new Intent(from, ProductMoreDetailActivity.class);
		intent.putExtra("isDesc", isdesc);
		intent.putExtra("product", p);
		from.startActivity(intent);
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_moredetail);
		mGestureDetector = new GestureDetector(this);
		// A restored bundle takes priority over the intent, so after a process restart the product
		// saved in onSaveInstanceState is used.
		if (savedInstanceState != null) {
			mProduct = savedInstanceState.getParcelable("product");
		} else {
			mProduct = getIntent().getExtras().getParcelable(
					"product");
		}
		// Last fallback: the copy that onStop stored in the application's global variables under
		// the same "product" key.
		if (mProduct == null) {
			TutusoApplication app = (TutusoApplication) getApplication();
			mProduct = (Product) app.getGlobalVars().get("product");
		}

		// The service is bound to this product, and the similar-products adapter below draws its
		// pages from it.
		productService = new ProductService(this, getSpiceManager(), mProduct);
		productService.setOnProductUpdate(this);

		productAdapter = new ProductGridAdapter(this, productService);
		// Starts the similar-products adapter at once even though the grid first shows a web
		// adapter, so its data is ready when the third tab is picked.
		productAdapter.start(null, null, null);

		gridView = (ProductGridView) findViewById(R.id.moredetail_grid_view);
		ivGoHead = (ImageView) findViewById(R.id.moredetail_iv_product_go_head);
		// Hidden until the scroll callback sees the first visible item pass index 15.
		ivGoHead.setVisibility(View.INVISIBLE);
        //监听
		gridView.setOnTouchListener(this);
		// The same activity handles both raw touches, which feed the gesture detector, and list
		// scroll events, which handle back-to-top and paging.
		gridView.setOnScrollListener(this);
		//返回顶部
		ivGoHead.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// Jumps to the first item, refreshes the adapter and resets the grid's own scroll
				// state, then hides the button again.
				gridView.setSelection(0);
				productAdapter.notifyDataSetChanged();
				gridView.resetToTop();
				ivGoHead.setVisibility(View.INVISIBLE);
			}
		});
		// The standard action bar parts are switched off so that only the custom view inflated
		// below is shown.
		final ActionBar bar = getSupportActionBar();
		bar.setDisplayShowCustomEnabled(true);
		bar.setDisplayShowHomeEnabled(false);
		bar.setHomeButtonEnabled(false);
		bar.setDisplayHomeAsUpEnabled(false);	
		bar.setDisplayShowTitleEnabled(false);


		View customNav = LayoutInflater.from(this).inflate(
				R.layout.actionbar_moreproductdetil, null);
		bar.setCustomView(customNav);
		// 标签
		RadioGroup radioGroup = (RadioGroup) customNav
				.findViewById(R.id.moreDetialradioGroupTabSel);
		//详情
		RadioButton radioDesc = (RadioButton) customNav
				.findViewById(R.id.moreDetialradioDesc);
		//评论
		RadioButton radioComment = (RadioButton) customNav
				.findViewById(R.id.moreDetialradioComment);
		
		// The extra is read from the intent even after a restore, so the opening tab always
		// follows the original launch flag.
		if (getIntent().getExtras().getBoolean("isDesc")){//true:详情
			// 选择详情
			gridView.setColumnCount(1);// grid中包含一列
			// Each web adapter is created once from a URL built from the product's hash key and
			// reused on later tab switches.
			if (adapterDesc == null) {
				adapterDesc = new WebViewAdapter(ContactConfig.getProductDescUrl(
						mProduct.getHashKey(), this));
			}
			gridView.setAdapter(adapterDesc);
			// 更新数据
			adapterDesc.notifyDataSetChanged();	
			radioDesc.setChecked(true);
		}else {//false:评论	
			// 选择评价
			gridView.setColumnCount(1);// grid中包含一列
			if (adapterRate == null) {
				adapterRate = new WebViewAdapter(ContactConfig.getRateInfoUrl(
						mProduct.getHashKey(), this));
			}		
			gridView.setAdapter(adapterRate);
			// 更新数据
			adapterRate.notifyDataSetChanged();
			radioComment.setChecked(true);
		}

		radioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@SuppressLint("NewApi")
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						
						// Every tab switch resets the column count before setting the adapter: 1
						// for the two web pages, 3 for similar products, and it also records a
						// statistics event naming the tab.
						switch (checkedId) {
						case R.id.moreDetialradioDesc:// 点击详情
							gridView.setColumnCount(1);// grid中包含一列
							if (adapterDesc == null) {
								adapterDesc = new WebViewAdapter(
										ContactConfig
												.getProductDescUrl(mProduct.getHashKey(),
														ProductMoreDetailActivity.this));
							}
							gridView.setAdapter(adapterDesc);
							// 更新数据
							adapterDesc.notifyDataSetChanged();
							UmengStatisticsUrl.recordDetail(ProductMoreDetailActivity.this,getString(R.string.info_pictextDetail));
							break;
						case R.id.moreDetialradioComment:// 点击评论
							gridView.setColumnCount(1);// grid中包含一列
							if (adapterRate == null) {
								adapterRate = new WebViewAdapter(
										ContactConfig
												.getRateInfoUrl(mProduct.getHashKey(),
														ProductMoreDetailActivity.this));
							}
							gridView.setAdapter(adapterRate);
							// 更新数据
							adapterRate.notifyDataSetChanged();
							UmengStatisticsUrl.recordDetail(ProductMoreDetailActivity.this,getString(R.string.info_evaluate));
							break;
						// This tab is not preselected by the launch flag, so it is reached only by
						// a user tap.
						case R.id.moreDetialradioSimilar:// 点击相似
							gridView.setColumnCount(3);// grid中包含三列
							gridView.setAdapter(productAdapter);
                            //更新数据
							productAdapter.notifyDataSetChanged();
							UmengStatisticsUrl.recordDetail(ProductMoreDetailActivity.this,getString(R.string.info_same));
							break;													
						default:
							break;
						}
					}
				});
		customNav.findViewById(R.id.moreProductDetialBack).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						ProductMoreDetailActivity.this.finish();
					}
				});

		// The like icon first gets its unchecked image for the current gender, then the branches
		// below replace it once the favourite state is known.
		us = new UserService(ProductMoreDetailActivity.this);
		btLikes = (LinearLayout) findViewById(R.id.bt_likes);	
		if (TutusoConfig.getGender() == TutusoConfig.Female){
	    	mQ.id(R.id.img_like).image(R.drawable.icon_like);
	     }else{
	    	mQ.id(R.id.img_like).image(R.drawable.icon_like_male);	 
	     }		
		// A logged-in user's state is read from CollectionMap right away: like becomes 1 if the
		// product id is a key and 2 otherwise.
		if(us.isLogined()){
			if (TutusoConfig.CollectionMap.containsKey(mProduct.getId())){
				if (TutusoConfig.getGender() == TutusoConfig.Female){
			    	mQ.id(R.id.img_like).image(R.drawable.icon_like_checked);
			     }else{
			    	mQ.id(R.id.img_like).image(R.drawable.man_icon_like_checked);	 
			     }
					like = 1;
			}else{
				if (TutusoConfig.getGender() == TutusoConfig.Female){
			    	mQ.id(R.id.img_like).image(R.drawable.icon_like);
			     }else{
			    	mQ.id(R.id.img_like).image(R.drawable.icon_like_male);	 
			     }				
					like = 2;	
			}
		}else if(us.isAuthed()){
			// When the user is only authorised, the state is set after an asynchronous login and
			// favourites listing; until then like keeps its default of 0, and both error callbacks
			// leave it unchanged.
			us.login(new ICallback<User>() {
				
				@Override
				public void onSuccess(User data) {			
					us.listFav(new ICallback<List<Product>>() {
						@Override
						@SuppressLint("NewApi")
						public void onError(int code, Exception ex) {}
						@Override
						public void onSuccess(List<Product> data) {
							// The returned list is not read; membership is checked in
							// CollectionMap once listFav has succeeded.
							if (TutusoConfig.CollectionMap
									.containsKey(mProduct.getId())) {
								if (TutusoConfig.getGender() == TutusoConfig.Female) {
									mQ.id(R.id.img_like)
											.image(R.drawable.icon_like_checked);
								} else {
									mQ.id(R.id.img_like)
											.image(R.drawable.man_icon_like_checked);	
								}
								like = 1;
							} else {
								if (TutusoConfig.getGender() == TutusoConfig.Female) {
									mQ.id(R.id.img_like)
											.image(R.drawable.icon_like);
								} else {
									mQ.id(R.id.img_like)
											.image(R.drawable.icon_like_male);	
								}
								like = 2;									
							}
						}
					});
				}
				
				@Override
				public void onError(int code, Exception ex) {
				}
			});
		}
	
		btLikes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Dispatch on the like flag: 1 removes the favourite, 2 adds it, and any other
					// value, including 0 for a logged-out user, sends the user to log in.
					switch (like) {
					    case 1:
							    us.delFav(mProduct, new ICallback<Boolean>() {
									
									@Override
									public void onSuccess(Boolean isLike) {
										
										// In this callback a true result means the product is
										// still liked, so only a tip is shown and like stays 1.
										if (isLike) {
											showShortTips("\u7a0d\u7b49\uff0c\u670d\u52a1\u5668\u6253\u4e86\u4e2a\u5c0f\u76f9...");
										} else {
											showShortTips("\u5df2\u53d6\u6d88\u6b64\u559c\u6b22");	
											// The map entry is removed and the delete broadcast
											// carrying the product is sent only if the id was
											// present, so a repeated result sends no second
											// broadcast.
											boolean isCollected = TutusoConfig.CollectionMap.containsKey(mProduct.getId());
											if(isCollected){										
												TutusoConfig.CollectionMap.remove(mProduct.getId());	
												Intent BroadcastIntent = new Intent("cn.com.delete");		
												BroadcastIntent.putExtra("product",mProduct);	
												sendBroadcast(BroadcastIntent);
											}
											
											if (TutusoConfig.getGender() == TutusoConfig.Female){
										    	mQ.id(R.id.img_like).image(R.drawable.icon_like);
									   }else{
										    	mQ.id(R.id.img_like).image(R.drawable.icon_like_male);	 
									   }										
									       UmengStatisticsUrl.recordDetail(ProductMoreDetailActivity.this,getString(R.string.info_like));
								       	   like = 2;
										}
									}
									
									@Override
									public void onError(int code, Exception ex) {
										showTips("error");
									}
								});
					    	break;
					    case 2:
					    	// Mirror of the remove branch: here true means the add worked, and
					    	// false leaves like at 2.
					    	us.addFav(mProduct, new ICallback<Boolean>() {
								
								@Override
								public void onSuccess(Boolean isLike) {
									if (isLike) {
										showShortTips("\u6210\u529f\u6dfb\u52a0\u559c\u6b22");
										boolean isCollected = TutusoConfig.CollectionMap.containsKey(mProduct.getId());
										if(!isCollected){
											// The id is stored as both key and value; only
											// membership is read in this class.
											TutusoConfig.CollectionMap.put(mProduct.getId(), mProduct.getId());
											Intent BroadcastIntent = new Intent("cn.com.add");
											BroadcastIntent.putExtra("product",mProduct);
											sendBroadcast(BroadcastIntent);

										}
										if (TutusoConfig.getGender() == TutusoConfig.Female) {
											mQ.id(R.id.img_like)
													.image(R.drawable.icon_like_checked);
										} else {
											mQ.id(R.id.img_like)
													.image(R.drawable.man_icon_like_checked);
										}
										UmengStatisticsUrl.recordDetail(
												ProductMoreDetailActivity.this,
												getString(R.string.info_like));
										like = 1;									
									} else {
										showShortTips("\u7a0d\u7b49\uff0c\u670d\u52a1\u5668\u6253\u4e86\u4e2a\u5c0f\u76f9...");
									}
								}
								
								@Override
								public void onError(int code, Exception ex) {
									showTips("error");
								}
							});
					    	break;
					    default:
					    	showShortTips("\u8981\u5148\u767b\u5f55\u54e6");
							Intent intent;
							// A device check in TutusoConfig chooses which of the two main tab
							// activity classes to open.
							if (TutusoConfig.isMeizuDevice(ProductMoreDetailActivity.this)) {
								intent = new Intent(
										ProductMoreDetailActivity.this,
										MainTabActivityForMeiZu.class);
							} else {
								intent = new Intent(
										ProductMoreDetailActivity.this,
										MainTabActivity.class);
							}
							TutusoApplication app = (TutusoApplication) mThis.getApplication();
							// The tab index is placed in the global variables before the activity
							// starts, so the main screen can open on its collection tab.
							app.getGlobalVars().putInt("tab", MainTabActivity.TAB_INDEX_COLLECT);
							startActivity(intent);
						    break;
						}
						}
				});
	    //分享-----------------------------------------------------------------------
			// 初始化UMSocialService
			mController = UMServiceFactory
					.getUMSocialService("com.umeng.share");
			
			// The page URL loses its "&type=json" and "&mobile=android" parts before being shared.
			String contentUrl = mProduct.getPageUrl(ProductMoreDetailActivity.this);
			contentUrl = contentUrl.replaceAll("&type=json", "");
			contentUrl = contentUrl
					.replaceAll("&mobile=android", "");
			// Keeps the text before "&keyword", adds the text after "&detail=1" and puts
			// "&detail=1" at the end; e.g. "a&keyword=k&detail=1&x=2" gives "a&x=2&detail=1". If
			// nothing follows "&detail=1", split drops the empty tail and index 1 throws.
			String contentSina = contentUrl.split("&keyword")[0]
					+ contentUrl.split("&detail=1")[1] + "&detail=1";
			
			// The big image URL is used when present, otherwise the normal one; the dialog window
			// is then pinned to the bottom at full width.
			dialog = new ShareDialog(this, R.style.fourMenuDialog, null, contentUrl, "\u5206\u4eab\u4e00\u4ef6\u7f8e\u8863\u7ed9\u4f60", mProduct.getTitle(), mProduct.getTitle()+"  "+contentSina, 
					mProduct.getBigImgUrl() == null ? mProduct.getImgUrl() : mProduct.getBigImgUrl(), null,false);                    
			Window dialogWindow = dialog.getWindow();
			dialogWindow.setGravity(Gravity.BOTTOM);
			dialogWindow.setLayout(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			dialogWindow.setWindowAnimations(R.style.dialogAnim);
		

			// Button label is the two string resources followed by a space and the price.
			String buyInText = getString(R.string.buy) + getString(R.string.yuan)+" "+mProduct.getPrice(); 
			((AQuery) mQ.id(R.id.bt_buy)).background(R.drawable.btn_tb_buy_selector);
			((AQuery) mQ.id(R.id.bt_buy).visible().text(buyInText)).clicked(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(ProductMoreDetailActivity.this, "click_detail", getString(R.string.info_toBye));
					// Passes the product's shop ids, buy URL, main image id, id and open id to
					// TaobaoStrategy.redirect, which opens the purchase page.
					TaobaoStrategy.redirect(ProductMoreDetailActivity.this,
							mProduct.getTbId(), mProduct.getBuyUrl(),
							mProduct.getIsTmall(),mProduct.getMainImageId(),mProduct.getId(), mProduct.getOpenId()
							);
					
				}});
		   }
		/**
		 * 根据requestCode获取对应的SsoHandler
		 * @param requestCode
		 */
		@Override
	   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results from share sign-in flows are passed to the matching sign-in handler from the
		// share controller; request codes with no handler are ignored.
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onResume() {

		super.onResume();
		// Runs after onCreate and after returning from other screens, so a login or favourite
		// change made elsewhere is picked up; logging out resets like to 0 without changing the
		// icon.
		if (!us.isLogined()) {
			like = 0;
		} else {
			if (TutusoConfig.CollectionMap.containsKey(mProduct.getId())) {
				if (TutusoConfig.getGender() == TutusoConfig.Female) {
					mQ.id(R.id.img_like)
							.image(R.drawable.icon_like_checked);
				} else {
					mQ.id(R.id.img_like)
							.image(R.drawable.man_icon_like_checked);
				}
				like = 1;

			} else {
				if (TutusoConfig.getGender() == TutusoConfig.Female) {
					mQ.id(R.id.img_like)
							.image(R.drawable.icon_like);
				} else {
					mQ.id(R.id.img_like)
							.image(R.drawable.icon_like_male);
				}
				like = 2;
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Stored before super so the restore path in onCreate finds the product under the same
		// key.
		savedInstanceState.putParcelable("product", mProduct);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onStop() {
		TutusoApplication app = (TutusoApplication) getApplication();
		// Makes the product available to the global-variable fallback in onCreate when neither the
		// intent nor saved state supplies it.
		app.getGlobalVars().putParcelable("product", mProduct);
		super.onStop();
	}

	/**
	 * Required by ProductService.OnProductUpdate; updates are ignored here.
	 */
	@Override
	public void onUpdate(Product p) {
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * Compares where the drag started with where it is now: moving up gives the bar views offset
	 * 200, moving down gives offset 0, both over 500.
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// The first event can be null, for example when the detector missed the down event; then
		// nothing is animated.
		if (e1 != null) {
			float y1 = e1.getY();
			float y2 = e2.getY();
			if (y1 > y2) {// 检测上下滑动
				AnimationUtil.loadTranslationYAnimation(findViewById(R.id.line),
						500, 200);
				AnimationUtil.loadTranslationYAnimation(
						findViewById(R.id.ll_go_buy), 500, 200);
				ivGoHead.setPadding(0, 0, 0, 0);
				return true;

			} else if (y1 < y2) {
				ivGoHead.setPadding(0, 0, 0, 0);
				AnimationUtil.loadTranslationYAnimation(findViewById(R.id.line),
						500, 0);
				AnimationUtil.loadTranslationYAnimation(
						findViewById(R.id.ll_go_buy), 500, 0);
				return true;
			}
		}
		// A drag with no vertical change still reports the scroll as consumed.
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return true;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The detector only observes; returning false lets the grid handle the same touch for its
		// own scrolling.
		this.mGestureDetector.onTouchEvent(event);
		return false;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * firstVisibleItem 表示在当前屏幕显示的第一个列表项的索引
	 * visibleItemCount 表示在现时屏幕可以见到的List项 totalItemCount 表示列表项的总数目
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// The back-to-top button shows only once the first visible item index passes 15, that is
		// from item 16 on.
		if (firstVisibleItem > 15) {
			ivGoHead.setVisibility(View.VISIBLE);
		} else {
			ivGoHead.setVisibility(View.INVISIBLE);
		}
		// 为了防止重复请求，判断adapter是否处于loading状态，等待上一次请求完毕
		if (productAdapter != null && !productAdapter.isLoading()) {
			// The last page is reached when the first visible index plus the visible count meets
			// the total; e.g. 20 + 12 against a total of 32 shows the footer and asks for the next
			// page.
			int lastInScreen = firstVisibleItem + visibleItemCount;
			if (lastInScreen >= totalItemCount) {
				gridView.getLoadingFooterView().setVisibility(View.VISIBLE);
				// 读取下一页数据
				productAdapter.loadNextPage(null, null, null);
			}
		}
	}
}
