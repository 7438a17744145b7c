/*
 * Shows the results of a clothing search by photo. It reads the search inputs from the bundle,
 * builds a search channel, and feeds pages of products into a grid. The grid's first cell is the
 * searched photo, and when there are same-style products a second cell sums them up. The first
 * successful response supplies detected categories, which become tappable chips. Tapping a chip,
 * or returning from the text search (request 100) or the filter screen (request 101), updates the
 * shared keyword, category and feature fields and calls Research to rebuild the channel and
 * restart paging.
 */
package com.melletec.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.melletec.R;
import com.melletec.TutusoConfig;
import com.melletec.adapter.ProductGridAdapter;
import com.melletec.lib.ProductGridView;
import com.melletec.lib.TutusoBaseFragmentActivity;
import com.melletec.object.Channel;
import com.melletec.object.PhotoSearchObject;
import com.melletec.object.Product;
import com.melletec.service.ChannelBuilder;
import com.melletec.service.ChannelService;
import com.melletec.service.ICallback;
import com.melletec.util.ContactConfig;
import com.melletec.util.MiscUtil;
import com.melletec.util.UmengStatisticsUrl;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class SearchPicClothesActivity extends TutusoBaseFragmentActivity implements
		AbsListView.OnScrollListener {

	private AQuery mAQuery;
	private String mPicPath;
	private String mDecodedId;
	private String mKeyword;
	/**
	 * Sort feature sent with every search. It defaults to "auto" and chip taps and text searches
	 * reset it to "auto"; only the filter result sets it to another value.
	 */
	private String mStrFeature;
	/**
	 * Category as a display name, either taken from a chip's text or returned by the filter
	 * screen. Research turns it into the code in mEnglishCat before searching.
	 */
	private String mCat;
	private String mEnglishCat;
	private TextView mTextView;
	private TextView mSearchView;
	/**
	 * Two-way lookup filled by setGuessSortData: code to display name and display name back to
	 * code.
	 */
	private HashMap<String, String> mHashMap;
	/**
	 * Deduplicated category codes from the first response. The index of each entry is also the
	 * view id of its chip, which is how the chips are found again through mAQuery.id(i).
	 */
	private List<String> mDetectedCategories;
	/**
	 * Makes sure the chip row is built from the first successful response only. Later pages must
	 * not add the chips a second time.
	 */
	private boolean isfirst = true;
	private ChannelService mChannelServices;
	private ImageAdapter adapter;
	private ProductGridView mGridView;
	private ImageView ivGoHead;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The base class supplies the launch data. Research later writes the current keyword and
		// category back into that same bundle through mAllData.
		Bundle mBundleData = getAllData();
		mDecodedId = mBundleData.getString("decodedId");
		mPicPath = mBundleData.getString("picPath");
		mStrFeature = mBundleData.getString("feature");
		mKeyword = mBundleData.getString("keyword");
		mCat = mBundleData.getString("cat");
		UmengStatisticsUrl.recordSearch(this,getString(R.string.info_picSearch));
		// Without a decoded photo id there is nothing to search. In that case the error is
		// reported and no layout, adapter or listeners are set up.
		if (mDecodedId == null) {
			reportError(new Exception("decodeId is null"));
		} else {
			if (mStrFeature == null) {
				mStrFeature = "auto";
			}
			if (mKeyword == null) {
				mKeyword = "";
			}
			// Blank category means no filter. mEnglishCat is set at once, so the lookup below is
			// skipped for it.
			if (mCat == null) {
				mCat = "";
				mEnglishCat = "";
			}
			setContentView(R.layout.activity_search_result);
			mAQuery = new AQuery(this);
			// The map must be filled before the lookup below turns a given category name into its
			// code.
			setGuessSortData();
			if (mEnglishCat == null) {
				mEnglishCat = mHashMap.get(mCat);
			}
			Channel channel = ChannelBuilder.buildFarPicSearch(mDecodedId,
					mKeyword, mStrFeature, mEnglishCat, this);

			mChannelServices = new ChannelService(mThis, getSpiceManager(),
					channel, new ICallback<PhotoSearchObject>() {

						@Override
						public void onSuccess(PhotoSearchObject data) {
							// The flag is cleared even when the response has no categories. That
							// way a later page can never build the chip row.
							if (isfirst) {
								if (data.getDetectedCategories() != null) {
									mDetectedCategories = removeRepeatData(data
											.getDetectedCategories());
									setGuessSortLayout();
								}
								isfirst = false;
							}
						}

						@Override
						public void onError(int code, Exception ex) {

						}
					});
			mGridView = (ProductGridView) findViewById(R.id.header_grid_view);
			ivGoHead = (ImageView) findViewById(R.id.iv_product_go_head);
			ivGoHead.setVisibility(View.INVISIBLE);
			mGridView.addHeaderView(getHead());
			adapter = new ImageAdapter(this, mChannelServices);
			// Starts the first page request. Later pages are requested from onScroll.
			adapter.start(null, null, null);
			mGridView.setAdapter(adapter);
			mGridView.setOnScrollListener(this);
			// Jumps back to the first cell and hides the button again. onScroll shows it once the
			// user has scrolled far enough down.
			ivGoHead.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					mGridView.setSelection(0);
					adapter.notifyDataSetChanged();
					mGridView.resetToTop();
					ivGoHead.setVisibility(View.INVISIBLE);
				}
			});
			mGridView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							if(adapter.getChannel()!=null){
								String title=adapter.getChannel().title;
								UmengStatisticsUrl.recordDetailSource(SearchPicClothesActivity.this,title+"->"+getString(R.string.info_detail));
							}
							// Adapter position 0 is the original photo and, when dups exist,
							// position 1 is the same-style summary; products follow. Example with
							// dups: adjustPos 5 gives product index 5 - 2 = 3. Without dups it
							// gives 5 - 1 = 4.
							int adjustPos = position
									- mGridView.getHeaderViewsCount();
							if (adjustPos == 0) { // click on head
								startPhotoZoom(Uri
										.fromFile(new File(mPicPath)));
							} else if (adjustPos == 1 && adapter.hasDupItems()) { // click
																					// on
																					// dup
																					// view
								List<Product> p = adapter.getDupProducts();
								if (p != null) {
									SameProductListActivity.startActiviy(
											mThis, p);
								}
							} else if (adjustPos >= 1) { // click on normal view
								int pos = adapter.hasDupItems() ? adjustPos - 2
										: adjustPos - 1;
								Product p = adapter.getItem(pos);
								if (p != null) {
									startProductDetailActivity(p);
								}
							}
						}
					});
			LayoutInflater mInflater = LayoutInflater.from(this);
			View customNav = mInflater.inflate(R.layout.actionbar_searchbox,
					null);

			getSupportActionBar().setCustomView(customNav);
			getSupportActionBar().setDisplayShowCustomEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(false);
			getSupportActionBar().setHomeButtonEnabled(false);
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			// initialize your UI
			mSearchView = (TextView) customNav
					.findViewById(R.id.editInActionBar);
			mSearchView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					UmengStatisticsUrl.recordPressSearch(SearchPicClothesActivity.this,getString(R.string.info_PicSearchPageTextSearch));
					// Request code 100 routes the chosen keywords back into onActivityResult.
					SearchTextInputActivity.startActivityToResult(
							SearchPicClothesActivity.this, mKeyword, "photo",
							100);
				}
			});

			customNav.findViewById(R.id.search_photo_filter).setOnClickListener(
					mBtnListener);
			customNav.findViewById(R.id.searchPicBack).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							finish();
						}
					});

		}
	}

	/**
	 * Removes later repeats in place and keeps each value's first position. The inner loop walks
	 * from the end, so removals never shift indexes still to be checked. Example [A,B,A,C,B]: i=0
	 * removes the A at index 2 giving [A,B,C,B], then i=1 removes the last B giving [A,B,C]. The
	 * caller's list itself is changed.
	 */
	public List<String> removeRepeatData(List<String> list) {
		for (int i = 0; i < list.size() - 1; i++) {
			for (int j = list.size() - 1; j > i; j--) {
				if (list.get(j).equals(list.get(i)))
					list.remove(j);
			}
		}
		return list;
	}

	public View getHead() {

		return LayoutInflater.from(this).inflate(
				R.layout.head_empty, null);
	}

	/**
	 * Each chip's view id equals its index, so the tapped chip is matched by comparing i with
	 * v.getId(). That chip is colored by the current gender setting and every other chip gets the
	 * default color. The chip's text becomes mCat and a new search runs.
	 */
	private View.OnClickListener mSortListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mDetectedCategories != null) {
				for (int i = 0; i < mDetectedCategories.size(); i++) {
					if (i == v.getId()) {
						if (TutusoConfig.getGender() == TutusoConfig.Female) {
							mAQuery.id(i).textColor(getResources().getColor(R.color.female_color));
						} else {
							mAQuery.id(i).textColor(getResources().getColor(R.color.male_color));
						}
						mCat=mAQuery.id(i).getText().toString();
						// Copies the current keyword into the search box because Research reads
						// the keyword back from this view.
						mSearchView.setText(mKeyword);
						mStrFeature = "auto";
						Research();
					} else {
						mAQuery.id(i).textColor(getResources().getColor(R.color.default_text_color));
					}
				}
			}
		}
	};

	private View.OnClickListener mBtnListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Request code 101 returns the chosen category and sort to onActivityResult.
			FilterActivity.startActivityToResult(SearchPicClothesActivity.this,
					mCat, mStrFeature, 101);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result from the text search screen. It carries new keywords, resets the sort to auto and
		// keeps the current category.
		if (requestCode == 100) {
			if (data != null) {
				mKeyword = data.getStringExtra("keywords");
				mStrFeature = "auto";
				mSearchView.setText(mKeyword);
				// Recolors the chips so that only the one whose text matches mCat stays
				// highlighted.
				if (mDetectedCategories != null
						&& mDetectedCategories.size() > 0) {
					for (int i = 0; i < mDetectedCategories.size(); i++) {
						String text = mAQuery.id(i).getText().toString();
						if (text.equals(mCat)) {
							if (TutusoConfig.getGender() == TutusoConfig.Female) {
								mAQuery.id(i).textColor(getResources().getColor(R.color.female_color));
							} else {
								mAQuery.id(i).textColor(getResources().getColor(R.color.male_color));
							}
						} else {
							mAQuery.id(i)
									.textColor(getResources().getColor(R.color.default_text_color));
						}
					}
				}
				Research();
			}
		} else if (requestCode == 101) {
			if (data != null) {
				// Result from the filter screen. It carries a category name and a sort feature,
				// and the keyword stays as it was.
				mCat = data.getStringExtra("cat");
				mStrFeature = data.getStringExtra("sort");
				mSearchView.setText(mKeyword);
				if (mDetectedCategories != null
						&& mDetectedCategories.size() > 0) {
					for (int i = 0; i < mDetectedCategories.size(); i++) {
						String text = mAQuery.id(i).getText().toString();
						if (text.equals(mCat)) {
							if (TutusoConfig.getGender() == TutusoConfig.Female) {
								mAQuery.id(i).textColor(getResources().getColor(R.color.female_color));
							} else {
								mAQuery.id(i).textColor(getResources().getColor(R.color.male_color));
							}
						} else {
							mAQuery.id(i)
									.textColor(getResources().getColor(R.color.default_text_color));
						}
					}
				}
				Research();
			}
		}
		// Runs for every request code, after any local handling.
		super.onActivityResult(requestCode, resultCode, data);
	}

	protected void setGuessSortLayout() {
		LinearLayout mLinearLayout = (LinearLayout) findViewById(R.id.horizontalLinearlayout);
		if (mDetectedCategories != null) {
			for (int i = 0; i < mDetectedCategories.size(); i++) {

				// Each chip's id is its index, which the chip listener and onActivityResult rely
				// on. The chip shows the display name for the detected code, so a code missing
				// from mHashMap gives a chip with no text.
				mTextView = new TextView(this);
				mTextView.setId(i);
				LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				lParams.setMargins(10, 0, 10, 0);
				mTextView.setLayoutParams(lParams);
				mTextView.setTextColor(getResources().getColor(
						R.color.default_text_color));
				mTextView.setText(mHashMap.get(mDetectedCategories.get(i)));
				mTextView.setPadding(25, 10, 25, 10);
				mTextView.setOnClickListener(mSortListener);
				mLinearLayout.addView(mTextView);
			}
		}
	}

	public void startPhotoZoom(Uri uri) {
		// Sends the current search state to the crop screen so it can start a new search from the
		// same photo.
		Intent intent = new Intent(this, CropPictureActivity.class);
		intent.putExtra("decodedId", mDecodedId);
		intent.putExtra("picPath", mPicPath);
		intent.putExtra("feature", mStrFeature);
		intent.putExtra("keyword", mKeyword);
		intent.putExtra("cat", mCat);
		MarkParent();
		startActivity(intent);
	}

	/**
	 * Rebuilds the search from the current fields. The keyword is re-read from the search box, and
	 * keyword and category are saved back into mAllData. The display-name category is mapped to
	 * its code, which is null if the name is not in mHashMap. Paging is reset with -1 and the
	 * adapter is pointed at the new channel.
	 */
	private void Research() {
		MiscUtil.hideKeyboard(this);
		mKeyword = mSearchView.getText().toString();
		mAllData.putString("keyword", mKeyword);
		mAllData.putString("cat", mCat);
		mEnglishCat = mHashMap.get(mCat);
		Channel channel = ChannelBuilder.buildFarPicSearch(mDecodedId,
				mKeyword, mStrFeature, mEnglishCat, this);
		mChannelServices.reSetNextPage(-1);
		adapter.resetChannel(channel, null, null, null);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// The back-to-top button shows only while more than 15 items lie above the first visible
		// one.
		if (firstVisibleItem > 15) {
			ivGoHead.setVisibility(View.VISIBLE);
		} else {
			ivGoHead.setVisibility(View.INVISIBLE);
		}

		// Skips loading while a page request is in flight, so repeated scroll events do not fire
		// duplicate requests.
		if (adapter == null || adapter.isLoading()) {
			return;
		}
		int lastInScreen = firstVisibleItem + visibleItemCount;
		// Loads the next page when the last visible position reaches the total count. Example:
		// first 20, visible 10 and total 30 gives 30 >= 30, so the footer is shown and a load
		// starts.
		if (lastInScreen >= totalItemCount) {
			mGridView.getLoadingFooterView().setVisibility(View.VISIBLE);
			adapter.loadNextPage(null, null, null);
		}

	}

	private void startProductDetailActivity(Product p) {
		Intent intent = new Intent(this, ProductDetailActivity.class);
		Bundle mBundleData = new Bundle();
		mBundleData.putParcelable("product", p);
		intent.putExtras(mBundleData);
		MarkParent();
		startActivity(intent);
	}

	private void setGuessSortData() {
		// Filled in both directions so that one map answers both lookups. setGuessSortLayout and
		// mSortListener go from code to display name, and Research goes from display name to code.
		mHashMap = new HashMap<String, String>();
		mHashMap.put("T_XU", "T恤");
		mHashMap.put("CHEN_SHAN", "衬衫");
		mHashMap.put("MAO_ZHEN_ZHI_SHAN", "毛衣");
		mHashMap.put("DUAN_WAI_TAO", "短外套");
		mHashMap.put("YU_RONG_FU", "羽绒服");
		mHashMap.put("MAO_NI_WAI_TAO", "毛呢外套");
		mHashMap.put("XIAO_BEI_XIN", "小背心");
		mHashMap.put("WEI_YI", "卫衣");
		mHashMap.put("FENG_YI", "风衣");
		mHashMap.put("XI_ZHUANG", "西装");
		mHashMap.put("MIAN_YI", "棉衣");
		mHashMap.put("PI_YI", "皮衣");
		mHashMap.put("LI_FU", "礼服");
		mHashMap.put("PI_CAO", "皮草");
		mHashMap.put("SHANG_YI", "上衣");
		mHashMap.put("LEI_SI_QUN", "蕾丝衫");
		mHashMap.put("LIAN_YI_QUN", "连衣裙");
		mHashMap.put("BAN_SHEN_QUN", "半身裙");
		mHashMap.put("XIU_XIAN_KU", "休闲裤");
		mHashMap.put("NIU_ZAI_KU", "牛仔裤");
		mHashMap.put("DA_DI_KU", "打底裤");
		mHashMap.put("XI_ZHUANG_KU", "西装裤");
		mHashMap.put("MIAN_KU", "棉裤");
		mHashMap.put("MIN_ZU_FU_ZHUANG", "民族服装");
		mHashMap.put("XIU_XIAN_TAO_ZHUANG", "休闲套装");
		mHashMap.put("ZHI_YE_TAO_ZHUANG", "职业套装");
		mHashMap.put("HUN_SHA", "婚纱");
		mHashMap.put("QI_PAO", "旗袍");
		mHashMap.put("DA_MA_NV_ZHUANG", "大码女装");
		mHashMap.put("JIA_KE", "夹克");
		mHashMap.put("MA_JIA", "马甲");
		mHashMap.put("POLO_SHAN", "Polo衫");
		mHashMap.put("ZHONG_LAO_NIAN_NV_ZHUANG", "中老年女装");

		mHashMap.put("T恤", "T_XU");
		mHashMap.put("衬衫", "CHEN_SHAN");
		mHashMap.put("毛衣", "MAO_ZHEN_ZHI_SHAN");
		mHashMap.put("短外套", "DUAN_WAI_TAO");
		mHashMap.put("羽绒服", "YU_RONG_FU");
		mHashMap.put("毛呢外套", "MAO_NI_WAI_TAO");
		mHashMap.put("小背心", "XIAO_BEI_XIN");
		mHashMap.put("卫衣", "WEI_YI");
		mHashMap.put("风衣", "FENG_YI");
		mHashMap.put("西装", "XI_ZHUANG");
		mHashMap.put("棉衣", "MIAN_YI");
		mHashMap.put("皮衣", "PI_YI");
		mHashMap.put("礼服", "LI_FU");
		mHashMap.put("皮草", "PI_CAO");
		mHashMap.put("上衣", "SHANG_YI");
		mHashMap.put("蕾丝衫", "LEI_SI_QUN");
		mHashMap.put("连衣裙", "LIAN_YI_QUN");
		mHashMap.put("半身裙", "BAN_SHEN_QUN");
		mHashMap.put("休闲裤", "XIU_XIAN_KU");
		mHashMap.put("牛仔裤", "NIU_ZAI_KU");
		mHashMap.put("打底裤", "DA_DI_KU");
		mHashMap.put("西装裤", "XI_ZHUANG_KU");
		mHashMap.put("棉裤", "MIAN_KU");
		mHashMap.put("民族服装", "MIN_ZU_FU_ZHUANG");
		mHashMap.put("休闲套装", "XIU_XIAN_TAO_ZHUANG");
		mHashMap.put("职业套装", "ZHI_YE_TAO_ZHUANG");
		mHashMap.put("婚纱", "HUN_SHA");
		mHashMap.put("旗袍", "QI_PAO");
		mHashMap.put("大码女装", "DA_MA_NV_ZHUANG");
		mHashMap.put("夹克", "JIA_KE");
		mHashMap.put("马甲", "MA_JIA");
		mHashMap.put("Polo衫", "POLO_SHAN");
		mHashMap.put("中老年女装", "ZHONG_LAO_NIAN_NV_ZHUANG");
	}

	/**
	 * Grid adapter that puts the original photo first and an optional same-style summary cell
	 * second, ahead of the products from ProductGridAdapter. Every position it hands to the parent
	 * class is shifted down by one or two.
	 */
	public class ImageAdapter extends ProductGridAdapter {

		private List<Product> mDupProducts;

		public ImageAdapter(Context activity, ChannelService channelService) {
			super(activity, channelService);
			// The same-style list is read once, from the channel given at construction time.
			if (channelService.getChannel().isExistDup) {
				mDupProducts = channelService.getChannel().dupProduct;
			}
		}

		@Override
		public int getItemViewType(int position) {
			if (position == 0) {
				return 0;
			}
			if (position == 1) {
				if (hasDupItems()) {
					return 2;
				}
			}
			return 1;
		}

		@Override
		public int getViewTypeCount() {
			return 3;
		}

		@Override
		public int getCount() {
			// Adds one slot for the photo and one more when same-style products exist. Example: 20
			// products with dups gives 22.
			return super.getCount() + (hasDupItems() ? 2 : 1);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh holder is replaced by the recycled view's tag, so only newly inflated views
			// keep it.
			ViewHolder holder = new ViewHolder();
			View v = null;
			if (position == 0) {
				if (convertView == null) {
					v = getLayoutInflater().inflate(
							R.layout.item_original_photo, parent, false);
					holder.image = (ImageView) v
							.findViewById(R.id.ori_imageView);
					v.setTag(holder);
				} else {
					v = convertView;
					holder = (ViewHolder) v.getTag();
				}
				String url = ContactConfig.getSearchPicImgUrl(mDecodedId,
						SearchPicClothesActivity.this);
				SearchPicClothesActivity.this.mQ.id(holder.image).image(url, true, true);
			} else if (position == 1 && getDupCount() != 0) {
				final Product p = getDupProducts().get(0);
				if (convertView == null) {
					v = getLayoutInflater().inflate(
							R.layout.item_similar_gridview, parent, false);
					holder.image = (ImageView) v
							.findViewById(R.id.showresult_similar_image);
					holder.count = (TextView) v
							.findViewById(R.id.showresult_similar_count);

					v.setTag(holder);
				} else {
					v = convertView;
					holder = (ViewHolder) v.getTag();
				}
				holder.count.setText(getResources().getString(R.string.tongkuan)
						+ getDupCount()
						+ getResources().getString(R.string.jian));
				if (p.getMainImage() != null) {
					SearchPicClothesActivity.this.mQ.id(holder.image).image(p.getImgUrl(), true, true);
				}
			} else {

				// Shifts the position past the one or two leading cells before delegating. Example
				// with dups: position 4 becomes product 2.
				if (getDupCount() == 0) {
					v = super.getView(position - 1, convertView, parent);
				} else {
					v = super.getView(position - 2, convertView, parent);
				}
			}
			return v;
		}

		public List<Product> getDupProducts() {
			return mDupProducts;
		}

		public boolean hasDupItems() {
			// True only for a non-null, non-empty list. getDupCount returns 0 in both of the other
			// cases.
			return mDupProducts != null && mDupProducts.size() > 0;
		}

		public int getDupCount() {
			return mDupProducts == null ? 0 : mDupProducts.size();
		}

		private class ViewHolder {
			public ImageView image;
			public TextView count;
		}
	}
}
