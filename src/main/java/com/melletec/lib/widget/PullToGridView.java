/*
 * A grid list that adds pull-down refresh, bottom load-more and a home banner header with a row of
 * sale tabs. Touches made while the first item is visible drive a header state machine (DONE,
 * PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING): it moves the header by changing its top
 * padding, calls the refresh listener after release, and the caller ends it with
 * onRefreshComplete. Scroll callbacks record the visible range; once the last item is visible they
 * call the load-more listener and show the footer until onLoadMoreComplete. The banner and sale
 * row come from JSON in MobclickAgent online config, falling back to resource arrays, and a
 * scheduled executor posts to a Handler to advance the banner every five seconds.
 */
package com.melletec.lib.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.melletec.R;
import com.melletec.TutusoConfig;
import com.melletec.activity.PushActivity;
import com.melletec.activity.SearchTextActivity;
import com.melletec.adapter.BannerPagerAdapter;
import com.melletec.object.Banner;
import com.melletec.object.SaleData;
import com.melletec.util.ContactConfig;
import com.melletec.util.UmengStatisticsUrl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 使用方法：
 * 
 * 1.给View添加滚动监听器:{@link #setOnScollChangeListener(OnScollChangeListener pScollChangeListener)}
 * 
 * 2.设置是否可以刷新:{@link #setCanRefresh(boolean pCanRefresh)}
 * 
 * 3.设置刷新监听器 : {@link #setOnRefreshListener(OnRefreshListener pRefreshListener)}
 * 
 * 4.加载更多监听器:{@link #setOnLoadListener(OnLoadMoreListener pLoadMoreListener)}
 * 
 * 5.设置是否自动加载更多:{@link #setAutoLoadMore(boolean pIsAutoLoadMore)}
 * 
 * 6.设置是否可以加载更多:{@link #setCanLoadMore(boolean pCanLoadMore)}
 * 
 * 7.刷新完成触发:{@link #onRefreshComplete()}
 * 
 * 8.加载更多完成触发:{@link #onLoadMoreComplete()}
 * 
 * 带下拉刷新、加载更多以及首页 banner 头部的 GridListView。
 * FooterView分自动更多和手动更多，切换list的数据源的时候，通过{@link #setAutoLoadMore(boolean)}修改
 */
public class PullToGridView extends GridListView implements AbsListView.OnScrollListener, BannerViewPaper.OnSingleTouchListener {

	/** 松开刷新状态 */
	private static final int 				RELEASE_TO_REFRESH 		= 0;
	/** 下拉刷新状态 */
	private static final int 				PULL_TO_REFRESH 		= 1;
	/** 正在刷新状态 */
	private static final int 				REFRESHING 				= 2;
	/** 刷新完成或未刷新状态 */
	private static final int 				DONE 					= 3;
	/**
	 * Head state constant; the touch handler treats it like REFRESHING and ignores pulls while it
	 * is set.
	 */
	private static final int 				LOADING					= 4;
	/**
	 * Finger travel is divided by this before it becomes header padding, so a 400 px drag moves
	 * the header 100 px.
	 */
	private static final int 				RATIO 					= 4;															// 实际的padding的距离与界面上偏移距离的比例
	private LayoutInflater 					mInflater;																				// 此处用于加载header布局
	private LinearLayout 					mHeadView;
	private ProgressBar 					mProgressBar;
	private TextView 						mTipsTextView;
	/** 末尾刷新状态 正在加载 */
	private static final int 				ENDINT_LOADING 			= 1;
	/** 末尾刷新状态 手动加载完毕 */
	private static final int 				ENDINT_MANUAL_LOAD_DONE = 2;
	/** 末尾刷新状态 自动加载完毕 */
	private static final int 				ENDINT_AUTO_LOAD_DONE 	= 3;
	private static final String 			DATE_FORMAT_STR 		= "MM-dd HH:mm";
	private ImageView 						mArrowImageView;
	private TextView 						mLastUpdatedTextView;
	private OnRefreshListener 				mRefreshListener;
	/**
	 * True once a drag start point has been taken at the top of the list; reset on ACTION_UP so
	 * the next gesture records a new start.
	 */
	private boolean 						mIsRecored;
	/**
	 * First visible adapter position from onScroll; pulls only start recording when this is 0.
	 */
	private int 							mFirstItemIndex;
	/**
	 * One past the last visible position (first + visible count); compared with mCount to detect
	 * that the end is on screen.
	 */
	private int 							mLastItemIndex;
	private int 							mCount;
	/**
	 * Measured height of the pull row only, not of the whole header; used as the hidden offset and
	 * as the pull distance that arms release.
	 */
	private int 							mHeadViewHeight;
	private int 							mHeadViewWidth;
	/**
	 * Y of the touch where recording began; every move measures its travel from here.
	 */
	private int 							mStartY;
	/**
	 * Current pull-to-refresh state, one of the head state constants; changeHeaderViewByState
	 * redraws the header from it.
	 */
	private int 							mHeadState;
	/**
	 * Footer view, created lazily by addFooterView; the show and hide helpers do nothing while it
	 * is null.
	 */
	private View 							mEndRootView;
	private OnScollChangeListener 			mScollChangeListener;
	/** mEndState 的状态 */
	private int 							mEndState;
	private OnLoadMoreListener 				mLoadMoreListener;
	/** 是否需要播放箭头回转动画 */
	private boolean 						mIsBack;
	/** 列表项总数多于可见项时为 true */
	private boolean 						mEnoughCount;
	private RotateAnimation 				mArrowAnim;
	private RotateAnimation 				mArrowReverseAnim;
	/** 是否能加载更多事件 */
	private boolean 						mCanLoadMore 							= false;
	/** 是否能刷新 */
	private boolean 						mCanRefresh 							= false;
	/** 是否是自动加载更多 */
	private boolean 						mIsAutoLoadMore 						= true;
	/** 刷新完成后是否将list移动到第【0】项 */
	private boolean 						mIsMoveToFirstItemAfterRefresh 			= false;
	/**
	 * Context kept from construction for inflating, resources, config lookups and starting
	 * activities.
	 */
	private Context 						pContext;
	// 首页顶部控件
	FrameLayout 							banner_frame;
	BannerViewPaper 						bannerViewPaper;
	/**
	 * Page indicator dots, one per banner, rebuilt by getBannerData; onPageSelected recolours them
	 * by index.
	 */
	private ImageView 						imageViews[];
	/**
	 * Banners shown in the pager; the timer, page listener and tap handler all index into it.
	 */
	List <Banner> 							bannersList;
	/**
	 * Index of the banner on screen, written by the timer Handler and by onPageSelected, read by
	 * onSingleTouch.
	 */
	private int 							currentItem;
	/**
	 * Timer that drives auto-advance; replaced each time banner data is loaded.
	 */
	private ScheduledExecutorService 		scheduledExecutorService;
	/**
	 * Sale tabs in tab order; a tab's view id equals its index here, which is how salesListener
	 * finds the tapped entry.
	 */
	private List <SaleData> 				salesData;
	private String[] 						salesTitle,
											salesUrl,
											salesImgUrl,
											salesColor;
	private boolean 						isViewVisible 							= false;
	private int 							currentPageScrollStatus;
	/**
	 * Opens the search page for the sale tab whose view id matches the loop index, after recording
	 * the tab title for statistics.
	 */
	OnClickListener 						salesListener 							= new OnClickListener() {

		@Override
		public void onClick(View _view)
		{
			for (int i = 0; i < salesData.size(); i++)
			{
				if (i == _view.getId())
				{
					if ((null != salesData) && !salesData.isEmpty())
					{
						UmengStatisticsUrl.recordTab(pContext, salesData.get(i).title);

						SearchTextActivity.startActivity(pContext, "", false, ContactConfig.getSalesDataUrl(salesData.get(i).url), salesData.get(i).title, false);

					} else
					{
						UmengStatisticsUrl.recordTab(pContext, salesData.get(i).title);
						SearchTextActivity.startActivity(pContext, "", false, ContactConfig.getSalesDataUrl(salesData.get(i).url), salesData.get(i).title, false);
					}
				}
			}

		}
	};
	/**
	 * Created on the constructing thread, so each timer tick is handled on that thread's looper.
	 */
	private Handler 						handler 								= new Handler() {

		@Override
		public void handleMessage(Message msg)
		{
			// The timer's tick advances the index here, on the thread that shows the banner, so a
			// tap reads the page on screen. The modulo wraps it; with 3 banners it goes 0, 1, 2, 0.
			currentItem = (currentItem + 1) % bannersList.size();
			// Wrapping from the last page to 0 jumps without animation, so the pager does not
			// scroll back across all pages.
			if (currentItem == 0)
			{
				bannerViewPaper.setCurrentItem(currentItem, false);
			} else
			{
				bannerViewPaper.setCurrentItem(currentItem);
			}

		};

	};

	/**
	 * Each constructor runs init after the superclass, so the header is added before any adapter
	 * can be set.
	 */
	public PullToGridView(Context pContext) {
		super(pContext);
		init(pContext);
	}

	public PullToGridView(Context pContext, AttributeSet pAttrs) {
		super(pContext, pAttrs);
		init(pContext);
	}

	public PullToGridView(Context pContext, AttributeSet pAttrs, int pDefStyle) {
		super(pContext, pAttrs, pDefStyle);
		init(pContext);
	}

	/**
	 * Set to true automatically by setOnLoadListener with a non-null listener.
	 */
	public boolean isCanLoadMore() {
		return mCanLoadMore;
	}

	/**
	 * 设置是否可以加载更多事件
	 * 
	 * @param pCanLoadMore
	 */
	public void setCanLoadMore(boolean pCanLoadMore) {
		mCanLoadMore = pCanLoadMore;
	}

	/**
	 * Set to true automatically by setOnRefreshListener with a non-null listener.
	 */
	public boolean isCanRefresh() {
		return mCanRefresh;
	}

	/**
	 * 设置是否可以刷新事件
	 * 
	 * @param pCanRefresh
	 */
	public void setCanRefresh(boolean pCanRefresh) {
		mCanRefresh = pCanRefresh;
	}

	/**
	 * Chooses between calling the load-more listener at the bottom (true) and only marking the
	 * footer as manual (false).
	 */
	public boolean isAutoLoadMore() {
		return mIsAutoLoadMore;
	}

	/**
	 * 设置是否为自动加载更多事件，可用于切换list的数据源的时候
	 * 
	 * @param pIsAutoLoadMore
	 */
	public void setAutoLoadMore(boolean pIsAutoLoadMore) {
		mIsAutoLoadMore = pIsAutoLoadMore;
	}

	public boolean isMoveToFirstItemAfterRefresh() {
		return mIsMoveToFirstItemAfterRefresh;
	}

	/**
	 * 设置刷新完成后是否把数据源中第一条条目滑动到屏幕顶部
	 * 
	 * @param pIsMoveToFirstItemAfterRefresh
	 */
	public void setMoveToFirstItemAfterRefresh(boolean pIsMoveToFirstItemAfterRefresh) {
		mIsMoveToFirstItemAfterRefresh = pIsMoveToFirstItemAfterRefresh;
	}

	/**
	 * @param pContext
	 */
	private void init(Context pContext) {
		// Order matters: the inflater must exist before addHeadView, and the arrow animations are
		// built with the default 250 ms duration.
		this.pContext = pContext;
		setCacheColorHint(pContext.getResources().getColor(R.color.color_transparent));
		mInflater = LayoutInflater.from(pContext);

		addHeadView();

		// The view registers itself as its own scroll listener; callers that need scroll events
		// should use setOnScollChangeListener, since replacing this listener stops load-more.
		setOnScrollListener(this);

		initPullImageAnimation(0);
	}

	/**
	 * Inflates the header, measures its pull row, hides that row by a negative top padding and
	 * adds the header as a non-selectable list header in the DONE state.
	 */
	private void addHeadView() {

		mHeadView = (LinearLayout) mInflater.inflate(R.layout.head, null);
		RelativeLayout _View = (RelativeLayout) mHeadView.findViewById(R.id.head_contentLayout);
		banner_frame = (FrameLayout) mHeadView.findViewById(R.id.banner_frame);
		bannerViewPaper = (BannerViewPaper) mHeadView.findViewById(R.id.banner);

		// The header is not laid out yet, so it is measured by hand to learn its height before the
		// padding is set.
		measureView(_View);
		mHeadViewHeight = _View.getMeasuredHeight();
		mHeadViewWidth = _View.getMeasuredWidth();

		mArrowImageView = (ImageView) mHeadView.findViewById(R.id.head_arrowImageView);
		mArrowImageView.setMinimumWidth(70);
		mArrowImageView.setMinimumHeight(50);
		mProgressBar = (ProgressBar) mHeadView.findViewById(R.id.head_progressBar);
		mTipsTextView = (TextView) mHeadView.findViewById(R.id.head_tipsTextView);
		mLastUpdatedTextView = (TextView) mHeadView.findViewById(R.id.head_lastUpdatedTextView);

		// A top padding of minus the row height shifts the header's contents up by that much,
		// hiding the pull row until the user drags.
		mHeadView.setPadding(0, mHeadViewHeight * -1, 0, 0);
		mHeadView.invalidate();
		// The null data and false flag make the header non-selectable.
		addHeaderView(mHeadView, null, false);
		mHeadState = DONE;

		bannerViewPaper.setOnSingleTouchListener(this);

	}

	/**
	 * Shows the banner and sale row (loading both) or hides both; the sale row is also hidden for
	 * the male gender.
	 */
	public void setViewVisible(boolean isViewVisible) {

		if (isViewVisible)
		{
			getBannerData(ContactConfig.getBannerDataUrl());

			banner_frame.setVisibility(View.VISIBLE);
			setSaleData();
			// For the male gender the sales row is hidden while the banner stays visible.
			if (TutusoConfig.getGender() == TutusoConfig.Male)
			{

				mHeadView.findViewById(R.id.head_ll).setVisibility(View.GONE);
			} else
			{
				mHeadView.findViewById(R.id.head_ll).setVisibility(View.VISIBLE);
			}
		} else
		{
			mHeadView.findViewById(R.id.head_ll).setVisibility(View.GONE);
			banner_frame.setVisibility(View.GONE);
		}
	}

	/**
	 * Rebuilds the sale tab row from the sales_category online parameter, or from the default
	 * resource arrays when that is missing, empty or not valid JSON.
	 */
	public void setSaleData() {
		Gson _Gson = new Gson();
		((LinearLayout) mHeadView.findViewById(R.id.head_ll)).removeAllViews();
		try
		{
			// An empty or missing parameter and a JSON syntax error both end in an empty list,
			// which selects the resource defaults below.
			if (null != MobclickAgent.getConfigParams(pContext, "sales_category") && !MobclickAgent.getConfigParams(pContext, "sales_category").isEmpty())
			{
				salesData = _Gson.fromJson(MobclickAgent.getConfigParams(pContext, "sales_category"), new TypeToken <List <SaleData>>() {
				}.getType());

			} else
			{
				salesData = new ArrayList <SaleData>();
			}
		} catch (JsonSyntaxException e)
		{
			e.printStackTrace();
			salesData = new ArrayList <SaleData>();
		}

		if ((null == salesData) || salesData.isEmpty())
		{
			// The four default arrays are read by the same index, so they must have matching
			// lengths, at least as long as the title array.
			salesTitle = pContext.getResources().getStringArray(R.array.default_sale_title);
			salesUrl = pContext.getResources().getStringArray(R.array.default_sale_url);
			salesImgUrl = pContext.getResources().getStringArray(R.array.default_sale_img);
			salesColor = pContext.getResources().getStringArray(R.array.default_sale_textcolor);

			LinearLayout _LinearLayout = (LinearLayout) mHeadView.findViewById(R.id.head_ll);

			for (int i = 0; i < salesTitle.length; i++)
			{
				// Each tab gets width 0 and weight 1, so three tabs share the row in thirds.
				final View _View = LinearLayout.inflate(pContext, R.layout.item_sales, null);
				TextView saleTitle = (TextView) _View.findViewById(R.id.sales_title);
				saleTitle.setText(salesTitle[i]);
				saleTitle.setTextColor(Color.parseColor(salesColor[i]));

				ImageView saleImg = (ImageView) _View.findViewById(R.id.sales_image);

				ImageLoader.getInstance().displayImage(salesImgUrl[i], saleImg);
				// The id is the tab's index; salesListener compares it with its loop counter to
				// find the tapped entry.
				_View.setId(i);
				_View.setOnClickListener(salesListener);
				LinearLayout.LayoutParams expandedTabLayoutParams = new LinearLayout.LayoutParams(

				0, LinearLayout.LayoutParams.MATCH_PARENT, (float) 1);
				_LinearLayout.addView(_View, i, expandedTabLayoutParams);
				SaleData saleData = new SaleData();
				saleData.setImgUrl(salesImgUrl[i]);
				saleData.setTitle(salesTitle[i]);
				saleData.setUrl(salesUrl[i]);
				saleData.setImgRGB(salesColor[i]);
				// Defaults are also appended to salesData so the click listener can look them up
				// by the same index.
				salesData.add(saleData);
			}

		} else
		{
			LinearLayout _LinearLayout = (LinearLayout) mHeadView.findViewById(R.id.head_ll);
			for (int i = 0; i < salesData.size(); i++)
			{
				final View _View = LinearLayout.inflate(pContext, R.layout.item_sales, null);
				TextView saleTitle = (TextView) _View.findViewById(R.id.sales_title);
				saleTitle.setText(salesData.get(i).title);
				try
				{
					// Colours go through Color.parseColor, which takes strings such as "#RRGGBB".
					saleTitle.setTextColor(Color.parseColor(salesData.get(i).imgRGB));
				} catch (RuntimeException e)
				{
					// A missing or unreadable colour keeps the layout's text colour.
				}

				ImageView saleImg = (ImageView) _View.findViewById(R.id.sales_image);

				ImageLoader.getInstance().displayImage(salesData.get(i).imgUrl, saleImg);
				_View.setId(i);
				_View.setOnClickListener(salesListener);
				LinearLayout.LayoutParams expandedTabLayoutParams = new LinearLayout.LayoutParams(

				0, LinearLayout.LayoutParams.MATCH_PARENT, (float) 1);
				_LinearLayout.addView(_View, i, expandedTabLayoutParams);
			}

		}

	}

	/*
	 * 读取首页 banner 数据并启动自动轮播
	 */
	private void getBannerData(String url) {
		Gson _Gson = new Gson();
		if (TutusoConfig.getGender() == TutusoConfig.Female)
		{
			if (null != MobclickAgent.getConfigParams(pContext, "female_banner_list_data") && !MobclickAgent.getConfigParams(pContext, "female_banner_list_data").isEmpty())
			{
				try
				{
					bannersList = _Gson.fromJson(MobclickAgent.getConfigParams(pContext, "female_banner_list_data"), new TypeToken <List <Banner>>() {
					}.getType());
				} catch (JsonSyntaxException e)
				{
					bannersList = new ArrayList <Banner>();
				}
			} else
			{
				bannersList = new ArrayList <Banner>();
			}

			// Only the first element of each default array is used, so the fallback always has
			// exactly one banner.
			if ((null == bannersList) || bannersList.isEmpty())
			{
				Banner banner = new Banner();
				banner.__v = pContext.getResources().getStringArray(R.array.default_female_banner_list_v)[0];
				banner._id = pContext.getResources().getStringArray(R.array.default_female_banner_list_id)[0];
				banner.title = pContext.getResources().getStringArray(R.array.default_female_banner_list_title)[0];
				banner.date = pContext.getResources().getStringArray(R.array.default_female_banner_list_date)[0];
				banner.img = pContext.getResources().getStringArray(R.array.default_female_banner_list_img)[0];
				banner.skip = pContext.getResources().getStringArray(R.array.default_female_banner_list_skip)[0];
				banner.url = pContext.getResources().getStringArray(R.array.default_female_banner_list_url)[0];
				bannersList.add(banner);

			}

		} else
		{
			if (null != MobclickAgent.getConfigParams(pContext, "male_banner_list_data") && !MobclickAgent.getConfigParams(pContext, "male_banner_list_data").isEmpty())
			{
				try
				{
					bannersList = _Gson.fromJson(MobclickAgent.getConfigParams(pContext, "male_banner_list_data"), new TypeToken <List <Banner>>() {
					}.getType());
				} catch (JsonSyntaxException e)
				{
					bannersList = new ArrayList <Banner>();
				}
			} else
			{
				bannersList = new ArrayList <Banner>();
			}

			if ((null == bannersList) || bannersList.isEmpty())
			{

				Banner banner = new Banner();
				banner.__v = pContext.getResources().getStringArray(R.array.default_male_banner_list_v)[0];
				banner._id = pContext.getResources().getStringArray(R.array.default_male_banner_list_id)[0];
				banner.title = pContext.getResources().getStringArray(R.array.default_male_banner_list_title)[0];
				banner.date = pContext.getResources().getStringArray(R.array.default_male_banner_list_date)[0];
				banner.img = pContext.getResources().getStringArray(R.array.default_male_banner_list_img)[0];
				banner.skip = pContext.getResources().getStringArray(R.array.default_male_banner_list_skip)[0];
				banner.url = pContext.getResources().getStringArray(R.array.default_male_banner_list_url)[0];
				bannersList.add(banner);
			}
		}
		if (bannersList != null && bannersList.size() > 0)
		{
			// Clears the dot row first, so repeated calls do not stack old dots.
			LinearLayout group = (LinearLayout) findViewById(R.id.point_group);
			group.removeAllViews();

			List <ImageView> imags = new ArrayList <ImageView>();
			imageViews = new ImageView[bannersList.size()];
			for (int i = 0; i < bannersList.size(); i++)
			{
				ImageView imageViewBanner = new ImageView(pContext);
				ImageLoader.getInstance().displayImage(bannersList.get(i).img, imageViewBanner);
				imags.add(imageViewBanner);
				ImageView imageView = new ImageView(pContext);
				LinearLayout.LayoutParams params_linear = new LinearLayout.LayoutParams(16, 16);
				params_linear.setMargins(6, 0, 6, 0);

				imageView.setLayoutParams(params_linear);
				imageViews[i] = imageView;
				// The first dot starts highlighted because the pager starts on page 0.
				if (i == 0)
				{
					imageViews[i].setImageResource(R.drawable.point1);
				} else
				{
					imageViews[i].setImageResource(R.drawable.point2png);
				}
				group.addView(imageViews[i]);
			}

			// A single banner shows no dots.
			if (bannersList.size() <= 1)
			{
				group.setVisibility(View.GONE);
			} else
			{
				group.setVisibility(View.VISIBLE);
			}
			BannerPagerAdapter bannerPagerAdapter = new BannerPagerAdapter(imags);
			bannerViewPaper.setAdapter(bannerPagerAdapter);
			// Replacing the adapter and page listener each time keeps them matched to the new
			// image list.
			bannerViewPaper.setOnPageChangeListener(new GuidePageChangeListener());
			// A header shown again replaces the previous timer.
			if (scheduledExecutorService != null)
			{
				scheduledExecutorService.shutdownNow();
			}
			scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
			// First tick after five seconds, then five seconds after each tick finishes.
			scheduledExecutorService.scheduleWithFixedDelay(new ViewPagerTask(), 5, 5, TimeUnit.SECONDS);

		}
	}

	/**
	 * 添加底部“加载更多”视图{@link #mEndRootView}
	 */
	public void addFooterView() {
		// Adds the footer only once; later calls keep the existing view.
		if (mEndRootView == null)
		{
			mEndRootView = mInflater.inflate(R.layout.listfooter_more, null);
			mEndRootView.setVisibility(View.VISIBLE);
			mEndRootView.setOnClickListener(new OnClickListener() {

				public void onClick(View view) {

				}
			});
			addFooterView(mEndRootView);
		}
	}

	/**
	 * 隐藏底部“加载更多”
	 */
	public void hiddenFooter() {
		if (mEndRootView != null)
		{
			// INVISIBLE rather than GONE, so the footer keeps its space at the end of the list.
			mEndRootView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 显示底部“加载更多”
	 */
	public void showFooter() {
		if (mEndRootView != null)
		{
			mEndRootView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * @param pAnimDuration 动画时长，不大于 0 时使用 250 毫秒
	 */
	private void initPullImageAnimation(int pAnimDuration) {
		// Both arrow animations share one duration and a linear interpolator.
		int _Duration = 250;
		if (pAnimDuration > 0)
		{
			_Duration = pAnimDuration;
		}
		Interpolator _Interpolator = new LinearInterpolator();
		// RELATIVE_TO_SELF makes the arrow turn around its centre. fillAfter keeps the final angle
		// after the animation ends.
		mArrowAnim = new RotateAnimation(0.0F, -180.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
		mArrowAnim.setInterpolator(_Interpolator);
		mArrowAnim.setDuration(_Duration);
		mArrowAnim.setFillAfter(true);
		mArrowReverseAnim = new RotateAnimation(-180.0F, 0.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
		mArrowReverseAnim.setInterpolator(_Interpolator);
		mArrowReverseAnim.setDuration(_Duration);
		mArrowReverseAnim.setFillAfter(true);
	}

	/**
	 * @param pChild
	 */
	private void measureView(View pChild) {
		ViewGroup.LayoutParams p = pChild.getLayoutParams();
		if (p == null)
		{
			// A view with no layout params is measured as if it were match-parent wide and
			// wrap-content high.
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// Width uses the layout width against a parent size of 0. Height is exact when a positive
		// height is set, otherwise unspecified, so the view reports its natural height.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		if (lpHeight > 0)
		{
			childHeightSpec = View.MeasureSpec.makeMeasureSpec(lpHeight, View.MeasureSpec.EXACTLY);
		} else
		{
			childHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		}
		pChild.measure(childWidthSpec, childHeightSpec);
	}

	/**
	 * Records the visible range used by load-more and forwards every event to the optional scroll
	 * change listener.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		mFirstItemIndex = firstVisibleItem;
		// For first 10, visible 6, total 16 this gives 16, equal to the count, so the end of the
		// list is on screen.
		mLastItemIndex = firstVisibleItem + visibleItemCount;
		mCount = totalItemCount;
		if (totalItemCount > visibleItemCount)
		{
			mEnoughCount = true;
		} else
		{
			mEnoughCount = false;
		}
		if (mScollChangeListener != null)
		{
			mScollChangeListener.OnScollChange(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	/**
	 * 在这里处理是否加载更多事件
	 * 
	 * OnScrollListener.SCROLL_STATE_IDLE是当屏幕停止滚动时为0；
	 * OnScrollListener.SCROLL_STATE_TOUCH_SCROLL是当屏幕滚动且用户使用的触碰或手指还在屏幕上时为1；
	 * OnScrollListener.SCROLL_STATE_FLING是由于用户的操作，屏幕产生惯性滚动时为2
	 * 
	 * @param pView
	 * @param pScrollState
	 */
	@Override
	public void onScrollStateChanged(AbsListView pView, int pScrollState) {
		// Nothing happens unless load-more is enabled; a load already in progress also blocks a
		// new one.
		if (mCanLoadMore)
		{
			if (mLastItemIndex >= mCount && (pScrollState == OnScrollListener.SCROLL_STATE_IDLE || pScrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL || pScrollState == OnScrollListener.SCROLL_STATE_FLING) && mEndState != ENDINT_LOADING)
			{
				if (mIsAutoLoadMore)
				{
					// With refresh enabled, an auto load waits until the header is not refreshing,
					// so a refresh and a load-more do not start at the same time.
					if (mCanRefresh)
					{
						if (mHeadState != REFRESHING)
						{
							mEndState = ENDINT_LOADING;
							onLoadMore();
							changeEndViewByState();
						}
					} else
					{
						mEndState = ENDINT_LOADING;
						onLoadMore();
						changeEndViewByState();
					}
				} else
				{
					// In manual mode only the footer state changes and no listener is called.
					mEndState = ENDINT_MANUAL_LOAD_DONE;
					changeEndViewByState();
				}
			}
		}
	}

	/**
	 * 当{@link #mEndState}改边，改动末尾view状态
	 */
	private void changeEndViewByState() {
		// Footer visibility changes only while load-more is enabled; the manual state leaves the
		// footer as it is.
		if (mCanLoadMore)
		{
			switch (mEndState)
			{
				case ENDINT_AUTO_LOAD_DONE:
					hiddenFooter();
					break;
				case ENDINT_LOADING:
					showFooter();
					break;
				case ENDINT_MANUAL_LOAD_DONE:
					break;
				default:
					showFooter();
					break;
			}
		}
	}

	/**
	 * Runs the pull-to-refresh state machine and always passes the event on, so normal list
	 * scrolling keeps working.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While a load-more is running, touches skip the pull logic entirely.
		if (mCanRefresh)
		{
			// start record and start possition when touch in top=0
			if (mCanLoadMore && mEndState == ENDINT_LOADING)
			{ return super.onTouchEvent(event); }
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					if (mFirstItemIndex == 0 && !mIsRecored)
					{
						mIsRecored = true;
						mStartY = (int) event.getY();
					}
					break;
				// Releasing before the threshold returns to DONE; releasing after it starts
				// REFRESHING and calls the listener one second later.
				case MotionEvent.ACTION_UP:
					if (mHeadState != REFRESHING && mHeadState != LOADING)
					{
						if (mHeadState == PULL_TO_REFRESH)
						{
							mHeadState = DONE;
							changeHeaderViewByState();
						}
						if (mHeadState == RELEASE_TO_REFRESH)
						{
							mHeadState = REFRESHING;
							changeHeaderViewByState();
							new Handler().postDelayed(new Runnable() {

								@Override
								public void run() {
									onRefresh();
								}
							}, 1000);
						}
					}
					// Clears the gesture flags so the next touch starts a fresh recording.
					mIsRecored = false;
					mIsBack = false;
					break;
				case MotionEvent.ACTION_MOVE:
					int tempY = (int) event.getY();
					// A drag that starts lower in the list begins recording as soon as the first
					// item becomes visible.
					if (!mIsRecored && mFirstItemIndex == 0)
					{
						mIsRecored = true;
						mStartY = tempY;
					}
					if (mHeadState != REFRESHING && mIsRecored && mHeadState != LOADING)
					{
						if (mHeadState == RELEASE_TO_REFRESH)
						{
							setSelection(0);
							// Worked case with a 120 px row: a 400 px drag gives 400 / 4 = 100,
							// below 120, so the state drops back to PULL_TO_REFRESH.
							if ((tempY - mStartY) / RATIO < mHeadViewHeight && (tempY - mStartY) > 0)
							{
								mHeadState = PULL_TO_REFRESH;
								changeHeaderViewByState();
							} else if (tempY - mStartY <= 0)
							{
								mHeadState = DONE;
								changeHeaderViewByState();
							}
						}
						if (mHeadState == PULL_TO_REFRESH)
						{
							setSelection(0);
							// A 480 px drag gives 120, reaching the row height, so release is
							// armed and mIsBack makes a later pull-back play the reverse arrow
							// turn.
							if ((tempY - mStartY) / RATIO >= mHeadViewHeight)
							{
								mHeadState = RELEASE_TO_REFRESH;
								mIsBack = true;
								changeHeaderViewByState();
							} else if (tempY - mStartY <= 0)
							{
								mHeadState = DONE;
								changeHeaderViewByState();
							}
						}
						// From DONE, any downward travel starts a pull.
						if (mHeadState == DONE && (tempY - mStartY) > 0)
						{
							mHeadState = PULL_TO_REFRESH;
							changeHeaderViewByState();
						}
						if (mHeadState == PULL_TO_REFRESH)
						{
							// Padding follows the finger: a 200 px drag with a 120 px row gives
							// -120 + 50 = -70, showing 50 px of the row.
							mHeadView.setPadding(0, mHeadViewHeight * -1
								+ (tempY - mStartY) / RATIO, 0, 0);
						}
						if (mHeadState == RELEASE_TO_REFRESH)
						{
							// Past the threshold the padding becomes positive, so the header is
							// drawn below its resting top.
							mHeadView.setPadding(0, (tempY - mStartY) / RATIO - mHeadViewHeight, 0, 0);
						}
					}
					break;
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * 改变{@link #mHeadState} 的时候改变ui
	 */
	private void changeHeaderViewByState() {
		// Sets arrow, progress bar and texts for the current head state; REFRESHING and DONE also
		// fix the header padding.
		switch (mHeadState)
		{
			case RELEASE_TO_REFRESH:
				mArrowImageView.setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.GONE);
				mTipsTextView.setVisibility(View.VISIBLE);
				mLastUpdatedTextView.setVisibility(View.VISIBLE);
				mArrowImageView.clearAnimation();
				mArrowImageView.startAnimation(mArrowAnim);
				mTipsTextView.setText(R.string.pull_to_refresh_release_label);
				break;
			case PULL_TO_REFRESH:
				mProgressBar.setVisibility(View.GONE);
				mTipsTextView.setVisibility(View.VISIBLE);
				mLastUpdatedTextView.setVisibility(View.VISIBLE);
				mArrowImageView.clearAnimation();
				mArrowImageView.setVisibility(View.VISIBLE);
				// The reverse turn is played only when coming back from RELEASE_TO_REFRESH;
				// mIsBack is cleared so it plays once.
				if (mIsBack)
				{
					mIsBack = false;
					mArrowImageView.clearAnimation();
					mArrowImageView.startAnimation(mArrowReverseAnim);
					mTipsTextView.setText(R.string.pull_to_refresh_release_label);
				} else
				{
					mTipsTextView.setText(R.string.pull_to_refresh_release_label);
				}
				break;
			case REFRESHING:
				// Zero padding holds the whole pull row on screen while the refresh runs.
				mHeadView.setPadding(0, 0, 0, 0);
				mProgressBar.setVisibility(View.VISIBLE);
				mArrowImageView.clearAnimation();
				mArrowImageView.setVisibility(View.GONE);
				mTipsTextView.setText(R.string.xsearch_loading);
				mLastUpdatedTextView.setVisibility(View.VISIBLE);
				break;
			case DONE:
				// Hides the pull row again and resets the arrow image, chosen by gender.
				mHeadView.setPadding(0, mHeadViewHeight * -1, 0, 0);
				mProgressBar.setVisibility(View.GONE);
				mArrowImageView.clearAnimation();
				if (TutusoConfig.getGender() == TutusoConfig.Female)
				{
					mArrowImageView.setImageResource(R.drawable.icon_loading);
				} else
				{
					mArrowImageView.setImageResource(R.drawable.man_icon_loading);
				}
				mTipsTextView.setText(R.string.pull_to_refresh_release_label);
				mLastUpdatedTextView.setVisibility(View.VISIBLE);
				break;
			default:
				break;
		}
	}

	/**
	 * 设置当滚动监听器
	 * 
	 * @param pScollChangeListener
	 */
	public void setOnScollChangeListener(OnScollChangeListener pScollChangeListener) {
		// A null listener is ignored, so the previous one stays in place.
		if (pScollChangeListener != null)
		{
			mScollChangeListener = pScollChangeListener;
		}
	}

	/**
	 * 设置刷新监听器
	 * 
	 * @param pRefreshListener
	 */
	public void setOnRefreshListener(OnRefreshListener pRefreshListener) {
		// A non-null listener also turns refresh on; a null one changes nothing.
		if (pRefreshListener != null)
		{
			mRefreshListener = pRefreshListener;
			mCanRefresh = true;
		}
	}

	/**
	 * 设置加载更多监听器
	 * 
	 * @param pLoadMoreListener
	 */
	public void setOnLoadListener(OnLoadMoreListener pLoadMoreListener) {
		// A non-null listener also turns load-more on; a null one changes nothing.
		if (pLoadMoreListener != null)
		{
			mLoadMoreListener = pLoadMoreListener;
			mCanLoadMore = true;
		}
	}

	/**
	 * 调用{@link #mRefreshListener}的onRefresh
	 */
	private void onRefresh() {
		// Called one second after release from the touch handler.
		if (mRefreshListener != null)
		{
			mRefreshListener.onRefresh();
		}
	}

	/**
	 * 当刷新完毕时需要进行执行的操作
	 */
	public void onRefreshComplete() {
		// Must be called by the refresh listener's owner; without it the header stays in
		// REFRESHING and ignores further pulls.
		if (mIsMoveToFirstItemAfterRefresh)
		{
			setSelection(0);
		}
		mHeadState = DONE;
		// The label gets the refresh time as month-day hour:minute.
		mLastUpdatedTextView.setText(getResources().getString(R.string.header_hint_refresh_time) + new SimpleDateFormat(DATE_FORMAT_STR, Locale.CHINA).format(new Date()));
		changeHeaderViewByState();
	}

	/**
	 * 调用{@link #mLoadMoreListener}的onLoadMore
	 */
	private void onLoadMore() {
		if (mLoadMoreListener != null)
		{
			mLoadMoreListener.onLoadMore();
		}
	}

	/**
	 * 当加载更多完毕时需要进行执行的操作
	 */
	public void onLoadMoreComplete() {
		// Must be called after each load; until then mEndState stays ENDINT_LOADING and no new
		// load starts.
		if (mIsAutoLoadMore)
		{
			mEndState = ENDINT_AUTO_LOAD_DONE;
		} else
		{
			mEndState = ENDINT_MANUAL_LOAD_DONE;
		}
		changeEndViewByState();
	}

	/**
	 * Stamps the last-update label when the data is first set, then sets the adapter as usual.
	 */
	public void setAdapter(BaseAdapter adapter) {
		mLastUpdatedTextView.setText(getResources().getString(R.string.header_hint_refresh_time) + new SimpleDateFormat(DATE_FORMAT_STR, Locale.CHINA).format(new Date()));
		super.setAdapter(adapter);
	}

	/**
	 * Opens the banner on screen; currentItem is kept current by the timer Handler and
	 * onPageSelected.
	 */
	@Override
	public void onSingleTouch(View v) {
		UmengStatisticsUrl.recordBanner(pContext, bannersList.get(currentItem).title);
		PushActivity.startActivity(pContext, bannersList.get(currentItem).url, bannersList.get(currentItem).img, false);

	}

	/**
	 * Tracks whether a page change is settling so that a drag ending at either edge can wrap
	 * around.
	 */
	class GuidePageChangeListener implements ViewPager.OnPageChangeListener {

		/**
		 * True while the pager settles on a page, false after a drag starts; an IDLE state with
		 * this false means a drag did not change page.
		 */
		boolean	isAutoPlay	= false;

		@Override
		public void onPageScrollStateChanged(int _State) {

			switch (_State)
			{
				case ViewPager.SCROLL_STATE_SETTLING:
					isAutoPlay = true;
					break;
				case ViewPager.SCROLL_STATE_DRAGGING:
					isAutoPlay = false;
					break;
				case ViewPager.SCROLL_STATE_IDLE:
					// A drag that ends without settling, as at either edge, wraps to the other end
					// without animation: last goes to first, first goes to last.
					if ((bannerViewPaper.getCurrentItem() == (bannerViewPaper.getAdapter().getCount() - 1)) && !isAutoPlay)
					{
						bannerViewPaper.setCurrentItem(0, false);
					} else if ((bannerViewPaper.getCurrentItem() == 0) && !isAutoPlay)
					{
						bannerViewPaper.setCurrentItem((bannerViewPaper.getAdapter().getCount() - 1), false);
					}
					break;

			}

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			// Keeps currentItem in step with manual swipes, so taps and the next timer tick use
			// the page on screen.
			currentItem = position;
			// Highlights the selected dot and dims every other dot.
			for (int i = 0; i < imageViews.length; i++)
			{
				imageViews[position].setImageResource(R.drawable.point1);
				if (position != i)
				{
					imageViews[i].setImageResource(R.drawable.point2png);
				}
			}

		}
	}

	/**
	 * 监听下拉刷新 实现onRefresh()，当刷新完毕，处理{@link #onRefreshComplete()}
	 */
	public interface OnRefreshListener {

		/**
		 * Called one second after a release past the threshold; the implementer must call
		 * onRefreshComplete when done.
		 */
		public void onRefresh();
	}

	/**
	 * 监听加载更多 实现onLoadMore()，当刷新完毕，处理{@link #onLoadMoreComplete()}
	 */
	public interface OnLoadMoreListener {

		/**
		 * Called when the end of the list becomes visible during scrolling; the implementer must
		 * call onLoadMoreComplete afterwards.
		 */
		public void onLoadMore();
	}

	/**
	 * 监听滚动
	 */
	public interface OnScollChangeListener {

		/**
		 * Receives every onScroll event the grid gets, with the same arguments.
		 */
		public void OnScollChange(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
	}

	/**
	 * Timer task for the banner; it only sends an empty message, and the Handler does the page
	 * change.
	 */
	private class ViewPagerTask implements Runnable {

		public void run() {
			// Runs on the executor thread. The advance is sent through handler so it happens on
			// the thread that created the handler.
			handler.obtainMessage().sendToTarget();
		}
	}
}
