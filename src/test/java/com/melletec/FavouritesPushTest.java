/*
 * Robolectric tests of signing in through a social platform on the collect tab (tab index 3),
 * favourites kept in step between the detail screen and that tab's grid, signing out, and push
 * messages opening their screens. Accounts are set up straight over HTTP by post and account, with
 * the password the app itself derives, an HMAC-SHA1 of platform plus uid under the app's secret
 * key, so the app's own sign-in then matches them. The system property umeng.social.uid names the
 * platform user for each test and is cleared afterwards. The static session in UserService and
 * TutusoConfig.CollectionMap are cleared before each test, and since reads the server's log from a
 * saved position with picture requests left out.
 */
package com.melletec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.melletec.activity.MainTabActivity;
import com.melletec.activity.ProductDetailActivity;
import com.melletec.activity.PushActivity;
import com.melletec.activity.SearchTextActivity;
import com.melletec.lib.XiaoMiPushMessageReceiver;
import com.melletec.object.Product;
import com.melletec.service.ICallback;
import com.melletec.service.UserService;
import com.melletec.util.MD5;
import com.melletec.util.MiscUtil;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushMessage;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.StandInServer;

/** Sign-in and favourites on the collect tab, push messages. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesPushTest {

	/**
	 * Base of the shop server the requests go to; log lines name its host as "shop.example".
	 */
	static final String SHOP = "http://shop.example";
	/**
	 * The device id the phone reports; the push test expects the page URL to carry its MD5.
	 */
	static final String IMEI = "860000000000007";

	private final Application mApp = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Host.startServer();
		Host.bindSpiceService();
		// The app reads the device id from the telephony service, so it is set before any screen
		// starts.
		shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
		// The session and favourites are static, so they are reset or they would carry over from
		// the previous test.
		UserService.sidCookie = null;
		UserService.user = null;
		TutusoConfig.CollectionMap.clear();
	}

	@After
	public void tearDown() {
		System.clearProperty("umeng.social.uid");
	}

	/** Shows tab index of the tab host and returns that tab's activity. */
	static Activity tab(MainTabActivity main, int index) {
		TabHost host = (TabHost) main.findViewById(android.R.id.tabhost);
		// The idle lets the chosen tab's activity be created; it is then read from TabHost's
		// private mLocalActivityManager under the current tab tag.
		main.setCurrentTab(index);
		Host.idleFor(100);
		return ((LocalActivityManager) ReflectionHelpers.getField(host, "mLocalActivityManager"))
				.getActivity(host.getCurrentTabTag());
	}

	/** The server's log lines from index from on, pictures left out. */
	static List<String> since(int from) {
		List<String> all = StandInServer.requests();
		// A log line reads like "GET shop.example /fav/list ...", so field 2 is the path; lines
		// whose path contains ".png" are dropped.
		return all.subList(from, all.size()).stream().filter(r -> !r.split(" ")[2].contains(".png")).collect(Collectors.toList());
	}

	private static String post(String path, String cookie, String... kv) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(SHOP + path).openConnection();
		// Redirects are not followed, so login's 303 and the Set-Cookie it carries are seen
		// directly.
		c.setInstanceFollowRedirects(false);
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		if (kv.length > 0) {
			StringBuilder body = new StringBuilder();
			// kv holds name and value pairs; only values are URL-encoded, and an odd count fails
			// at kv[i + 1].
			for (int i = 0; i < kv.length; i += 2) {
				body.append(i > 0 ? "&" : "").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
			}
			c.setDoOutput(true);
			c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		// Reading the response code sends the request and waits for the answer before the headers
		// are read.
		c.getResponseCode();
		String set = c.getHeaderField("Set-Cookie");
		// Only the cookie's name=value before the first ';' is kept; with no new cookie the given
		// one is returned, so calls can be chained.
		return set != null ? set.split(";")[0] : cookie;
	}

	/** An account made earlier (on another phone): registered with that password, with these favourites. */
	private static void account(String name, String password, int... favs) throws Exception {
		// Registers, takes a session cookie from GET /login, signs in with it, then adds each
		// favourite under that session.
		post("/reg", null, "name", name, "password", password, "repassword", password);
		String cookie = post("/login", null);
		post("/login", cookie, "name", name, "password", password);
		for (int id : favs) {
			post("/fav/add", cookie, "itemId", String.valueOf(id));
		}
	}

	/** The password the app derives for a platform account. */
	private static String password(String platform, String uid) throws Exception {
		return MiscUtil.HmacSHA1Encrypt(platform + uid, TutusoConfig.getSecretKey());
	}

	private static String barText(MainTabActivity main) {
		return ((TextView) main.getSupportActionBar().getCustomView().findViewById(R.id.collect_title)).getText().toString();
	}

	@Test
	public void signInFromTheFavouritesTab() throws Exception {
		// The app names a platform account platform plus '_' plus uid, as the log's
		// sharedStatus?name=qq_h7a shows.
		System.setProperty("umeng.social.uid", "h7a");
		account("qq_h7a", password("qq", "h7a"), 106, 107);
		MainTabActivity main = Host.start(new Intent(mApp, MainTabActivity.class));
		Activity collect = tab(main, 3);
		int from = StandInServer.requests().size();
		collect.findViewById(R.id.qq).performClick();

		GridView grid = (GridView) collect.findViewById(R.id.collect_grid_view);
		ImageView avatar = (ImageView) collect.findViewById(R.id.avatar);
		// Both the two favourites and the avatar picture must have arrived.
		assertTrue(Host.waitFor(() -> grid.getCount() == 2 && avatar.getDrawable() != null, 8000));
		Host.screenshot(main, "signed-in");
		assertEquals("qq", TutusoConfig.getPreference("platform"));
		assertEquals("本地用户", barText(main));
		assertEquals("喜欢的衣服 2", ((TextView) collect.findViewById(R.id.collectnumber)).getText().toString());
		// Compared as sets, since the grid's order is not fixed.
		assertEquals(new HashSet<Integer>(java.util.Arrays.asList(106, 107)), new HashSet<Integer>(java.util.Arrays.asList(
				((Product) grid.getItemAtPosition(0)).getId(), ((Product) grid.getItemAtPosition(1)).getId())));
		List<String> log = since(from);
		// Sign-in sends /reg first even though the account exists, then a GET and a POST to
		// /login; a 303 answer marks a good login.
		assertTrue(log.get(0), log.get(0).startsWith("POST shop.example /reg") && log.get(0).contains("nick=本地用户, platformId=h7a, platformName=qq"));
		assertTrue(log.get(1).startsWith("GET shop.example /login"));
		assertTrue(log.get(2).startsWith("POST shop.example /login") && log.get(2).endsWith("-> 303"));
		assertTrue(log.stream().anyMatch(r -> r.startsWith("GET shop.example /face/sharedStatus?name=qq_h7a")));
		assertTrue(log.stream().anyMatch(r -> r.startsWith("GET shop.example /fav/list")));
	}

	@Test
	public void theTabsSignInByThemselvesAtStart() throws Exception {
		System.setProperty("umeng.social.uid", "h7b");
		account("sina_h7b", password("sina", "h7b"), 110);
		MainTabActivity main = Host.start(new Intent(mApp, MainTabActivity.class));
		// The weibo button signs in with the sina account.
		tab(main, 3).findViewById(R.id.weibo).performClick();
		assertTrue(Host.waitFor(() -> TutusoConfig.CollectionMap.containsKey(110), 8000));

		// Back twice leaves the app; its next start: no session in memory, the platform stored
		main.onBackPressed();
		main.onBackPressed();
		// Clearing the in-memory session imitates a fresh start; the stored platform preference
		// stays.
		UserService.sidCookie = null;
		UserService.user = null;
		TutusoConfig.CollectionMap.clear();
		int from = StandInServer.requests().size();
		Host.start(new Intent(mApp, MainTabActivity.class));
		// With no click, the new start signs in with the stored platform and loads the favourites
		// again.
		assertTrue(Host.waitFor(() -> TutusoConfig.CollectionMap.containsKey(110), 8000));
		assertNotNull(UserService.sidCookie);
		assertTrue(since(from).stream().anyMatch(r -> r.startsWith("GET shop.example /fav/list")));
	}

	@Test
	public void favouritesFollowTheDetailScreenAndSignOut() throws Exception {
		System.setProperty("umeng.social.uid", "h7c");
		account("qq_h7c", password("qq", "h7c"), 106, 107);
		MainTabActivity main = Host.start(new Intent(mApp, MainTabActivity.class));
		Activity collect = tab(main, 3);
		collect.findViewById(R.id.qq).performClick();
		GridView grid = (GridView) collect.findViewById(R.id.collect_grid_view);
		TextView count = (TextView) collect.findViewById(R.id.collectnumber);
		assertTrue(Host.waitFor(() -> grid.getCount() == 2, 8000));

		Product first = (Product) grid.getItemAtPosition(0);
		// Clicking a row opens the detail screen for that row's product.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent open = Host.nextStarted();
		assertEquals(ProductDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(first.getId(), ((Product) open.getParcelableExtra("product")).getId());
		Activity detail = Host.start(open);
		// The product is already a favourite, so the first click removes it and the second adds it
		// back, with the grid and count following each time.
		detail.findViewById(R.id.bt_likes).performClick();
		assertTrue(Host.waitFor(() -> grid.getCount() == 1, 5000));
		assertEquals("喜欢的衣服 1", count.getText().toString());
		detail.findViewById(R.id.bt_likes).performClick();
		assertTrue(Host.waitFor(() -> grid.getCount() == 2, 5000));
		assertEquals("喜欢的衣服 2", count.getText().toString());
		// the shop out of reach: the like fails and says so
		StandInServer.stop();
		detail.findViewById(R.id.bt_likes).performClick();
		assertTrue(Host.waitFor(() -> "服务器开小差了，请稍后再试".equals(ShadowToast.getTextOfLatestToast()), 5000));
		Host.startServer();

		// Signing out empties the grid, restores the bar text, clears the stored platform to ""
		// and drops the session cookie.
		main.getSupportActionBar().getCustomView().findViewById(R.id.collect_logout).performClick();
		Host.idleFor(100);
		Host.screenshot(main, "signed-out");
		assertEquals(0, grid.getCount());
		assertEquals("一键登录", barText(main));
		assertEquals(View.VISIBLE, collect.findViewById(R.id.noCollectTop).getVisibility());
		assertEquals("", TutusoConfig.getPreference("platform"));
		assertNull(UserService.sidCookie);

		collect.findViewById(R.id.backHome).performClick();
		// backHome restarts the same tab activity, which shows tab 0 again.
		assertSame(main, Host.start(Host.nextStarted()));
		assertEquals(0, ((TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTab());
	}

	/** No session yet in this start of the app: the favourite is changed, and listed, after signing in. */
	@Test
	public void favouritesBeforeAnySessionSignInFirst() throws Exception {
		System.setProperty("umeng.social.uid", "h7f");
		account("qq_h7f", password("qq", "h7f"), 107);
		MainTabActivity main = Host.start(new Intent(mApp, MainTabActivity.class));
		tab(main, 3).findViewById(R.id.qq).performClick();
		assertTrue(Host.waitFor(() -> UserService.sidCookie != null, 8000));
		// Dropping the cookie leaves the platform stored but no session, so the calls below must
		// sign in before they act.
		UserService.sidCookie = null;
		int from = StandInServer.requests().size();
		Object[] got = new Object[2];
		new UserService(main).addFav(ProductDetailTest.product(106), callback(got, 0));
		assertTrue(Host.waitFor(() -> got[0] != null, 8000));
		// Success delivers true; an error stores the code instead and this check fails.
		assertEquals(true, got[0]);
		assertTrue(since(from).stream().anyMatch(r -> r.startsWith("POST shop.example /fav/add") && r.contains("itemId=106")));
		// The list after a second sign-in holds product 107 from the account and 106 just added.
		UserService.sidCookie = null;
		new UserService(main).listFav(callback(got, 1));
		assertTrue(Host.waitFor(() -> got[1] != null, 8000));
		assertEquals(2, ((List<?>) got[1]).size());
	}

	private static <T> ICallback<T> callback(Object[] got, int i) {
		// Stores the data on success or the error code on failure in slot i, so waitFor can poll
		// for a non-null value.
		return new ICallback<T>() {
			@Override
			public void onSuccess(T data) {
				got[i] = data;
			}

			@Override
			public void onError(int code, Exception ex) {
				got[i] = code;
			}
		};
	}

	@Test
	public void aRecycledFavouriteRowShowsNoPriceOrSalesOfTheProductBefore() throws Exception {
		System.setProperty("umeng.social.uid", "h18");
		account("qq_h18", password("qq", "h18"), 106);
		MainTabActivity main = Host.start(new Intent(mApp, MainTabActivity.class));
		Activity collect = tab(main, 3);
		collect.findViewById(R.id.qq).performClick();
		GridView grid = (GridView) collect.findViewById(R.id.collect_grid_view);
		assertTrue(Host.waitFor(() -> grid.getCount() == 1, 8000));
		// a new product, with no price yet and nothing sold, liked on its detail screen
		Product fresh = ProductDetailTest.product(120);
		// Empty price and special price and zero sales are the values the row must show as empty.
		fresh.setPrice("");
		fresh.setSpecialPrice("");
		fresh.setSalesData(0);
		Host.start(new Intent(mApp, ProductDetailActivity.class).putExtra("product", fresh)).findViewById(R.id.bt_likes).performClick();
		assertTrue(Host.waitFor(() -> grid.getCount() == 2, 5000));
		// Passing the first row as convertView makes the adapter reuse a row that showed product
		// 106's price and sales.
		View row = grid.getAdapter().getView(1, grid.getChildAt(0), grid);
		assertEquals("", ((TextView) row.findViewById(R.id.price)).getText().toString());
		assertEquals("", ((TextView) row.findViewById(R.id.sales_data)).getText().toString());
	}

	@Test
	public void signInFailsForAnUnknownPlatform() {
		// Opening the tab signs in by the stored platform; an unknown one fails with -2 before any
		// /reg or /login is sent.
		TutusoConfig.savePreference("platform", "douban");
		int from = StandInServer.requests().size();
		Activity collect = tab(Host.start(new Intent(mApp, MainTabActivity.class)), 3);
		Host.idleFor(100);
		assertEquals("login on error: -2", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, collect.findViewById(R.id.noCollectTop).getVisibility());
		assertFalse(since(from).stream().anyMatch(r -> r.contains(" /reg") || r.contains(" /login")));
	}

	@Test
	public void signInFailsWhenTheServerRefusesTheLogin() throws Exception {
		System.setProperty("umeng.social.uid", "h7e");
		// The account's password differs from the derived one, so the app's login is refused.
		account("qq_h7e", "someone-else", 106);
		MainTabActivity main = Host.start(new Intent(mApp, MainTabActivity.class));
		Activity collect = tab(main, 3);
		int from = StandInServer.requests().size();
		collect.findViewById(R.id.qq).performClick();
		assertTrue(Host.waitFor(() -> "login on error: -1".equals(ShadowToast.getTextOfLatestToast()), 8000));
		// A refused login answers 200, not the 303 of a good one.
		assertTrue(since(from).stream().anyMatch(r -> r.startsWith("POST shop.example /login") && r.endsWith("-> 200")));
		assertNull(UserService.sidCookie);
		assertEquals(View.VISIBLE, collect.findViewById(R.id.noCollectTop).getVisibility());
		assertEquals("一键登录", barText(main));
	}

	@Test
	public void pushMessagesOpenTheirScreens() {
		MiPushMessage message = new MiPushMessage();
		// {{imei}} in the URL is replaced by the MD5 of the device id before the page is loaded.
		message.setContent("{\"targetActivity\":\"PushActivity\",\"url\":\"" + SHOP + "/topic/2?uid={{imei}}\"}");
		MiPushClient.deliver(mApp, message);
		Host.idleFor(100);
		Intent page = Host.nextStarted();
		assertEquals(PushActivity.class.getName(), page.getComponent().getClassName());
		// The delivered message must start PushActivity with FLAG_ACTIVITY_NEW_TASK set.
		assertTrue((page.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		PushActivity push = Host.start(page);
		WebView web = (WebView) push.findViewById(R.id.pullWebview);
		assertEquals(SHOP + "/topic/2?uid=" + MD5.GetMD5Code(IMEI), shadowOf(web).getLastLoadedUrl());
		// Back from the pushed page starts MainTabActivity.
		push.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(MainTabActivity.class.getName(), Host.nextStarted().getComponent().getClassName());

		// a notification whose message names no page opens an empty screen, back goes to the tabs
		message.setContent("{\"targetActivity\":\"PushActivity\"}");
		// Started directly with the message as the key_message extra; with no url in it, nothing
		// is loaded.
		push = Host.start(new Intent(mApp, PushActivity.class).putExtra("key_message", message));
		assertNull(shadowOf((WebView) push.findViewById(R.id.pullWebview)).getLastLoadedUrl());
		push.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(MainTabActivity.class.getName(), Host.nextStarted().getComponent().getClassName());

		// A SearchTextActivity message hands its url and title over as extras.
		message.setContent("{\"targetActivity\":\"SearchTextActivity\",\"url\":\"" + SHOP + "/sale/2\",\"title\":\"九块九\"}");
		MiPushClient.deliver(mApp, message);
		Host.idleFor(100);
		Intent search = Host.nextStarted();
		assertEquals(SearchTextActivity.class.getName(), search.getComponent().getClassName());
		assertEquals(SHOP + "/sale/2", search.getStringExtra("url"));
		assertEquals("九块九", search.getStringExtra("title"));

		// the commands the app sent at its start came back to the receiver
		XiaoMiPushMessageReceiver receiver = null;
		// If several XiaoMiPushMessageReceiver instances are registered, the last one found is
		// checked.
		for (ShadowApplication.Wrapper w : shadowOf(mApp).getRegisteredReceivers()) {
			if (w.broadcastReceiver instanceof XiaoMiPushMessageReceiver) {
				receiver = (XiaoMiPushMessageReceiver) w.broadcastReceiver;
			}
		}
		// The receiver must have kept the client's registration id and the topic the app
		// subscribed to at start.
		assertEquals(MiPushClient.getRegId(mApp), ReflectionHelpers.getField(receiver, "mRegId"));
		assertEquals("onefourzero", ReflectionHelpers.getField(receiver, "mTopic"));
	}
}
