/*
 * Robolectric tests of MainTabActivity's home and like tabs: its channel strip, product grids,
 * banner and sales header, gender switch, back handling, network type and the timed channel
 * refresh. setUp starts the server, binds the spice service, resets the static TutusoConfig flags
 * and records how many requests are already logged, so requests(part) sees only this test's
 * traffic. Each test opens the tab host through Host.start and polls with Host.waitFor until the
 * inner tab activity shows strip titles. The helpers reach that activity through the TabHost's
 * LocalActivityManager and find pager pages by their fragment tag. Tests that stop the server or
 * change system properties put them back in finally.
 */
package com.melletec;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.melletec.activity.ChangeFaceFeaturesFragment;
import com.melletec.activity.FeaturesFragment;
import com.melletec.activity.MainTabActivity;
import com.melletec.activity.MainTabActivityForMeiZu;
import com.melletec.activity.ProductListFragment;
import com.melletec.lib.PagerSlidingTabStrip;
import com.melletec.lib.widget.PullToGridView;
import com.melletec.object.Channel;
import com.melletec.object.Product;
import com.melletec.util.SharePreferenceUtil;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.StandInServer;

/** The home and "like" tabs of MainTabActivity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabsTest {
	/**
	 * Expected female home channel titles, in order, when /best/main answers; compared as a whole
	 * list with titles().
	 */
	private static final List<String> FEMALE_MAIN = asList("新品", "热卖", "精选", "品牌", "上装", "下装", "其他", "专题", "为你推荐");
	private Context mApp;
	/**
	 * Size of StandInServer.requests() at the end of setUp. requests() skips everything before it,
	 * so requests left by earlier tests in the same JVM don't count.
	 */
	private int mFrom;

	@Before
	public void setUp() {
		Host.startServer();
		Host.bindSpiceService();
		mApp = RuntimeEnvironment.getApplication();
		// a fresh app process: the app's static flags as at start
		TutusoConfig.isChangeGender = false;
		TutusoConfig.isChangeGenderForSwitch = false;
		TutusoConfig.isWifi = true;
		// Taken last, after the server start and flag resets, so any request they cause is not
		// counted as this test's.
		mFrom = StandInServer.requests().size();
	}

	/** The requests the server received during this test that contain the text. */
	private List<String> requests(String part) {
		List<String> all = StandInServer.requests();
		// Only the entries logged since mFrom are searched, by substring. For example, with mFrom
		// 12 and 20 logged requests, only the last 8 are filtered.
		return all.subList(mFrom, all.size()).stream().filter(r -> r.contains(part)).collect(Collectors.toList());
	}

	private static Activity current(Activity tabs) {
		TabHost host = (TabHost) tabs.findViewById(android.R.id.tabhost);
		// The tab contents are activities run by the TabHost's private LocalActivityManager, read
		// by reflection. The result is null until the first tab activity exists, which is why
		// callers check it inside waitFor.
		return ((LocalActivityManager) ReflectionHelpers.getField(host, "mLocalActivityManager")).getCurrentActivity();
	}

	private static List<String> titles(Activity main) {
		PagerSlidingTabStrip strip = strip(main);
		List<String> l = new ArrayList<String>();
		// getTabView returns null past the last tab, which ends the loop, so the list has one
		// title per tab in strip order.
		for (int i = 0; strip.getTabView(i) != null; i++) {
			l.add(((TextView) strip.getTabView(i).findViewById(R.id.tab_title)).getText().toString());
		}
		return l;
	}

	private static PagerSlidingTabStrip strip(Activity main) {
		return (PagerSlidingTabStrip) main.findViewById(R.id.pagerslidingtabstrip);
	}

	/** The page at position i; FragmentPagerAdapter tags it with the adapter's getItemId(i). */
	private static Fragment fragment(Activity main, int i) {
		long id = ((FragmentPagerAdapter) ((ViewPager) main.findViewById(R.id.mainpager)).getAdapter()).getItemId(i);
		// Tag format "android:switcher:<pager id>:<item id>". The result is null for a page the
		// pager hasn't created yet, so page(), channel() and grid() need a page that exists.
		return ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.mainpager + ":" + id);
	}

	private static View page(Activity main, int i) {
		return fragment(main, i).getView();
	}

	private static Channel channel(Activity main, int i) {
		// Casts, so position i must hold a ProductListFragment.
		return ((ProductListFragment) fragment(main, i)).mChannel;
	}

	private static PullToGridView grid(Activity main, int i) {
		return (PullToGridView) page(main, i).findViewById(R.id.main_grid_view);
	}

	/** Opens the tab host; with loadedBefore, as on a later start, after an earlier one left /best/main in the cache. */
	private MainTabActivity startTabs(boolean loadedBefore) {
		Intent intent = new Intent(mApp, MainTabActivity.class);
		MainTabActivity tabs = Host.start(intent);
		// Waits for three things: the /best/main request, the inner home activity, and at least
		// one strip title.
		Host.waitFor(() -> !requests("/best/main").isEmpty() && current(tabs) != null && titles(current(tabs)).size() > 0, 8000);
		if (!loadedBefore) {
			return tabs;
		}
		// The first back only shows the exit toast and the second finishes (see the tab host
		// test). Host.start then builds a new instance, because it skips a finishing singleTask
		// activity.
		tabs.onBackPressed();
		tabs.onBackPressed();
		MainTabActivity later = Host.start(intent);
		Host.waitFor(() -> titles(current(later)).size() > 0, 5000);
		return later;
	}

	private static void touch(View v, long down, int action, float y) {
		// Fixed x of 100 and meta state 0. Every event of one gesture shares the down time, so the
		// view sees them as one touch.
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 100, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** A finger moving from y0 to y1 over the view and lifting. */
	private static void drag(View v, float y0, float y1) {
		long down = SystemClock.uptimeMillis();
		touch(v, down, MotionEvent.ACTION_DOWN, y0);
		// Ten moves, 16 ms of looper time apart. For 250→600 the steps are 35 px: 285, 320, … 600.
		for (int i = 1; i <= 10; i++) {
			Host.idleFor(16);
			touch(v, down, MotionEvent.ACTION_MOVE, y0 + (y1 - y0) * i / 10);
		}
		touch(v, down, MotionEvent.ACTION_UP, y1);
	}

	private static void scrollToEnd(PullToGridView grid) {
		grid.smoothScrollToPosition(grid.getCount() - 1);
		// A condition that is never true makes waitFor simply run the looper for 1.5 s. That lets
		// the smooth scroll finish and any page load it starts arrive. The false result is
		// ignored.
		Host.waitFor(() -> false, 1500);
	}

	@Test
	public void homeTabShowsTheServersChannelsInAScrollingStrip() {
		Activity home = current(startTabs(true));
		assertEquals(FEMALE_MAIN, titles(home));
		PagerSlidingTabStrip strip = strip(home);
		int width = home.getResources().getDisplayMetrics().widthPixels;
		// Each tab is a fifth of the screen width. With nine tabs the strip's content (child 0) is
		// wider than the strip itself, so it scrolls.
		assertEquals(width / 5, strip.getTabView(0).getWidth());
		assertTrue(strip.getChildAt(0).getWidth() > strip.getWidth());
		strip.getTabView(2).performClick();
		Host.idleFor(1000);
		assertEquals(2, ((ViewPager) home.findViewById(R.id.mainpager)).getCurrentItem());
		Host.screenshot(home.getParent(), "home-channels");
	}

	@Test
	public void homeTabShowsTheFourDefaultChannelsWhenTheServerIsDown() {
		// Stopped before the activity starts, so /best/main fails from the first request; finally
		// restarts the server for later tests.
		StandInServer.stop();
		try {
			MainTabActivity tabs = Host.start(new Intent(mApp, MainTabActivity.class));
			Host.waitFor(() -> current(tabs) != null && titles(current(tabs)).size() > 0, 8000);
			// Extra looper time so the error toast is shown before it is read.
			Host.waitFor(() -> false, 2000);
			assertEquals(asList("新品", "热卖", "精选", "好店"), titles(current(tabs)));
			assertEquals("服务器开小差了，请稍后再试", ShadowToast.getTextOfLatestToast());
			Host.screenshot(tabs, "home-defaults");
		} finally {
			Host.startServer();
		}
	}

	@Test
	public void channelGridPagesReloadsGoesToTopAndOpensAProduct() {
		MainTabActivity tabs = startTabs(true);
		Activity home = current(tabs);
		PullToGridView grid = grid(home, 0);
		// More than 3 items means product rows exist beyond the header.
		Host.waitFor(() -> grid.getCount() > 3, 5000);
		List<Product> products = channel(home, 0).products;
		// Matches count=30, the page size asked for.
		assertEquals(30, products.size());
		// Item 0 is the header; each product row holds two cells, products 0 and 1 here.
		ViewGroup row = (ViewGroup) grid.getChildAt(1);
		for (int i = 0; i < 2; i++) {
			View cell = row.getChildAt(i);
			assertEquals("¥" + products.get(i).getPrice(), ((TextView) cell.findViewById(R.id.price)).getText().toString());
			assertEquals("销量 " + products.get(i).getSalesData(), ((TextView) cell.findViewById(R.id.sales_data)).getText().toString());
			assertEquals(products.get(i).isProductIsNew(), cell.findViewById(R.id.img_main_new).getVisibility() == View.VISIBLE);
		}
		Host.screenshot(tabs, "grid-page1");

		scrollToEnd(grid);
		Host.waitFor(() -> requests("count=30&p=2").size() > 0, 3000);
		// Reaching the end asks for page 2 exactly once, and products is the same list object, so
		// it grows past 30.
		assertEquals(1, requests("count=30&p=2").size());
		assertTrue(requests("count=30&p=2").get(0).startsWith("GET shop.example /best/list/time?type=json&lastRt="));
		assertTrue(products.size() > 30);
		scrollToEnd(grid);
		View top = page(home, 0).findViewById(R.id.iv_go_head);
		// After the second scroll the grid is well past the top, which shows the go-top button.
		// Clicking it jumps to position 0 and hides the button again.
		assertTrue(grid.getFirstVisiblePosition() > 15);
		assertEquals(View.VISIBLE, top.getVisibility());
		Host.screenshot(tabs, "grid-end");
		top.performClick();
		Host.idleFor(100);
		assertEquals(0, grid.getFirstVisiblePosition());
		assertEquals(View.INVISIBLE, top.getVisibility());

		// A 350 px downward pull from the top starts a refresh, shown by the loading text in the
		// header.
		drag(grid, 250, 600);
		TextView tips = (TextView) grid.findViewById(R.id.head_tipsTextView);
		assertEquals("正在加载…", tips.getText().toString());
		Host.screenshot(tabs, "grid-refreshing");
		Host.idleFor(1100);
		Host.waitFor(() -> false, 1000);
		// After the refresh completes, the header shows its other prompt and a time stamp in MM-dd
		// HH:mm form. products is back to 30, so the refresh replaced the paged list with page 1.
		assertEquals("松开即可刷新", tips.getText().toString());
		assertTrue(((TextView) grid.findViewById(R.id.head_lastUpdatedTextView)).getText().toString()
				.matches("最后更新：\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		assertEquals(30, products.size());

		((ViewGroup) grid.getChildAt(1)).getChildAt(1).performClick();
		Intent detail = Host.nextStarted();
		assertEquals("com.melletec.activity.ProductDetailActivity", detail.getComponent().getClassName());
		// Second cell of the first product row, so its intent carries products.get(1).
		assertEquals(products.get(1).getId(), ((Product) detail.getParcelableExtra("product")).getId());
	}

	@Test
	public void loadingStopsOnceTheServerSaysNextPageZero() {
		Activity home = current(startTabs(true));
		PagerSlidingTabStrip strip = strip(home);
		// Position 4 is the fifth female channel, whose requests carry group=tops.
		strip.getTabView(4).performClick();
		Host.idleFor(1000);
		PullToGridView grid = grid(home, 4);
		Host.waitFor(() -> channel(home, 4).products.size() > 0, 5000);
		// 18 is fewer than the page size of 30.
		assertEquals(18, channel(home, 4).products.size());
		scrollToEnd(grid);
		// An upward drag at the end of the grid, as a user asking for more.
		drag(grid, 250, 50);
		Host.waitFor(() -> false, 1000);
		scrollToEnd(grid);
		assertFalse(requests("group=tops").isEmpty());
		// Every group=tops request is page 1, so neither the scroll nor the drag asked for page 2.
		assertTrue(requests("group=tops").stream().allMatch(r -> r.contains("count=30&p=1")));
		// 18 products in rows of two make 9 rows, plus 2 more items: 11 in all.
		assertEquals(18 / 2 + 2, grid.getCount());
		assertEquals(grid.getCount() - 1, grid.getLastVisiblePosition());
		Host.screenshot(home.getParent(), "paging-stopped");
	}

	@Test
	public void firstChannelHeaderBannerAdvancesAndOpensItsTopicAndSalesRowOpensASearch() {
		// false here: the header comes from the first start's response.
		MainTabActivity tabs = startTabs(false);
		PullToGridView grid = grid(current(tabs), 0);
		ViewPager banner = (ViewPager) grid.findViewById(R.id.banner);
		assertEquals(3, banner.getAdapter().getCount());
		assertEquals(3, ((ViewGroup) grid.findViewById(R.id.point_group)).getChildCount());
		int shown = banner.getCurrentItem();
		// Waits for one automatic advance, wrapping: from 2 the next is (2+1)%3 = 0.
		assertTrue(Host.waitFor(() -> banner.getCurrentItem() == (shown + 1) % 3, 6000));
		long down = SystemClock.uptimeMillis();
		touch(banner, down, MotionEvent.ACTION_DOWN, 50);
		// Down and up at one point with no move in between is a tap on the current page.
		touch(banner, down, MotionEvent.ACTION_UP, 50);
		Intent topic = Host.nextStarted();
		assertEquals("com.melletec.activity.PushActivity", topic.getComponent().getClassName());
		String[] urls = { "/topic/1?", "/topic/4?", "/topic/5?" };
		// urls is indexed by the page shown. The uid value is passed unexpanded as the literal
		// text "{{imei}}".
		assertEquals("http://shop.example" + urls[banner.getCurrentItem()] + "uid={{imei}}", topic.getStringExtra("url"));

		ViewGroup sales = (ViewGroup) grid.findViewById(R.id.head_ll);
		assertEquals(View.VISIBLE, sales.getVisibility());
		assertEquals(4, sales.getChildCount());
		assertEquals("九块九", ((TextView) sales.getChildAt(1).findViewById(R.id.sales_title)).getText().toString());
		Host.screenshot(tabs, "banner-sales");
		// Child 1 of the four-item sales row opens a text search with that sale's url and title.
		sales.getChildAt(1).performClick();
		Intent search = Host.nextStarted();
		assertEquals("com.melletec.activity.SearchTextActivity", search.getComponent().getClassName());
		assertEquals("http://shop.example/sale/2", search.getStringExtra("url"));
		assertEquals("九块九", search.getStringExtra("title"));
	}

	@Test
	public void headerShowsTheDefaultBannerForABrokenBannerListAndASaleWithAnUnreadableColour() throws Exception {
		String params = System.getProperty("umeng.online.params");
		File typo = File.createTempFile("params", ".properties");
		// Copies the online params file with two edits: a stray comma right after the first "[{"
		// of female_banner_list_data, so its JSON no longer parses, and the '#' dropped from the
		// "#E53935" colour.
		Files.write(typo.toPath(), new String(Files.readAllBytes(Paths.get(params)), "UTF-8")
				.replace("female_banner_list_data=[{", "female_banner_list_data=[{,").replace("\"#E53935\"", "\"E53935\"").getBytes("UTF-8"));
		// Set before startTabs, since the app reads the params while starting; finally restores
		// the original path.
		System.setProperty("umeng.online.params", typo.getPath());
		try {
			MainTabActivity tabs = startTabs(false);
			PullToGridView grid = grid(current(tabs), 0);
			// A single page: the default banner instead of the list that no longer parses.
			assertEquals(1, ((ViewPager) grid.findViewById(R.id.banner)).getAdapter().getCount());
			ViewGroup sales = (ViewGroup) grid.findViewById(R.id.head_ll);
			assertEquals(4, sales.getChildCount());
			assertEquals("限时特价", ((TextView) sales.getChildAt(0).findViewById(R.id.sales_title)).getText().toString());
			Host.screenshot(tabs, "header-fallbacks");
		} finally {
			System.setProperty("umeng.online.params", params);
		}
	}

	@Test
	public void likeTabShowsTheRecommendationChannels() {
		MainTabActivity tabs = startTabs(false);
		((TabHost) tabs.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
		Activity like = current(tabs);
		Host.waitFor(() -> titles(like).size() > 0, 5000);
		assertEquals(asList("换脸试衣"), titles(like));
		// With a single channel, the strip's frame is hidden.
		assertEquals(View.GONE, like.findViewById(R.id.pagerslidingtabstripframe).getVisibility());
		assertTrue(fragment(like, 0) instanceof ChangeFaceFeaturesFragment);
		// The face-swap page asks for the topic list with face=1.
		assertTrue(Host.waitFor(() -> !requests("/topic/list?type=json&face=1").isEmpty(), 3000));
		Host.screenshot(tabs, "like-female");

		tabs.onBackPressed();
		tabs.onBackPressed();
		// Set after the female tab host finishes and before the next start, which then loads the
		// male channels.
		TutusoConfig.setGender(TutusoConfig.Male);
		MainTabActivity men = startTabs(false);
		((TabHost) men.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
		Activity rec = current(men);
		// Waits for both the four titles and at least one topic in the first page's list.
		Host.waitFor(() -> titles(rec).size() == 4 && ((ListView) page(rec, 0).findViewById(R.id.fragment_subject)).getCount() > 0, 5000);
		assertEquals(asList("专题", "为你推荐", "看了又看", "猜你喜欢"), titles(rec));
		assertTrue(fragment(rec, 0) instanceof FeaturesFragment);
		ListView topics = (ListView) page(rec, 0).findViewById(R.id.fragment_subject);
		topics.performItemClick(topics.getChildAt(0), 0, 0);
		Intent topic = Host.nextStarted();
		assertEquals("com.melletec.activity.PushActivity", topic.getComponent().getClassName());
		assertTrue(topic.getStringExtra("url").startsWith("http://men.shop.example/topic/1?"));
		// "看了又看" (simRec): its empty-state view shows exactly when the server has nothing for this phone
		Host.waitFor(() -> !requests("/rec/list/sim").isEmpty(), 3000);
		// Gives the simRec response time to fill the channel before its empty-state view is
		// compared.
		Host.waitFor(() -> false, 500);
		assertEquals(channel(rec, 2).products.isEmpty(), page(rec, 2).findViewById(R.id.Content).getVisibility() == View.VISIBLE);
		strip(rec).getTabView(2).performClick();
		Host.idleFor(1000);
		Host.screenshot(men, "like-male-simrec");
	}

	@Test
	public void actionBarOpensTheSearchAndTheAvatarSwitchesTheGender() {
		// Set explicitly so the avatar click below switches from female to male.
		TutusoConfig.setGender(TutusoConfig.Female);
		MainTabActivity tabs = startTabs(false);
		Activity home = current(tabs);
		View bar = tabs.getWindow().getDecorView();
		bar.findViewById(R.id.search_rl).performClick();
		assertEquals("com.melletec.activity.SearchTextInputActivity", Host.nextStarted().getComponent().getClassName());

		bar.findViewById(R.id.avatar_alter).performClick();
		// The avatar click asks for a new MainTabActivity and finishes this one. It also flips the
		// gender and swaps the MiPush topics from the female pair to the male pair.
		Intent restart = Host.nextStarted();
		assertEquals(MainTabActivity.class.getName(), restart.getComponent().getClassName());
		assertTrue(tabs.isFinishing());
		assertEquals(TutusoConfig.Male, TutusoConfig.getGender());
		List<String> topics = MiPushClient.getAllTopic(mApp);
		assertTrue(topics.containsAll(asList("males", "malesthreezerozero")));
		assertFalse(topics.contains("females") || topics.contains("femalesthreezerozero"));

		// Because tabs is finishing, Host.start builds a new instance instead of bringing it
		// forward.
		MainTabActivity men = Host.start(restart);
		assertNotSame(tabs, men);
		Host.waitFor(() -> current(men) != null && titles(current(men)).size() == 7, 8000);
		assertEquals(asList("新品", "热卖", "精选", "品牌", "上装", "下装", "其他"), titles(current(men)));
		// The male start asks the men.shop.example host for /best/main exactly once.
		assertEquals(1, requests("GET men.shop.example /best/main").size());
		TextView selected = (TextView) strip(current(men)).getTabView(0).findViewById(R.id.tab_title);
		assertEquals(men.getResources().getColor(R.color.male_color), selected.getCurrentTextColor());
		// The sales row is hidden for male.
		assertEquals(View.GONE, grid(current(men), 0).findViewById(R.id.head_ll).getVisibility());
		Host.screenshot(men, "gender-male");
	}

	@Test
	public void tabHostRecordsTabsLeavesOnASecondBackAndFollowsTheNetwork() {
		MainTabActivity tabs = startTabs(false);
		TabHost host = (TabHost) tabs.findViewById(android.R.id.tabhost);
		host.getTabWidget().getChildTabViewAt(2).performClick();
		assertEquals(2, host.getCurrentTab());
		// The tab click logs a MobclickAgent event whose message names the gender and the tab's
		// title.
		assertTrue(ShadowLog.getLogsForTag("MobclickAgent").stream().anyMatch(l -> l.msg.equals("event female_click_tab: 分类")));

		ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		// The shadowed connectivity now reports a mobile network, and the broadcast lets the app
		// see it. The app sets isWifi to false, and later page requests carry nt=1.
		mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.idleFor(100);
		assertFalse(TutusoConfig.isWifi);
		host.getTabWidget().getChildTabViewAt(0).performClick();
		assertTrue(Host.waitFor(() -> !requests("count=30&p=1&nt=1").isEmpty(), 5000));

		tabs.onBackPressed();
		// The first back only shows the exit toast; the second finishes and kills the process,
		// which ShadowProcess records.
		assertFalse(tabs.isFinishing());
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		tabs.onBackPressed();
		assertTrue(tabs.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

		MainTabActivityForMeiZu meizu = Host.start(new Intent(mApp, MainTabActivityForMeiZu.class));
		MenuBuilder menu = new MenuBuilder(meizu);
		meizu.onCreateOptionsMenu(menu);
		// The MeiZu variant builds a five-item options menu. The guess item selects tab 1, whose
		// activity intent has isMain false.
		assertEquals(5, menu.size());
		meizu.onOptionsItemSelected(menu.findItem(R.id.tab_menu_guess));
		assertEquals(1, ((TabHost) meizu.findViewById(android.R.id.tabhost)).getCurrentTab());
		assertFalse(current(meizu).getIntent().getBooleanExtra("isMain", true));
	}

	@Test
	public void homeTabRefreshesItsChannelsWhenShownAgainAfter305Seconds() throws Exception {
		TutusoConfig.setGender(TutusoConfig.Male);
		// Built with a controller rather than Host.start so the test can drive pause, stop,
		// restart and resume itself.
		ActivityController<MainTabActivity> controller = Robolectric.buildActivity(MainTabActivity.class,
				new Intent(mApp, MainTabActivity.class)).setup();
		MainTabActivity tabs = controller.get();
		Host.waitFor(() -> current(tabs) != null && titles(current(tabs)).size() == 7, 8000);
		Activity home = current(tabs);
		// back from another screen at once: no refresh
		controller.pause().stop();
		controller.restart().resume();
		Host.waitFor(() -> false, 1000);
		// A quick return does not trigger a refresh: still the single first /best/main.
		assertEquals(1, requests("/best/main").size());
		// the shop drops the men's 下装 channel; back 306 s after the channels were last set
		File catalog = File.createTempFile("catalog", ".txt");
		// Copies the server catalog without the lines containing "|m|bottoms|".
		Files.write(catalog.toPath(), Files.readAllLines(Paths.get("stubs/server/catalog.txt")).stream()
				.filter(l -> !l.contains("|m|bottoms|")).collect(Collectors.toList()));
		StandInServer.stop();
		System.setProperty("standin.catalog", catalog.getPath());
		try {
			// The server is restarted after the property is set, so the new instance serves the
			// filtered catalog.
			Host.startServer();
			// The stored MAINREFRESH time is moved 306000 ms into the past, past 305 s, so the
			// next resume refreshes the channels.
			SharePreferenceUtil.keepLong(home, System.currentTimeMillis() - 306000, "MAINREFRESH");
			controller.pause().stop();
			controller.restart().resume();
			List<String> men = asList("新品", "热卖", "精选", "品牌", "上装", "其他");
			assertTrue(Host.waitFor(() -> titles(home).equals(men), 5000));
			// The same inner activity is updated in place; no new one is created.
			assertEquals(home, current(tabs));
			for (int i = 0; i < men.size(); i++) {
				assertEquals(men.get(i), channel(home, i).title);
			}
			strip(home).getTabView(5).performClick();
			assertTrue(Host.waitFor(() -> channel(home, 5).products.size() > 0, 5000));
			// The last channel's products, listed by id.
			assertEquals(asList(232), channel(home, 5).products.stream().map(Product::getId).collect(Collectors.toList()));
			Host.idleFor(1000);
			Host.screenshot(tabs, "refreshed-channels");
		} finally {
			StandInServer.stop();
			System.clearProperty("standin.catalog");
			// Stop, clear the property, then start, so later tests get the full catalog.
			Host.startServer();
		}
	}
}
