/*
 * Fills a product detail header with the title, sales, shop rank icon, price, a main image that
 * loads small and then large, up to three thumbnails, and links to the description and comment
 * pages. For female users, or for male users when the remote config allows it, it requests
 * change-face data. If a mask position comes back, it downloads the mask bitmap, saves it to the
 * cache, shows the change-face button and builds the unlock dialog. maskFilePath and maskLoc are
 * written by these async callbacks and later read into the camera intent and the dialog. Clicking
 * the button runs calculateCount, which either opens the camera or shows the unlock dialog.
 * bindSameProducts is a separate call that fills the comparison row.
 */
package com.melletec.viewbinder;

import android.content.Intent;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.umeng.analytics.MobclickAgent;
import com.melletec.R;
import com.melletec.TutusoConfig;
import com.melletec.activity.FullScreenWebViewActivity;
import com.melletec.activity.ProductMoreDetailActivity;
import com.melletec.activity.SameProductListActivity;
import com.melletec.changeface.activity.CameraActivity;
import com.melletec.lib.ShareDeblockDialog;
import com.melletec.lib.TutusoBaseFragmentActivity;
import com.melletec.lib.TutusoRequestListener;
import com.melletec.object.Image;
import com.melletec.object.Product;
import com.melletec.service.SpiceGetRequest;
import com.melletec.service.UserService;
import com.melletec.util.ContactConfig;
import com.melletec.util.ImageUtil;
import com.melletec.util.UmengStatisticsUrl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailContentBinder extends BaseViewBinder<Product> {

	private static int LAYOUT = R.layout.component_product_detail_header;
	private TutusoBaseFragmentActivity mContext;
	private Product mProduct;
	/**
	 * Created only in initDialog, after the mask bitmap has been saved.
	 */
	private ShareDeblockDialog camDialog;
	/**
	 * Both stay null until the change-face request and the mask download succeed;
	 * goToCameraActivity and initDialog pass their current values on.
	 */
	private String maskFilePath = null;
	private String maskLoc = null;
	private ImageLoader imageLoader;
	private List<Image> thumbs;

	public DetailContentBinder(TutusoBaseFragmentActivity context) {
		super(context, LAYOUT);
		mContext = context;
	}

	@Override
	public View getManagedView() {
		return mView;
	}

	@Override
	public void bindData(final Product product) {
		mProduct = product;
		mQ.id(R.id.title).text(product.getTitle());
		int salesData = product.getSalesData();
		mQ.id(R.id.sales_data).text(
				String.format("%s %s %s", getString(R.string.salesData),
						salesData, getString(R.string.salesUnit)));
		// A resource id of 0 means the shop has no rank icon.
		int rankIconResId = product.getShopRankResId();
		if (rankIconResId == 0) {
			mQ.id(R.id.shop_rank).gone();
		} else {
			mQ.id(R.id.shop_rank).visible().image(rankIconResId);
		}

		mQ.id(R.id.btn_change_face).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A stored value below 2 means the demonstration overlay has not been dismissed
				// yet. The first click hides it and stores 2, so getMaskBitmap will not show it
				// again.
				if (TutusoConfig.getIntPreference("isFirstChanggeFace") < 2) {
					mQ.id(R.id.demonstrationLayout).visibility(View.GONE);
					TutusoConfig.saveIntPreference("isFirstChanggeFace", 2);
				}
				calculateCount();
			}
		});
		mQ.id(R.id.price).text(getString(R.string.yuan) + product.getPrice());

		imageLoader = ImageLoader.getInstance();
		// The small image loads first. Its listener then swaps in the large image or falls back to
		// the backup small URL.
		imageLoader.displayImage(product.getSmallImgUrl(),
				mQ.id(R.id.detail_image).getImageView(),
				new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						// Switches the product to its backup small URL and retries without a
						// listener, so a second failure does not retry again.
						product.useBackupSmallUrl();
						imageLoader.displayImage(product.getSmallImgUrl(),
								mQ.id(R.id.detail_image).getImageView());
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						// The small image already in the view acts as a placeholder. The product's
						// image URL is used when no big-image URL is set.
						DisplayImageOptions opt = new DisplayImageOptions.Builder()
								.cacheInMemory(true).cacheInMemory(true)
								.build();
						// 默认load大图
						imageLoader.displayImage(
								product.getBigImgUrl() == null ? product
										.getImgUrl() : product.getBigImgUrl(),
								(ImageView) view, opt);

					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {

					}
				});

		mQ.id(R.id.detail_image).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FullScreenWebViewActivity.startActiviy(mView.getContext(),
						product);
				UmengStatisticsUrl.recordDetail(mView.getContext(),
						getString(R.string.info_picClick));
			}
		});

		// Only the exact string "true" enables change-face for male users. A null value or any
		// other value leaves it off.
		String changeFaceVisibleConfig = MobclickAgent.getConfigParams(mContext,
				"is_changeface_visible");
		boolean isChangFaceVisible = false;
		if (changeFaceVisibleConfig != null
				&& changeFaceVisibleConfig.equals("true")) {
			isChangFaceVisible = true;
		}
		// Female users always request change-face data, and male users only when the config is
		// enabled. Everyone else just has the loading spinner hidden.
		if (TutusoConfig.getGender() == TutusoConfig.Female) {
			String changeFaceUrl = ContactConfig.getChangeFaceUrl(
					product.getImgUrl(), product.getMainImageId(),
					mContext);
			getChangeFaceData(changeFaceUrl, product);
		} else if (TutusoConfig.getGender() == TutusoConfig.Male
				&& isChangFaceVisible) {
			String changeFaceUrl = ContactConfig.getChangeFaceUrl(
					product.getImgUrl(), product.getMainImageId(),
					mContext);
			getChangeFaceData(changeFaceUrl, product);
		} else {
			mQ.id(R.id.changeface_loading).visibility(View.GONE);
		}
		previewImg();
		// Shows the comment count in parentheses after a fixed label.
		mQ.id(R.id.comment_tv).text("累计评价("+ mProduct.getCommentCount()+")");
		
	}

	/**
	 * 添加图片预览
	 */
	private void previewImg() {
		// With no thumbnails, the main image is used, with its smaller URL set to its small URL.
		// If there is no main image, a new Image is built from the small image URL. With more than
		// three thumbnails, entries are removed from the end so that only the first three remain.
		// For example, five thumbnails lose index 4 and then index 3.
		thumbs = mProduct.getThumbImgs();
		Image main = mProduct.getMainImage();
		if (thumbs == null || thumbs.size() == 0) {
			thumbs = new ArrayList<Image>();
			if (main != null) {
				main.setSmallerUrl(main.getSmallUrl());
				thumbs.add(main);
			} else {
				thumbs.add(new Image(1, mProduct.getSmallImgUrl()));
			}
		} else if (thumbs.size() > 3) {
			for (int i = thumbs.size() - 1; i >= 3; i--) {
				thumbs.remove(i);
			}
		}

		LinearLayout previewLayout = (LinearLayout) mView
				.findViewById(R.id.layout_preview);
		// Converts 32dp to pixels for a square thumbnail. At a density of 2.0 this gives 64px.
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				32, mContext.getResources().getDisplayMetrics());
		for (int i = 0; i < thumbs.size(); i++) {
			ImageView imageView = new ImageView(mContext);
			imageView.setLayoutParams(new LinearLayout.LayoutParams(px, px));
			// The left padding of 6 is in raw pixels, not dp.
			imageView.setPadding(6, 0, 0, 0);
			DisplayImageOptions opt = new DisplayImageOptions.Builder()
					.displayer(new RoundedBitmapDisplayer(0)).cacheInMemory(true).cacheInMemory(true)
					.build();
			imageLoader = ImageLoader.getInstance();
			imageLoader.displayImage(thumbs.get(i).getSmallerUrl(), imageView, opt);
			// Thumbnails are appended after any views the layout already holds.
			previewLayout.addView(imageView);
		}
		// The description and comment rows open the same activity. The boolean picks which section
		// it shows: true for the description, false for the comments.
		mQ.id(R.id.layout_desc).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UmengStatisticsUrl.recordDetail(mContext,
						getString(R.string.info_pictextDetail));
				ProductMoreDetailActivity.startActivity(mContext, mProduct, true);
			}
		});
		mQ.id(R.id.layout_comment).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UmengStatisticsUrl.recordDetail(mContext,
						getString(R.string.info_evaluate));
				ProductMoreDetailActivity.startActivity(mContext, mProduct,false);
			}
		});
	}

	/**
	 * Passes the product fields and the saved mask path and position to CameraActivity.
	 */
	protected void goToCameraActivity(final Product product) {
		Intent intent = new Intent();
		intent.putExtra("modelImgUrl", product.getImgUrl());
		intent.putExtra("maskFilePath", maskFilePath);
		intent.putExtra("maskLoc", maskLoc);
		intent.putExtra("tbId", product.getTbId());
		intent.putExtra("buyUrl", product.getBuyUrl());
		intent.putExtra("isTaobao", product.getIsTmall());
		intent.putExtra("imageId", product.getMainImageId());
		intent.putExtra("productId", product.getId());
		intent.putExtra("openId", product.getOpenId());
		intent.putExtra("valid", product.isValid());
		intent.setClass(mContext, CameraActivity.class);
		// The result returns to the hosting activity's onActivityResult with request code 10007.
		mContext.startActivityForResult(intent, 10007);
	}

	/**
	 * The dialog gets the same product and mask data as the camera intent. It is only configured
	 * here, not shown; calculateCount shows it.
	 */
	private void initDialog() {
		camDialog = new ShareDeblockDialog(mContext, mProduct.getImgUrl(),
				R.style.fourMenuDialog, maskFilePath, maskLoc,
				mProduct.getTbId(), mProduct.getBuyUrl(),
				mProduct.getIsTmall(), mProduct.getMainImageId(),
				mProduct.getId(), mProduct.isValid());
		Window window = camDialog.getWindow();
		window.setGravity(Gravity.CENTER);
		window.setWindowAnimations(R.style.dialogAnim); // 添加动画
	}

	private void getChangeFaceData(final String changeFaceUrl,
			final Product product) {
		// Assumes the context is a TutusoBaseFragmentActivity and uses that activity's
		// SpiceManager to run the request.
		SpiceManager mSpiceManager = ((TutusoBaseFragmentActivity) mCtx)
				.getSpiceManager();
		SpiceGetRequest request = new SpiceGetRequest(changeFaceUrl);
		// 为接口设置cookie
		if (UserService.sidCookie != null) {
			request.setCookie(UserService.sidCookie);
		}
		TutusoRequestListener listerner = new TutusoRequestListener(mCtx) {
			@Override
			public void onRequestSuccess(String data) {
				try {
					if (data != null) {
						// The response must hold both "Path" and "Pos". A missing key throws
						// JSONException, and the catch then hides the spinner and the button.
						JSONObject jsonObject = new JSONObject(data);
						String maskUrlBack = jsonObject.getString("Path");
						maskLoc = jsonObject.getString("Pos");
						
						// An empty or null position means no mask is available, so change-face is
						// hidden. Otherwise the mask URL is built from Path and the download
						// starts.
						if (maskLoc == null
								|| maskLoc.equals("")) {
							mQ.id(R.id.changeface_loading).visibility(
									View.GONE);
							mQ.id(R.id.btn_change_face).visibility(
									View.GONE);
						} else {
							String maskUrl = ContactConfig.getChangeMaskUrl(
									maskUrlBack, mContext);
							getMaskBitmap(maskUrl, product);
						}
						mQ.id(R.id.title).text(product.getTitle());
					} else {
						mQ.id(R.id.changeface_loading).visibility(View.GONE);
						mQ.id(R.id.btn_change_face).visibility(View.GONE);
					}
				} catch (JSONException e) {
					mQ.id(R.id.changeface_loading).visibility(View.GONE);
					mQ.id(R.id.btn_change_face).visibility(View.GONE);

				}
			}

			@Override
			public void onRequestFailure(SpiceException spiceException) {
				mQ.id(R.id.changeface_loading).visibility(View.GONE);
				mQ.id(R.id.btn_change_face).visibility(View.GONE);
			}
		};
		// The cache key is the URL's hash code, and the 0L duration is the cache expiry passed to
		// the SpiceManager.
		mSpiceManager.execute(request, changeFaceUrl.hashCode(), 0L, listerner);

	}

	private void getMaskBitmap(final String maskUrl, final Product product) {
		// loadImage fetches the bitmap without binding it to a view. Every outcome hides the
		// spinner.
		imageLoader.loadImage(maskUrl, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
				mQ.id(R.id.btn_change_face).visibility(View.GONE);
				mQ.id(R.id.changeface_loading).visibility(View.GONE);
			}

			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap mask) {
				// Saves the mask as a PNG named maskBitmap in the external cache directory. The
				// returned path is what the camera intent and the dialog receive.
				maskFilePath = ImageUtil.saveBitmap(mContext.getExternalCacheDir()
						.getAbsolutePath(), mask, "maskBitmap", "png");
				mQ.id(R.id.changeface_loading).visibility(View.GONE);
				// The demonstration overlay shows until the user closes it or clicks the
				// change-face button. Either action stores 2.
				if (TutusoConfig.getIntPreference("isFirstChanggeFace") < 2) {
					mQ.id(R.id.demonstrationLayout).visibility(View.VISIBLE);
					mQ.id(R.id.demonstration_shut).clicked(
							new OnClickListener() {
								@Override
								public void onClick(View v) {
									mQ.id(R.id.demonstrationLayout)
											.visibility(View.GONE);
									TutusoConfig
											.saveIntPreference(
													"isFirstChanggeFace", 2);
								}
							});
				}
				mQ.id(R.id.btn_change_face).visibility(View.VISIBLE);
				Animation animation = AnimationUtils.loadAnimation(
						mContext, R.anim.changeface_come_imagebutton_anim);
				mQ.id(R.id.btn_change_face).animate(animation);

				// The dialog is built only now, so it receives the saved mask path and position.
				initDialog();
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				mQ.id(R.id.btn_change_face).visibility(View.GONE);
				mQ.id(R.id.changeface_loading).visibility(View.GONE);
			}
		});
	}

	public void bindSameProducts(final List<Product> sameProductList) {
		// Lists of zero or one product leave the row untouched.
		if (sameProductList.size() > 1) {
			mQ.id(R.id.layout_same).visible();
			mQ.id(R.id.btn_compare).clicked(new OnClickListener() {
				@Override
				public void onClick(View v) {
					UmengStatisticsUrl.recordDetail(mView.getContext(),
							getString(R.string.info_toRate));
					SameProductListActivity.startActiviy(mView.getContext(),
							sameProductList);
				}
			});
			// Empty price strings are skipped; any other price is parsed as a whole number. For
			// example, prices "59", "89" and "" give a minimum of 59 and a maximum of 89.
			int minPrice = Integer.MAX_VALUE;
			int maxPrice = Integer.MIN_VALUE;
			for (Product p : sameProductList) {
				if (p.getPrice().length() > 0) {
					int price = Integer.parseInt(p.getPrice());
					if (price < minPrice) {
						minPrice = price;
					}
					if (price > maxPrice) {
						maxPrice = price;
					}
				}
			}
			String sameInfo = new StringBuilder(getString(R.string.total1))
					.append(sameProductList.size()).append(
							getString(R.string.total2)).toString();
			mQ.id(R.id.tv_same).text(sameInfo);
			String sameshopcount = null;
			// If nothing was parsed (the minimum is still MAX_VALUE) or the minimum is 0, the
			// price label is left unchanged. With 59 and 89 it shows a range like yuan59-89. When
			// the minimum and maximum are equal, it shows a single price with a leading space.
			if (minPrice < Integer.MAX_VALUE && minPrice > 0) {
				if (minPrice < maxPrice) {
					sameshopcount = String.format("%s%s-%s",
							getString(R.string.yuan), minPrice, maxPrice);
				} else {
					sameshopcount = String.format(" %s%s",
							getString(R.string.yuan), minPrice);
				}
			}
			if (sameshopcount != null) {
				mQ.id(R.id.tv_sameshopcount).text(sameshopcount);
			}
			// The whole row and the compare button open the same product list.
			mQ.id(R.id.layout_same).clicked(new OnClickListener() {
				@Override
				public void onClick(View v) {
					UmengStatisticsUrl.recordDetail(mView.getContext(),
							getString(R.string.info_toRate));
					SameProductListActivity.startActiviy(mView.getContext(),
							sameProductList);
				}
			});
		}
	}

	/**
	 * A stored "share" value bypasses the limit and opens the camera directly. Otherwise the free
	 * limit is 5, replaced by the "count" field of the remote shareapp_unlock JSON when that
	 * parses. With a limit of 5, stored counts 0 through 5 each open the camera and increase by
	 * one. From 6 on, the unlock dialog shows instead and the count stops growing.
	 */
	public void calculateCount() {
		if ("share".equals(TutusoConfig
				.getPreference("isShared"))) {
			goToCameraActivity(mProduct);
		} else {
			int count = 5;
			String shareappUnlock_config = MobclickAgent.getConfigParams(
					mContext, "shareapp_unlock");
			if (shareappUnlock_config != null) {
				try {
					JSONObject shareAppInfo = new JSONObject(shareappUnlock_config);
					count = shareAppInfo.getInt("count");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (TutusoConfig.getIntPreference("recordCount") > count) {
				camDialog.show();
				// 向友盟记录用户成功到达分享页面
				UmengStatisticsUrl.recordChangeFacePath(mContext, "换脸试衣解锁页面");
				camDialog.setCalculateTime();
			} else {
				TutusoConfig.saveIntPreference("recordCount",
						TutusoConfig.getIntPreference("recordCount") + 1);
				goToCameraActivity(mProduct);
			}
		}
	}
}
