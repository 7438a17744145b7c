/*
 * Shows a pager of product and topic channels under a sliding tab strip, in a main mode or a
 * recommendation mode chosen by the launching intent. onStart requests the tab list through the
 * spice manager, keyed by the tab URL's hash and cached for a day. The listener uses either a
 * fresh response or, when no request is pending, the cached copy; failures fall back to built-in
 * default channels. Every path parses the JSON with setParseData, adds a host to relative channel
 * URLs and ends in setTab. setTab rebuilds the adapter and strip and stamps the refresh time that
 * onResume checks before refreshing through updateTab.
 */
package com.melletec.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.octo.android.robospice.persistence.exception.CacheLoadingException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.melletec.R;
import com.melletec.TutusoConfig;
import com.melletec.lib.PagerSlidingTabStrip;
import com.melletec.lib.PendingRequestListener;
import com.melletec.lib.TutusoBaseFragmentActivity;
import com.melletec.lib.TutusoRequestListener;
import com.melletec.object.Channel;
import com.melletec.object.TabData;
import com.melletec.service.ChannelBuilder;
import com.melletec.service.ChannelListService;
import com.melletec.service.SpiceGetRequest;
import com.melletec.service.UserService;
import com.melletec.util.ContactConfig;
import com.melletec.util.DevicesUtil;
import com.melletec.util.SharePreferenceUtil;
import com.melletec.util.UmengStatisticsUrl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Runs inside a parent activity: onResume casts getParent() to TutusoBaseFragmentActivity and
 * edits that parent's action bar, so it expects to be hosted that way.
 */
public class MainActivity extends TutusoBaseFragmentActivity {

    private PagerSlidingTabStrip pagerSlidingTabStrip;
    private ViewPager mViewPager;
    /**
     * Display metrics used to convert the 1 dp underline and the 14 sp text size to pixels in
     * initTabsView.
     */
    private DisplayMetrics dm;
    /**
     * Last server time from the "serverTime" preferences, appended as lastRt to relative
     * non-face-swap channel URLs; read in onStart and read again before each updateTab.
     */
    private String serverTime;
    /**
     * Minimum gap between refreshes in onResume: 1000 * 60 * 5 + 5000 = 305000 ms, five minutes
     * and five seconds.
     */
    private int REFRESH_TIME = 1000 * 60 * 5 + 5000;
    /**
     * Skips the refresh check on the first onResume, since onStart has just started loading the
     * tabs.
     */
    private boolean isFirst = true;
    /**
     * Cleared when onResume starts updateTab and set again at the end of setTab, so a second
     * refresh cannot start while one is underway.
     */
    private boolean isRunAgain = true;
    /**
     * True for the main tab set, false for the recommendation set; read from the "isMain" extra,
     * so the launching intent must carry extras.
     */
    private boolean mIsMain = true;
    /**
     * Starts true; onRequestNotFound clears it when it serves tabs from the cache, so the later
     * network success is ignored unless a gender switch is underway. A handled success sets it
     * back to true.
     */
    boolean isRequestNotFound = true;

    /**
     * Window features are requested before super.onCreate and setContentView, because Android only
     * accepts them before content is added. The update check runs unless the "checkUpdate"
     * preference is false.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        super.onCreate(savedInstanceState);
        MobclickAgent.updateOnlineConfig(this);
        setContentView(R.layout.activity_main);
        pagerSlidingTabStrip = (PagerSlidingTabStrip) findViewById(R.id.pagerslidingtabstrip);
        mIsMain = getIntent().getExtras().getBoolean("isMain");
        boolean check = getAllData().getBoolean("checkUpdate", true);
        if (check) {
            //更新检查
            UmengUpdateAgent.setUpdateCheckConfig(false);
            UmengUpdateAgent.setUpdateOnlyWifi(false);
            UmengUpdateAgent.update(this);
        }
        dm = getResources().getDisplayMetrics();
        mViewPager = (ViewPager) findViewById(R.id.mainpager);
        // Parses the stored tab JSON, if any, and adds host names the same way the request
        // callbacks do; the pager itself is filled only later by setTab.
        String sbeforeChannel = ChannelListService.getMainTabDaTa();
        List<Channel> beforeChannel;
        if (!sbeforeChannel.equals("")) {// 初始化
            beforeChannel = setParseData(sbeforeChannel);
            for (Channel ch : beforeChannel) {
                if (!ch.url.startsWith("http")) {
                    if (ch.type.equals("faceSwapTopic")) {
                        ch.url = ContactConfig.addHostName(this, ch.url, "");
                    } else {
                        // For a relative URL the suffix is "&lastRt=" plus the stored server time,
                        // e.g. "&lastRt=0" when none was ever saved.
                        ch.url = ContactConfig.addHostName(this, ch.url, "&lastRt=" + getSharedPreferences("serverTime", Context.MODE_PRIVATE).getString("serverTime", "0"));
                    }
                }
            }
        }
        // In recommendation mode for the female gender the whole tab strip frame is hidden; the
        // default set for that mode has a single channel.
        if (!mIsMain && TutusoConfig.getGender() == TutusoConfig.Female) {
            mQ.id(R.id.pagerslidingtabstripframe).visibility(View.GONE);
        }
    }

    /**
     * Binds the strip to the pager and styles it; setTab sets the pager's adapter before calling
     * this, so the strip sees the new channel count.
     */
    private void initTabsView(final List<Channel> channels) {
        pagerSlidingTabStrip.setViewPager(mViewPager);
        if (mIsMain) {
            // The second argument is a fifth of the display width here and a fifth of its height
            // in the other branch, e.g. 216 px on a screen 1080 px wide.
            pagerSlidingTabStrip.setShouldExpand(false, DevicesUtil.getDevicesDisplay(this).widthPixels / 5);
            //主页，可滚动
        } else {
            //猜你喜欢，不可滚动
            pagerSlidingTabStrip.setShouldExpand(true, DevicesUtil.getDevicesDisplay(this).heightPixels / 5);
        }
        pagerSlidingTabStrip.setDividerColor(Color.TRANSPARENT);
        // One dp scaled by the display density, e.g. 3 px at density 3.0; the indicator height
        // below is in raw pixels.
        pagerSlidingTabStrip.setUnderlineHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm));
        pagerSlidingTabStrip.setIndicatorHeight(6);
        // Converted with the scaled density, so the tab text follows the user's font size setting.
        pagerSlidingTabStrip.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, dm));
        pagerSlidingTabStrip.setTextColor(getResources().getColor(R.color.default_text_color));
        // Indicator and selected text take the gender's color; setTab colors the current tab title
        // the same way.
        if (TutusoConfig.getGender() == TutusoConfig.Female) {
            pagerSlidingTabStrip.setIndicatorColor(getResources().getColor(R.color.female_color));
            pagerSlidingTabStrip.setSelectedTextColor(getResources().getColor(R.color.female_color));
        } else {
            pagerSlidingTabStrip.setIndicatorColor(getResources().getColor(R.color.male_color));
            pagerSlidingTabStrip.setSelectedTextColor(getResources().getColor(R.color.male_color));
        }

        pagerSlidingTabStrip.setBackgroundColor(getResources().getColor(R.color.white));

        pagerSlidingTabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Reports the selected channel's title to analytics as a main-list or guess-list
                // event; the captured list is the one the pager was built from, so positions
                // match.
                if (channels != null) {
                    if (mIsMain) {
                        UmengStatisticsUrl.recordMainList(MainActivity.this, channels.get(position).title);
                    } else {
                        UmengStatisticsUrl.recordGuessList(MainActivity.this, channels.get(position).title);
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    /**
     * Built-in fallback for main mode: four channels, all of type "sale", so each becomes a
     * ProductListFragment; the list grows past its initial capacity of 3.
     */
    private List<Channel> loadMainDefault() {
        List<Channel> channels = new ArrayList<Channel>(3);
        channels.add(ChannelBuilder.buildForCustom(ContactConfig.getTabTimeUrl(this), getString(R.string.info_news), "sale"));
        channels.add(ChannelBuilder.buildForCustom(ContactConfig.getTabSaleUrl(this), getString(R.string.info_hot), "sale"));
        channels.add(ChannelBuilder.buildForCustom(ContactConfig.getTabTypeUrl(this), getString(R.string.info_choiceness), "sale"));
        channels.add(ChannelBuilder.buildForCustom(ContactConfig.getTabRankUrl(this), getString(R.string.info_shop), "sale"));
        return channels;

    }

    /**
     * Single-channel fallback for recommendation mode; URL and title depend on the current gender,
     * and the type is "simRec".
     */
    private List<Channel> loadYouLike() {
        List<Channel> channels = new ArrayList<Channel>();
        if (TutusoConfig.getGender() == TutusoConfig.Female) {
            channels.add(ChannelBuilder.buildForCustom(ContactConfig.getTabFeatureUrl(this), getString(R.string.info_feature),
                    "simRec"));
        } else {
            channels.add(ChannelBuilder.buildForCustom(ContactConfig.getTabSimdUrl(this), getString(R.string.info_simrec), "simRec"));
        }
        return channels;
    }

    /**
     * Fallback used whenever the tab JSON is missing, unparsable or rejected.
     */
    private List<Channel> loadDefaultData() {
        if (mIsMain) {
            return loadMainDefault();
        }
        return loadYouLike();
    }

    @Override
    protected void onStart() {
        super.onStart();
        serverTime = getSharedPreferences("serverTime", Context.MODE_PRIVATE).getString("serverTime", "0");
        String url = ContactConfig.getMainTabUrl(this);
        PendingRequestListener listener = new PendingRequestListener(mThis) {

            @Override
            public void onRequestSuccess(String result) {
                // Acts only if the cache path has not already filled the tabs, or a gender switch
                // is underway.
                if (isRequestNotFound || TutusoConfig.isChangeGenderForSwitch) {
                    if (result == null || PendingRequestListener.isBadResult(result)) {
                        // A null or bad result shows defaults at once and is not saved. It still
                        // goes through setParseData, which falls back to defaults when the text is
                        // blank or fails to parse, so setTab can run twice.
                        setTab(loadDefaultData());
                    } else {
                        // Only a good response replaces the stored tab JSON that onCreate and
                        // updateTab fall back on.
                        ChannelListService.saveMainTabDaTa(result);
                    }
                    List<Channel> mMainChannels = setParseData(result);
                    for (Channel ch : mMainChannels) {
                        if (!ch.url.startsWith("http")) {
                            if (ch.type.equals("faceSwapTopic")) {
                                ch.url = ContactConfig.addHostName(MainActivity.this, ch.url, "");
                            } else {
                                ch.url = ContactConfig.addHostName(MainActivity.this, ch.url, "&lastRt=" + serverTime);
                            }
                        }
                    }
                    isRequestNotFound = true;
                    setTab(mMainChannels);
                }
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                // On failure the defaults are shown; the stored tab JSON is not consulted here.
                setTab(loadDefaultData());

            }

            /*
             * No pending request: fall back to the cached tab data, or to the defaults.
             * **/
            @Override
            public void onRequestNotFound() {
                // During a gender switch this path is skipped, leaving isRequestNotFound true so
                // the network result is taken in onRequestSuccess.
                if (TutusoConfig.isChangeGenderForSwitch) {
                    return;
                } else {
                    isRequestNotFound = false;
                    Future<String> result = null;
                    String cached = null;
                    try {
                        // Cache lookup under the same key the request is executed with; a loading
                        // error goes straight to defaults.
                        result = mThis.getSpiceManager().getDataFromCache(String.class, url.hashCode());
                    } catch (CacheLoadingException e) {
                        setTab(loadDefaultData());
                        return;
                    }
                    try {
                        // Blocks until the cache read finishes; on interruption or an execution
                        // error the future is cancelled and cached stays null, which leads to
                        // defaults below.
                        cached = result.get();
                    } catch (InterruptedException e) {
                        result.cancel(true);
                    } catch (ExecutionException e) {
                        result.cancel(true);
                    }
                    if (cached == null || TutusoRequestListener.isBadResult(cached)) {
                        setTab(loadDefaultData());
                        return;
                    } else {
                        // Cached text is written back as the stored tab JSON before parsing.
                        ChannelListService.saveMainTabDaTa(cached);
                        List<Channel> mMainChannels = setParseData(cached);
                        for (Channel ch : mMainChannels) {
                            if (!ch.url.startsWith("http")) {
                                if (ch.type.equals("faceSwapTopic")) {
                                    ch.url = ContactConfig.addHostName(MainActivity.this, ch.url, "");
                                } else {
                                    ch.url = ContactConfig.addHostName(MainActivity.this, ch.url, "&lastRt=" + serverTime);
                                }
                            }
                        }
                        setTab(mMainChannels);
                        return;
                    }
                }
            }
        };
        SpiceGetRequest request = new SpiceGetRequest(url);
        // The session cookie is sent only when a user session exists.
        if (UserService.sidCookie != null)
            request.setCookie(UserService.sidCookie);
        // Must come before execute: RoboSpice calls onRequestNotFound when no request with this
        // key is pending, letting the cache fill the tabs first. After execute a request would
        // always be pending.
        mThis.getSpiceManager().addListenerIfPending(String.class, url.hashCode(), listener);
        // Cache expiry is 24L * 60 * 60 * 1000 = 86400000 ms, one day.
        mThis.getSpiceManager().execute(request, url.hashCode(), 24L * 60 * 60 * 1000, listener);
    }

    /**
     * Null or blank text, and JSON Gson cannot parse, both give loadDefaultData(). Otherwise the
     * main or recommendation list is taken from TabData according to mIsMain. Host names are not
     * added here; callers do that.
     */
    private List<Channel> setParseData(String result) {
        List<Channel> list;
        if (result == null || result.trim().isEmpty()) {
            list = loadDefaultData();
        } else {
            Gson gson = new Gson();
            TabData tabData = null;
            try {
                tabData = gson.fromJson(result, TabData.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            if (tabData != null) {
                if (mIsMain)
                    list = tabData.getMainTab();
                else
                    list = tabData.getRecTab();
            } else {
                list = loadDefaultData();
            }
        }
        return list;
    }

    /**
     * A new adapter is built on every call. An offscreen limit equal to the channel count keeps
     * every page's fragment alive, e.g. with four tabs all four stay loaded.
     */
    private void setTab(List<Channel> channels) {
        SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(
                getSupportFragmentManager(), channels);
        if (mViewPager == null) {
            mViewPager = (ViewPager) findViewById(R.id.mainpager);
        }
        mViewPager.setOffscreenPageLimit(channels.size());				// 这个是缓存个数。
        mViewPager.setAdapter(mSectionsPagerAdapter);
        initTabsView(channels);
        Log.i("MainActivity", mViewPager.getCurrentItem() + "");
        for (int i = 0; i < channels.size(); i++) {
            Channel ch = channels.get(i);
            // getTabView(i) relies on initTabsView, just above, having rebuilt the strip's tabs
            // for this list.
            TextView tab_title = (TextView) pagerSlidingTabStrip.getTabView(i).findViewById(R.id.tab_title);
            tab_title.setText(ch.title);
            // The progress bar is hidden inside the loop, so with an empty channel list it stays
            // visible.
            mQ.id(R.id.main_ll_progressbar).visibility(View.GONE);
            // Only the current page's title gets the gender color; the others use the default text
            // color.
            if (i == mViewPager.getCurrentItem()) {
                if (TutusoConfig.getGender() == TutusoConfig.Female) {
                    tab_title.setTextColor(getResources().getColor(R.color.female_color));
                } else {
                    tab_title.setTextColor(getResources().getColor(R.color.male_color));
                }
                TutusoConfig.MainActivityOnReStart = true;
                mViewPager.setCurrentItem(i);
            } else {
                tab_title.setTextColor(getResources().getColor(R.color.default_text_color));
            }
        }
        // A tab index saved under "mainActivity_tab" in the "mainActivity" preferences is applied
        // once and then removed, so it only affects the next rebuild. It must hold an integer
        // string.
        SharedPreferences sp = getSharedPreferences("mainActivity", Context.MODE_PRIVATE);
        String tabString = sp.getString("mainActivity_tab", null);
        if (tabString != null) {
            int iTab = Integer.parseInt(tabString);
            mViewPager.setCurrentItem(iTab);
            sp.edit().remove("mainActivity_tab").commit();
        }
        // record the refresh time
        SharePreferenceUtil.keepLong(this, System.currentTimeMillis(), "MAINREFRESH");
        // Together with the MAINREFRESH stamp above, this re-enables the timed refresh in
        // onResume.
        isRunAgain = true;
    }

    /**
     * Chooses each page's fragment from its channel type.
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter {
        List<Channel> mChannels;

        public SectionsPagerAdapter(FragmentManager fm, List<Channel> channels) {
            super(fm);
            mChannels = channels;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            // "topic" gives FeaturesFragment and "faceSwapTopic" gives ChangeFaceFeaturesFragment.
            // Any other type, including the default "sale" and "simRec", gives ProductListFragment
            // with the spice manager, a fresh header from getHead and its position.
            if ("topic".equals(mChannels.get(position).type)) {
                fragment = FeaturesFragment.getInstance(mChannels.get(position), mThis);
            } else if ("faceSwapTopic".equals(mChannels.get(position).type)) {
                fragment = ChangeFaceFeaturesFragment.getInstance(mChannels.get(position), mThis);
            } else {
                fragment = ProductListFragment.getInstance(mThis.getSpiceManager(), mChannels
                                .get(position), getHead(),
                        position);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return mChannels.size();
        }

        /**
         * FragmentPagerAdapter tags fragments by this id. After setTab installs a new adapter, a
         * channel with the same URL reuses its existing fragment, while a changed URL gets a new
         * one.
         */
        @Override
        public long getItemId(int position) {
            return mChannels.get(position).url.hashCode();
        }
    }

    /**
     * Refreshes through AQuery rather than the spice manager, so the one-day cache is bypassed.
     */
    private void updateTab() {
        String url = ContactConfig.getMainTabUrl(this);
        mQ.ajax(url, String.class, new AjaxCallback<String>() {
            @Override
            public void callback(String url, String result, AjaxStatus status) {
                // A bad response is replaced by the stored tab JSON when one exists. Otherwise the
                // bad text goes on to setParseData, which gives defaults when it is null, blank or
                // unparsable.
                if (TutusoRequestListener.isBadResult(result)) {
                    if (!ChannelListService.getMainTabDaTa().equals("")) {
                        result = ChannelListService.getMainTabDaTa();
                    }
                } else {
                    ChannelListService.saveMainTabDaTa(result);
                }
                List<Channel> mChannels = setParseData(result);
                for (Channel ch : mChannels) {
                    if (!ch.url.startsWith("http")) {
                        if (ch.type.equals("faceSwapTopic")) {
                            ch.url = ContactConfig.addHostName(MainActivity.this, ch.url, "");
                        } else {
                            // Uses the serverTime that onResume read again just before calling
                            // updateTab.
                            ch.url = ContactConfig.addHostName(MainActivity.this, ch.url, "&lastRt=" + serverTime);
                        }

                    }
                }
                setTab(mChannels);
            }
        });
    }

    /**
     * After the first resume, updateTab runs if more than 305000 ms have passed since setTab
     * stored MAINREFRESH and no refresh is underway. For example, leaving for four minutes does
     * nothing; leaving for six minutes refreshes.
     */
    @Override
    protected void onResume() {
        if (isFirst) {
            isFirst = false;
        } else {
            long nowTime = System.currentTimeMillis();
            long beforeTime = SharePreferenceUtil.readLong(this, "MAINREFRESH");
            if ((nowTime - beforeTime) > REFRESH_TIME) {
                if (isRunAgain) {
                    isRunAgain = false;
                    serverTime = getSharedPreferences("serverTime", Context.MODE_PRIVATE).getString("serverTime", "0");
                    //请求数据
                    updateTab();
                }
            }
        }
        //		 **************************** 设置顶栏*******************
        TutusoBaseFragmentActivity parent = (TutusoBaseFragmentActivity) this.getParent();
        // The action bar belongs to the parent activity, so the custom views set here replace
        // whatever the parent showed.
        ActionBar actionBar = parent.getSupportActionBar();
        // Both custom views are inflated on every resume. The search bar is used except in
        // recommendation mode for the female gender, which gets the centered title instead.
        View customNav = LayoutInflater.from(this).inflate(R.layout.actionbar_search, null);
        View customNav2 = LayoutInflater.from(this).inflate(R.layout.actionbar_title_center, null);
        TextView titleView = (TextView) customNav2.findViewById(R.id.actionbar_title);
        titleView.setText(getResources().getString(R.string.info_changefaces));
        AQuery mAqAction = new AQuery(customNav);
        mAqAction.id(R.id.search_rl).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UmengStatisticsUrl.recordPressSearch(MainActivity.this, getString(R.string.info_mainPageTextSearch));
                SearchTextInputActivity.startActivity(MainActivity.this, "");
            }
        });
        mAqAction.id(R.id.search_photo_button).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UmengStatisticsUrl.recordPressSearch(MainActivity.this, getString(R.string.info_mainPagePicSearch));
                choosePhotoActivity(PhotoOpenDialog.CLOTH);
            }
        });

        // The avatar button flips the gender and restarts the tab host through changeGender.
        mAqAction.id(R.id.avatar_alter).clicked(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TutusoConfig.isChangeGender = true;
                changeGender();

            }
        });
        actionBar.setCustomView(customNav);
        if (!mIsMain && TutusoConfig.getGender() == TutusoConfig.Female) {
            actionBar.setCustomView(customNav2);
        }
        // Setting only DISPLAY_SHOW_CUSTOM clears the other display options; the following calls
        // re-enable home display but turn off the home button, title and logo.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false); // 将title变为空
        actionBar.setLogo(null);
        // From API 14 the platform home view is used, before that the ActionBarSherlock one. Both
        // the icon and its container are hidden.
        View homeIcon = parent.findViewById(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? android.R.id.home : R.id.abs__home);
        ((View) homeIcon.getParent()).setVisibility(View.GONE);
        homeIcon.setVisibility(View.GONE);

        // super.onResume runs last, after the parent's bar has been set up.
        super.onResume();
    }

    /**
     * Flips the gender, then replaces the tab host, picking one of two host classes by a device
     * check. overridePendingTransition(0, 0) around finish and the no-animation flag make the swap
     * instant. isChangeGenderForSwitch then makes onStart's listener skip the cache path and
     * accept the network result.
     */
    private void changeGender() {

        if (TutusoConfig.getGender() == TutusoConfig.Male) {
            TutusoConfig.setGender(TutusoConfig.Female);
        } else {
            TutusoConfig.setGender(TutusoConfig.Male);
        }
        TutusoConfig.isChangeGender = true;
        Intent intent;
        if (TutusoConfig.isMeizuDevice(MainActivity.this)) {
            intent = new Intent(getApplicationContext(),
                    MainTabActivityForMeiZu.class);
        } else {
            intent = new Intent(getApplicationContext(), MainTabActivity.class);
        }
        this.overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        this.overridePendingTransition(0, 0);
        startActivity(intent);
        TutusoConfig.isChangeGenderForSwitch = true;
    }

    /**
     * Builds a new view on each call, because an Android view can have only one parent and each
     * ProductListFragment needs its own header.
     */
    public View getHead() {
        View customNav = LayoutInflater.from(this).inflate(R.layout.head_empty, null);
        customNav.setBackgroundColor(getResources().getColor(R.color.black));
        return customNav;

    }

}
