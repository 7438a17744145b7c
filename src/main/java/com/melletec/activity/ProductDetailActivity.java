/*
 * Shows one product's details in a grid, with similar products listed below a header, and bottom
 * bars for like, share and buy. onCreate resolves the product in order: saved state, then launch
 * extras, then the application's global vars (which onStop fills), and finally a push message
 * payload if one is attached. ProductService feeds the grid adapter, and its onUpdate callback
 * fills the header's same-products section. Touches on the grid pass through a GestureDetector
 * that slides the buy bar, and list scrolling toggles the go-to-top button and pages in more
 * items. The like button's behaviour depends on isClick, which onCreate, onResume and the
 * favourite callbacks keep in step with TutusoConfig.CollectionMap.
 */
package com.melletec.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.melletec.R;
import com.melletec.TutusoApplication;
import com.melletec.TutusoConfig;
import com.melletec.adapter.ProductGridAdapter;
import com.melletec.lib.ProductGridView;
import com.melletec.lib.ShareDialog;
import com.melletec.lib.TutusoBaseFragmentActivity;
import com.melletec.lib.animation.AnimationUtil;
import com.melletec.object.Product;
import com.melletec.object.User;
import com.melletec.service.ICallback;
import com.melletec.service.ProductService;
import com.melletec.service.ProductService.OnProductUpdate;
import com.melletec.service.UserService;
import com.melletec.util.TaobaoStrategy;
import com.melletec.util.UmengStatisticsUrl;
import com.melletec.viewbinder.DetailContentBinder;

import java.util.List;

public class ProductDetailActivity extends TutusoBaseFragmentActivity implements
		OnProductUpdate,OnTouchListener, GestureDetector.OnGestureListener,OnScrollListener {
	private LinearLayout likeBtn;
	private Product mProduct;
	private DetailContentBinder mContentHeader;
	private ProductService productService;
	private ProductGridAdapter productAdapter;
	private ProductGridView gridView;
	private UserService userService;
	private UMSocialService mController;
	private ShareDialog shareDialog;
	private ImageView ivGoHead;

	
	/**
	 * Launches this screen with the product as a parcelable extra under "product", the key
	 * onCreate reads back.
	 */
	public static void startActivity(Context from, Product p) {
		Intent product_detail = new Intent(from, ProductDetailActivity.class);
		product_detail.putExtra("product", p);
		from.startActivity(product_detail);
	}
	/**
	 * Built in onCreate and fed every grid touch by onTouch; its onScroll callback drives the buy
	 * bar animation.
	 */
	private GestureDetector mGestureDetector;

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_detail);
		findViewById(R.id.ll_go_buy).setVisibility(View.VISIBLE);
		findViewById(R.id.line).setVisibility(View.VISIBLE);
		
		// The detector only sees events that onTouch forwards to it.
		mGestureDetector = new GestureDetector(this);

		if (savedInstanceState != null) {
			mProduct = savedInstanceState.getParcelable("product");
		} else {
			mProduct = getIntent().getExtras().getParcelable("product");
		}

		// Falls back to the copy onStop stored, for when neither saved state nor extras held a
		// product.
		if (mProduct == null) {
			TutusoApplication app = (TutusoApplication) getApplication();
			mProduct = (Product) app.getGlobalVars().get("product");
		}

		Intent intent = getIntent();
		MiPushMessage message = (MiPushMessage) intent.getSerializableExtra("key_message");
		// A push message overrides any product found above; if its JSON fails to parse, the
		// earlier product is kept.
		if (message != null) {
			Gson gson = new Gson();
			try {
				mProduct = gson.fromJson(message.getContent().toString(),
						Product.class);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		}

		mContentHeader = new DetailContentBinder(mThis);
		mContentHeader.bindData(mProduct);

		// The service and the adapter share mProduct, so it must be resolved before this point; a
		// null product here would also fail at the later getId calls.
		productService = new ProductService(this, getSpiceManager(), mProduct);
		productService.setOnProductUpdate(this);
		productAdapter = new ProductGridAdapter(this,productService);
		// Starts the first page load; later pages come from onScroll near the end of the list.
		productAdapter.start(null,null,null);

		gridView = (ProductGridView) findViewById(R.id.header_grid_view);
		ivGoHead = (ImageView) findViewById(R.id.iv_product_go_head);
		ivGoHead.setVisibility(View.INVISIBLE);
		// The header must be added before setAdapter so it sits above the product grid.
		gridView.addHeaderView(mContentHeader.getManagedView());
		gridView.setAdapter(productAdapter);
		gridView.setOnTouchListener(this);
		gridView.setOnScrollListener(this);
		gridView.setBackgroundColor(getResources().getColor(R.color.white));
		ivGoHead.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Jumps to the header, then refreshes the adapter and lets the grid reset its own
				// top state before hiding the button again.
				gridView.setSelection(0);
				productAdapter.notifyDataSetChanged();
				gridView.resetToTop();
				ivGoHead.setVisibility(View.INVISIBLE);
			}
		});
		
		userService = new UserService(this);
		mQ.id(R.id.btn_detail_back).visibility(android.view.View.VISIBLE);
		mQ.id(R.id.btn_detail_back).clicked(new OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
		
		likeBtn = (LinearLayout) findViewById(R.id.bt_likes);
		//初始化心形图标
		if (TutusoConfig.getGender() == TutusoConfig.Female){
			mQ.id(R.id.img_like).image(R.drawable.icon_like);
		}else {
			mQ.id(R.id.img_like).image(R.drawable.icon_like_male);
		}
		
		// A logged-in user is checked against the local favourites map at once; an authed but not
		// logged-in user is logged in first and the favourites list is fetched before the map is
		// checked.
		if(userService.isLogined()){
			if (TutusoConfig.CollectionMap.containsKey(mProduct.getId() )){//当前商品ID已在收藏夹中
				if (TutusoConfig.getGender() == TutusoConfig.Female){
					mQ.id(R.id.img_like).image(R.drawable.icon_like_checked);
				}else {
					mQ.id(R.id.img_like).image(R.drawable.man_icon_like_checked);
				}			
				isClick = 1;
			}else{
				if (TutusoConfig.getGender() == TutusoConfig.Female){
					mQ.id(R.id.img_like).image(R.drawable.icon_like);
				}else {
					mQ.id(R.id.img_like).image(R.drawable.icon_like_male);
				}
				isClick = 2;
			}
		}else if(userService.isAuthed()){
			userService.login(new ICallback<User>(){

				@Override
				public void onSuccess(User data) {
					userService.listFav(new ICallback<List<Product>>() {

						@Override
						public void onSuccess(List<Product> data) {
							// Only the shared map is read here, not the returned list, so this
							// assumes listFav has already filled CollectionMap.
							if (TutusoConfig.CollectionMap.containsKey(mProduct.getId() )){//当前商品ID已在收藏夹中
								if (TutusoConfig.getGender() == TutusoConfig.Female){
									mQ.id(R.id.img_like).image(R.drawable.icon_like_checked);
								}else {
									mQ.id(R.id.img_like).image(R.drawable.man_icon_like_checked);
								}
								isClick = 1;
							}else{
								if (TutusoConfig.getGender() == TutusoConfig.Female){
									mQ.id(R.id.img_like).image(R.drawable.icon_like);
								}else {
									mQ.id(R.id.img_like).image(R.drawable.icon_like_male);
								}
								isClick = 2;
							}
						}

						@SuppressLint("NewApi")
						@Override
						public void onError(int code, Exception ex) {
						}});
				}

				@Override
				public void onError(int code, Exception ex) {}});
		}
		likeBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (isClick){	
				case 1:
					userService.delFav(mProduct, new ICallback<Boolean>() {

						@Override
						public void onSuccess(Boolean isLike) {
							// For delFav a true result means the product is still liked, so only a
							// retry tip is shown and isClick stays 1.
							if(isLike){
								showShortTips("稍等，服务器打了个小盹...");
							}else{
								showShortTips("已取消此喜欢");
								// The map entry is removed and the delete broadcast sent only if
								// the product was there, so a repeat removal sends no second
								// broadcast.
								boolean isCollected = TutusoConfig.CollectionMap.containsKey(mProduct.getId());
								if (isCollected){
									TutusoConfig.CollectionMap.remove(mProduct.getId());
									Intent BroadcastIntent=new Intent("cn.com.delete");
									BroadcastIntent.putExtra("product", mProduct);
									sendBroadcast(BroadcastIntent);
								}
								if (TutusoConfig.getGender() == TutusoConfig.Female){
									mQ.id(R.id.img_like).image(R.drawable.icon_like);
								}else {
									mQ.id(R.id.img_like).image(R.drawable.icon_like_male);
								}
								UmengStatisticsUrl.recordDetail(ProductDetailActivity.this,getString(R.string.info_like));
								isClick=2;
							}
						}

						@Override
						public void onError(int code, Exception ex) {
							showTips("error");
						}});
					break;
				case 2:
					userService.addFav(mProduct, new ICallback<Boolean>() {

						@Override
						public void onSuccess(Boolean isLike) {
							// For addFav a true result means the like was stored; the map is
							// updated and the add broadcast sent only if the id was not present
							// yet.
							if(isLike){
								showShortTips("成功添加喜欢");
								boolean isCollected = TutusoConfig.CollectionMap.containsKey(mProduct.getId());
							    if (!isCollected){
								TutusoConfig.CollectionMap.put(mProduct.getId(),mProduct.getId());
								Intent BroadcastIntent=new Intent("cn.com.add");
								BroadcastIntent.putExtra("product", mProduct);
								sendBroadcast(BroadcastIntent);
							  }

								if (TutusoConfig.getGender() == TutusoConfig.Female){
									mQ.id(R.id.img_like).image(R.drawable.icon_like_checked);
								}else {
									mQ.id(R.id.img_like).image(R.drawable.man_icon_like_checked);
								}
								UmengStatisticsUrl.recordDetail(ProductDetailActivity.this,getString(R.string.info_like));
								isClick=1;
								
							}else{
								showShortTips("稍等，服务器打了个小盹...");
							}
						}

						@Override
						public void onError(int code, Exception ex) {
							
							showTips("error");
						}});
					break;
				// isClick is 0 when onResume found no logged-in user, so the click only asks the
				// user to log in.
				default:
					showShortTips("要先登录哦");
				
				}
			}
		});

		mController = UMServiceFactory.getUMSocialService("com.umeng.share");

		// Strips the json and mobile parameters from the page URL so the shared link points to the
		// page and not its data form.
		String contentUrl = mProduct.getPageUrl(this).replaceAll("&type=json","").replaceAll("&mobile=android", "");
		// Keeps what comes before &keyword and what follows &detail=1, then appends &detail=1; for
		// a?x=1&keyword=k&detail=1&y=2 this gives a?x=1&y=2&detail=1.
		String sinaContentString = contentUrl.split("&keyword")[0] + contentUrl.split("&detail=1")[1] + "&detail=1";
		shareDialog = new ShareDialog(ProductDetailActivity.this, R.style.fourMenuDialog, null, contentUrl, "分享一件美衣给你", mProduct.getTitle(), mProduct.getTitle() + "  " + sinaContentString,
				mProduct.getBigImgUrl() == null ? mProduct.getImgUrl() : mProduct.getBigImgUrl(),
				null, false);
		// Shows the share dialog full width at the bottom of the screen with its own animation.
		Window window = shareDialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		window.setWindowAnimations(R.style.dialogAnim);

		ImageButton shareView = (ImageButton) findViewById(R.id.bt_share);
		shareView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				shareDialog.show();
				MobclickAgent.onEvent(ProductDetailActivity.this,"click_detail",getString(R.string.info_share));
			}
		});

		// The buy button text is the buy label, the currency label, a space and the product price.
		String buttonText = getString(R.string.buy) + getString(R.string.yuan) + " " + mProduct.getPrice();
		mQ.id(R.id.bt_buy).background(R.drawable.btn_tb_buy_selector);
		mQ.id(R.id.bt_buy).visible().text(buttonText).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(ProductDetailActivity.this,"click_detail",getString(R.string.info_toBye));
				// The buy flow is handed to TaobaoStrategy with the product's shop and tracking
				// ids.
				TaobaoStrategy.redirect(ProductDetailActivity.this,
						mProduct.getTbId(), mProduct.getBuyUrl(), mProduct.getIsTmall(),
						mProduct.getMainImageId(), mProduct.getId(), mProduct.getOpenId());
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// result code for missing camera permission
		if (resultCode == 10007) {
			CameraPermissiongDialog dialog = new CameraPermissiongDialog(mThis,
					R.style.fourMenuDialog);
			Window window = dialog.getWindow();
			window.setGravity(Gravity.CENTER);
			window.setWindowAnimations(R.style.dialogAnim);
			dialog.show();
		}
		Log.i("Product", requestCode+"---------");
		// Forwards results to the Umeng single sign-on handler, if one matches the request code,
		// so share logins can finish.
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
		if (ssoHandler != null){
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
@Override
	protected void onResume(){
		super.onResume();
		// Runs after onCreate and after each return to this screen, so the like icon and isClick
		// follow changes made to the favourites map elsewhere.
		if(!userService.isLogined()){
			isClick = 0;
		}else if (TutusoConfig.CollectionMap.containsKey(mProduct.getId())){
			if (TutusoConfig.getGender() == TutusoConfig.Female){
				mQ.id(R.id.img_like).image(R.drawable.icon_like_checked);
			}else {
				mQ.id(R.id.img_like).image(R.drawable.man_icon_like_checked);
			}
			isClick =1;
		}else {
			if (TutusoConfig.getGender() == TutusoConfig.Female){
				mQ.id(R.id.img_like).image(R.drawable.icon_like);
			}else {
				mQ.id(R.id.img_like).image(R.drawable.icon_like_male);
			}
			isClick = 2;
		}
	}
	/**
	 * Defaults to 0, the logged-out state, until onCreate or onResume sets it.
	 */
	private int isClick;
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		// Stored under the same key onCreate reads, so a recreated activity gets the same product
		// back.
		savedInstanceState.putParcelable("product", mProduct);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onStop() {

		TutusoApplication app = (TutusoApplication) getApplication();
		// Keeps the product in application-wide storage for the onCreate fallback when the intent
		// holds none.
		app.getGlobalVars().putParcelable("product", mProduct);
		
		super.onStop();
	}

	@Override
	public void onUpdate(Product p) {
		// ProductService calls this when it has more data; the header only updates when similar
		// products are present.
		if (p.getSameProducts() != null)
			mContentHeader.bindSameProducts(p.getSameProducts());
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


	@Override
	@SuppressLint("NewApi")
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY) {
		// Moving the finger up (start lower than end) calls AnimationUtil with 200 as the last
		// argument for the divider and buy bar, and moving down calls it with 0; equal Y values do
		// nothing.
		if (e1!=null){		

             if(e1.getY()>e2.getY()){
     			AnimationUtil.loadTranslationYAnimation(findViewById(R.id.line), 500, 200);
     			AnimationUtil.loadTranslationYAnimation(findViewById(R.id.ll_go_buy), 500, 200);
     			ivGoHead.setPadding(0, 0, 0, 0);
          }else if (e1.getY()<e2.getY()){
			ivGoHead.setPadding(0, 0, 0, 0);
 			AnimationUtil.loadTranslationYAnimation(findViewById(R.id.line), 500, 0);
 			AnimationUtil.loadTranslationYAnimation(findViewById(R.id.ll_go_buy), 500, 0);
          }

        }
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
		
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
		return true;
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returns false after feeding the detector so the grid still handles the touch and keeps
		// scrolling.
		mGestureDetector.onTouchEvent(event);
		return false;
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
		// The go-to-top button shows only once more than 15 items have scrolled past.
		if(firstVisibleItem>15){
			ivGoHead.setVisibility(android.view.View.VISIBLE);
		}else{
			ivGoHead.setVisibility(View.INVISIBLE);
		}
		// The isLoading check stops a second page request while one is in flight.
		if (productAdapter != null && !productAdapter.isLoading()) {
			int lastInScreen = firstVisibleItem + visibleItemCount;
			// With 20 as the first visible index, 6 visible and 26 in total, 20 + 6 reaches 26, so
			// the footer shows and the next page loads.
			if (lastInScreen >= totalItemCount) {
				gridView.getLoadingFooterView().setVisibility(View.VISIBLE);
				productAdapter.loadNextPage(null,null,null);
			}
		}
		
	}
}
