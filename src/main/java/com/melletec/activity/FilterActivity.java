/*
 * Lets the user pick one clothing category and one sort order, then returns both to the caller as
 * extras. startActivityToResult passes the current "cat" and "sort" in. onCreate sizes the
 * buttons, fills three flow layouts with one TextView per category, restores both selections from
 * the extras, and wires the sort and category listeners, which write into mClothKindString and
 * mSortString. The confirm button sends those two fields back with result code 101 and finishes.
 * The category buttons use plain numeric ids 0 to 27 so that both the restore loop and the click
 * listener can find each one again through mActivityAQ.id(i).
 */
package com.melletec.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.androidquery.AQuery;
import com.melletec.R;
import com.melletec.TutusoConfig;
import com.melletec.lib.TutusoBaseFragmentActivity;

import me.FlowLayout;

public class FilterActivity extends TutusoBaseFragmentActivity {

	// 衣服分类数据源
	// 上装衣服数组
	private String[] mTopCloth;
	// 下装衣服数组
	private String[] mBottomCloth;
	// 其它衣服种类
	private String[] mOtherCloth;

	// 瀑布流
	private FlowLayout mFlowLayout, mnextLayout, motherflowLayout;
	private AQuery mActivityAQ;
	/**
	 * Reused while the buttons are built, so after initClothKind it only holds the last button
	 * added.
	 */
	private TextView mtextView;
	// 控件宽度
	private int btnWidth, btnHeight, btnMaginLeft,btnMaginTop;
	/**
	 * One params object shared by every category button, holding the width, height and left/top
	 * margins set in onCreate; changing it changes all buttons at once.
	 */
	private LinearLayout.LayoutParams layoutParams;
	// 标题栏容器
	private AQuery mActionbarAQ;
	// 排序方式id
	private int[] sort = { R.id.auto, R.id.color, R.id.wenli };

	/**
	 * Parallel to sort: sortStrings[i] is the key stored when button sort[i] is checked, so both
	 * arrays must keep the same order and length.
	 */
	private String[] sortStrings = { "auto", "color", "texture" };

	// 记录选择的排序方式
	private String mSortString = sortStrings[0];
	// 记录选择的衣服种类
	private String mClothKindString = "";

	/**
	 * The caller gets the choice back in onActivityResult with result code 101 and the extras cat
	 * and sort; overridePendingTransition(0, 0) opens the screen without an animation.
	 */
	public static void startActivityToResult(Activity context, String cat,
			String sortString, int requestCode) {
		Intent intent = new Intent(context, FilterActivity.class);
		intent.putExtra("cat", cat);
		intent.putExtra("sort", sortString);
		context.startActivityForResult(intent, requestCode);
		context.overridePendingTransition(0, 0);
	}

	@SuppressLint({ "NewApi", "ResourceAsColor" })
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_filter);
		// Created after setContentView so its lookups by id see the inflated layout.
		mActivityAQ = new AQuery(this);

		// 初始化控件
		mFlowLayout = (FlowLayout) findViewById(R.id.flowLayout);
		mnextLayout = (FlowLayout) findViewById(R.id.nextflowLayout);
		motherflowLayout = (FlowLayout) findViewById(R.id.otherflowLayout);
		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);

		int sideSpace = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 80, getResources()
						.getDisplayMetrics());
		// Three buttons per row: the screen width minus 80dp, split in three. For example, a
		// 1080px screen at density 3 gives 80dp = 240px, so (1080 - 240) / 3 = 280px each, and
		// with 20dp (60px) left margins a row takes 3 × 340 = 1020px.
		btnWidth = (wm.getDefaultDisplay().getWidth() - sideSpace) / 3;
		btnHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				30, getResources().getDisplayMetrics());
		btnMaginLeft = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 20, getResources()
						.getDisplayMetrics());
		
		btnMaginTop = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 10, getResources()
						.getDisplayMetrics());
		layoutParams = new LinearLayout.LayoutParams(btnWidth, btnHeight);
		layoutParams.setMargins(btnMaginLeft, btnMaginTop, 0, 0);
		// Order matters: the arrays from setClothData and layoutParams must exist before
		// initClothKind builds the buttons.
		setClothData();
		initActionbarView();
		initClothKind();
		// 初始化选择
		for (int i = 0; i < sort.length; i++) {
			// Each sort button gets the shared listener and starts checked only if its key equals
			// the incoming "sort" extra; if the extra is missing or matches no key, no button
			// starts checked.
			mActivityAQ.id(sort[i]).clicked(msortlisteners);
			// Read again on every pass, so until a sort button is tapped mSortString is the extra
			// itself, possibly null.
			mSortString = getIntent().getExtras().getString("sort");
			if (sortStrings[i].equals(mSortString) && mSortString != null) {
				mActivityAQ.id(sort[i]).checked(true);
			} else {
				mActivityAQ.id(sort[i]).checked(false);
			}
		}
		findViewById(R.id.filter_confirm).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View view) {
						// Returns whatever the listeners last stored; if nothing was tapped, these
						// are the incoming cat and sort extras.
						Intent intent = new Intent(FilterActivity.this,
								SearchPicClothesActivity.class);
						intent.putExtra("cat", mClothKindString);
						intent.putExtra("sort", mSortString);
						setResult(101, intent);
						finish();
					}
				});
	}

	// 初始化控件数据
	private void setClothData() {
		// 上装衣服
		mTopCloth = new String[] { "T恤", "衬衫", "小背心", "蕾丝衫", "毛衣", "卫衣",
				"短外套", "羽绒服", "风衣", "西装", "棉衣", "毛呢外套", "皮衣", "礼服", "皮草", "上衣" };
		// 下装衣服
		mBottomCloth = new String[] { "连衣裙", "半身裙", "休闲裤", "牛仔裤", "打底裤",
				"西装裤", "棉裤" };
		mOtherCloth = new String[] { "婚纱", "旗袍", "民族服装", "休闲套装", "职业套装" };
	}

	@SuppressLint("NewApi")
	private void initClothKind() {
		// 加载上装衣服布局
		for (int i = 0; i < mTopCloth.length; i++) {
			// Plain indexes used as view ids; together the three loops give the 28 buttons
			// distinct ids 0 to 27, which the lookups through mActivityAQ.id(i) rely on.
			int id = i;
			mtextView = new TextView(FilterActivity.this);
			mtextView.setId(id);
			mtextView.setText(mTopCloth[i]);
			mtextView.setLayoutParams(layoutParams);
			mtextView.setBackgroundResource(R.drawable.btn_selector_filter);
			mtextView.setTextSize(14);
			mtextView.setGravity(Gravity.CENTER);
			mtextView.setGravity(Gravity.CENTER);
			mtextView.setTextColor(getResources().getColor(R.color.default_text_color));
			mtextView.setOnClickListener(mtextlistener);
			mFlowLayout.addView(mtextView);
		}
		// 加载下装布局
		for (int i = 0; i < mBottomCloth.length; i++) {
			// Bottoms continue after the tops: with 16 tops, the first bottom gets id 16 and the
			// last gets 22.
			int id = mTopCloth.length + i;
			mtextView = new TextView(FilterActivity.this);
			mtextView.setId(id);
			mtextView.setText(mBottomCloth[i]);
			mtextView.setBackgroundResource(R.drawable.btn_selector_filter);
			mtextView.setTextColor(getResources().getColor(R.color.default_text_color));
			mtextView.setLayoutParams(layoutParams);
			mtextView.setTextSize(14);
			mtextView.setGravity(Gravity.CENTER);
			mtextView.setOnClickListener(mtextlistener);
			mnextLayout.addView(mtextView);
		}
		// 加载其它衣服布局
		for (int i = 0; i < mOtherCloth.length; i++) {
			// Others follow both groups: 16 + 7 + 0 = 23 for the first, up to 27 for the last.
			int id = mTopCloth.length + mBottomCloth.length + i;
			mtextView = new TextView(FilterActivity.this);
			mtextView.setId(id);
			mtextView.setText(mOtherCloth[i]);
			mtextView.setBackgroundResource(R.drawable.btn_selector_filter);
			mtextView.setTextColor(getResources().getColor(R.color.default_text_color));
			mtextView.setLayoutParams(layoutParams);
			mtextView.setTextSize(14);
			mtextView.setGravity(Gravity.CENTER);
			mtextView.setOnClickListener(mtextlistener);
			motherflowLayout.addView(mtextView);
		}
		
		//判断选择的衣服种类
		mClothKindString = getIntent().getExtras().getString("cat");
		// mClothKindString keeps the extra as read, even when no label matches it; in that case no
		// button is highlighted.
		for (int i = 0; i < mTopCloth.length + mBottomCloth.length
				+ mOtherCloth.length; i++) {
			// Highlights the button whose label equals the incoming "cat". Gender Female selects the
			// non-male highlight drawable.
			if (mActivityAQ.id(i).getText().equals(mClothKindString)) {
				if (TutusoConfig.getGender() == TutusoConfig.Female) {
					mActivityAQ.id(i)
							.background(R.drawable.light_btn_background).textColor(getResources().getColor(R.color.white));
				} else {
					mActivityAQ.id(i)
							.background(R.drawable.light_btn_background_male).textColor(getResources().getColor(R.color.white));
				}
			}
		}
	}
	/**
	 * 衣服种类点击监听
	 */
	private OnClickListener mtextlistener = new OnClickListener() {

		// Single choice: walks all 28 ids, gives the tapped one the highlight and white text, and
		// stores its label as the category. Every other button is reset to bg_filter_iteam with
		// the default text color. For example, tapping id 17 highlights the second bottom item and
		// unhighlights the rest.
		@Override
		public void onClick(View v) {
			// Filter选中的样式
			for (int i = 0; i < mTopCloth.length + mBottomCloth.length
					+ mOtherCloth.length; i++) {

				if (i == v.getId()) {
					if (TutusoConfig.getGender() == TutusoConfig.Female) {
						mActivityAQ.id(i)
								.background(R.drawable.light_btn_background).textColor(getResources().getColor(R.color.white));
					} else {
						mActivityAQ.id(i)
								.background(R.drawable.light_btn_background_male).textColor(getResources().getColor(R.color.white));
					}
					mClothKindString = mActivityAQ.id(i).getText().toString();
				} else {
					mActivityAQ.id(i)
							.background(R.drawable.bg_filter_iteam)
							.textColor(getResources().getColor(R.color.default_text_color));
				}
			}
		}
	};

	/**
	 * 排序监听
	 * */
	private OnClickListener msortlisteners = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// sort[0] is checked first but the loop unchecks it again unless it was the button
			// tapped, so only the tapped button ends up checked, and its key goes to mSortString.
			mActivityAQ.id(sort[0]).checked(true);
			for (int i = 0; i < sort.length; i++) {
				if (sort[i] == v.getId()) {
					mActivityAQ.id(sort[i]).checked(true);

					mSortString = sortStrings[i];
				} else {
					mActivityAQ.id(sort[i]).checked(false);

				}
			}

		}
	};

	/**
	 * 初始化标题栏
	 * */
	private void initActionbarView() {
		// The back button in this custom view finishes without setting a result, so the caller
		// receives RESULT_CANCELED and its current filter stays unchanged.
		View v = LayoutInflater.from(FilterActivity.this).inflate(
				R.layout.actionbar_sameproductlist, null);

		v.findViewById(R.id.same_list_back)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		TextView tView = (TextView) v.findViewById(R.id.same_list_title);
		tView.setText(getString(R.string.filter));
		ActionBar bar = getSupportActionBar();

		bar.setDisplayShowCustomEnabled(true);

		// Home, up and the default title are all turned off so that only the custom view shows in
		// the bar.
		bar.setDisplayShowHomeEnabled(false);
		bar.setHomeButtonEnabled(false);
		bar.setDisplayHomeAsUpEnabled(false);
		bar.setDisplayShowTitleEnabled(false);

		bar.setCustomView(v);
	}
}
