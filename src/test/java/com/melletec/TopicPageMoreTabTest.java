/*
 * Drives the shop pages served by Host's server, with SHOP and IMEI shared from
 * FavouritesPushTest. PushActivity's web view is checked for its {{imei}} substitution, title
 * trimming, share dialog and the jumps a page asks for through its "melletec" bridge. The "more"
 * tab is checked for its app list built from the online params file and for downloads through
 * DownloadManager. The error screen is checked for emptying the robospice cache and going back to
 * the tabs. The helpers tap, waitForStart and find do the page clicks, the waits and the page
 * scraping.
 */
package com.melletec;

import static com.melletec.FavouritesPushTest.IMEI;
import static com.melletec.FavouritesPushTest.SHOP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.melletec.activity.MainTabActivity;
import com.melletec.activity.ProductDetailActivity;
import com.melletec.activity.PushActivity;
import com.melletec.activity.ReportErrorActivity;
import com.melletec.changeface.activity.CameraActivity;
import com.melletec.lib.PendingRequestListener;
import com.melletec.lib.ShareDialog;
import com.melletec.object.Product;
import com.melletec.util.MD5;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The topic page, the "more" tab, the error screen. */
@RunWith(RobolectricTestRunner.class)
public class TopicPageMoreTabTest {

	/**
	 * One Robolectric application for this test instance, used to build intents and reach system
	 * services.
	 */
	private final Application mApp = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Host.startServer();
		Host.bindSpiceService();
		// The uid and sid values checked below are MD5 of this device id, so it must match IMEI.
		shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
	}

	/**
	 * Returns group 1 of the first match and fails the test, with the regex as message, when
	 * nothing matches.
	 */
	private static String find(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(regex, m.find());
		return m.group(1);
	}

	/**
	 * The page's part: melletec.passByValOnApp(jump) in its link's onclick (from Android 4.2 on a page
	 * reaches only a method marked @JavascriptInterface), then the tap on the link.
	 */
	private static void tap(WebView web, String jump, String href) throws Exception {
		// A null jump stands for a plain link with no onclick, so only the URL override runs.
		if (jump != null) {
			Object bridge = shadowOf(web).getJavascriptInterface("melletec");
			// getMethod sees only public methods, and the annotation check makes sure a page on
			// Android 4.2 or later could call it.
			Method m = bridge.getClass().getMethod("passByValOnApp", String.class);
			assertTrue(m.isAnnotationPresent(JavascriptInterface.class));
			// Lets invoke reach the method even when the bridge's own class is not public.
			m.setAccessible(true);
			m.invoke(bridge, jump);
		}
		// Hands href to the WebViewClient as a link tap would; the returned boolean is ignored.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, href);
	}

	private Intent waitForStart() {
		// A one-element array lets the lambda hand out the intent it finds, since a lambda cannot
		// assign a local.
		Intent[] next = new Intent[1];
		// Polls up to 8000 ms for a started intent and fails the test if none arrives.
		assertTrue(Host.waitFor(() -> (next[0] = Host.nextStarted()) != null, 8000));
		return next[0];
	}

	@Test
	public void topicPageJumps() throws Exception {
		String page;
		// Fetches the page itself, with the uid the app would use, to scrape the title, a product
		// link whose onclick is go('detailPage'), and the alert text.
		try (InputStream in = new URL(SHOP + "/topic/5?uid=" + MD5.GetMD5Code(IMEI)).openStream()) {
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		String title = find("<title>([^<]*)</title>", page);
		String item = find("href=\"([^\"]*/s\\?item=\\d+)\" onclick=\"go\\('detailPage'\\)", page);
		// The alert argument comes out HTML-escaped, so quotes and ampersands are restored before
		// its JSON is searched.
		String alert = find("alert\\('([^']*)'\\)", page).replace("&quot;", "\"").replace("&amp;", "&");
		// The tabs start first so the jumps back to them below can be checked against this same
		// instance.
		MainTabActivity main = Host.start(new Intent(mApp, MainTabActivity.class));
		PushActivity push = Host.start(new Intent(mApp, PushActivity.class).putExtra("url", SHOP + "/topic/5?uid={{imei}}")
				.putExtra("imgUrl", SHOP + "/static/topic_f5.png"));
		WebView web = (WebView) push.findViewById(R.id.pullWebview);
		View bar = push.getSupportActionBar().getCustomView();
		assertEquals(SHOP + "/topic/5?uid=" + MD5.GetMD5Code(IMEI), shadowOf(web).getLastLoadedUrl());
		// At progress 50 the page is given the uid and ",1" through setPara.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 50);
		assertEquals("javascript:setPara('" + MD5.GetMD5Code(IMEI) + ",1')", shadowOf(web).getLastLoadedUrl());

		shadowOf(web).getWebChromeClient().onReceivedTitle(web, title);
		assertEquals(title, ((TextView) bar.findViewById(R.id.push_title)).getText().toString());
		// A 14-character title shows as its first 11 characters plus "...".
		shadowOf(web).getWebChromeClient().onReceivedTitle(web, "春夏新款连衣裙专题第一期上新");
		assertEquals("春夏新款连衣裙专题第一...", ((TextView) bar.findViewById(R.id.push_title)).getText().toString());
		// Lets layout run before the screenshot.
		Host.idleFor(100);
		Host.screenshot(push, "topic");
		bar.findViewById(R.id.push_share).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog && ShadowDialog.getLatestDialog().isShowing());
		// Dismissed so the dialog doesn't stay over the later steps.
		ShadowDialog.getLatestDialog().dismiss();

		tap(web, "detailPage", item);
		Intent detail = waitForStart();
		assertEquals(ProductDetailActivity.class.getName(), detail.getComponent().getClassName());
		// Strips everything through the last '=': ".../s?item=109" gives "109", the product id.
		assertEquals(item.replaceAll(".*=", ""), String.valueOf(((Product) detail.getParcelableExtra("product")).getId()));

		// The alert's JSON carries the face position, which must arrive as the camera's maskLoc.
		String pos = find("\"Pos\":\"([^\"]*)\"", alert);
		// The JsResult's listener does nothing; only the alert text matters here.
		shadowOf(web).getWebChromeClient().onJsAlert(web, item, alert, new JsResult(r -> { }));
		tap(web, "changefacePage", item);
		Intent camera = waitForStart();
		assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
		assertEquals(pos, camera.getStringExtra("maskLoc"));
		assertTrue(new File(camera.getStringExtra("maskFilePath")).length() > 0);
		// no face found on a product looked up by its link: its detail opens instead
		tap(web, "changefacePage", SHOP + "/s?item=109");
		assertEquals(109, ((Product) waitForStart().getParcelableExtra("product")).getId());

		tap(web, "urlWithInfo", SHOP + "/app");
		assertEquals(SHOP + "/app?sid=" + MD5.GetMD5Code(IMEI), shadowOf(web).getLastLoadedUrl());
		assertEquals(View.GONE, push.findViewById(R.id.whiteLayout).getVisibility());
		// another site's page gets no device id, by its link or by the page's script
		tap(web, "urlWithInfo", "http://other.example/app");
		// A progress change on another site's page must not swap in the setPara call, so the last
		// URL stays as loaded.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 50);
		assertEquals("http://other.example/app", shadowOf(web).getLastLoadedUrl());
		tap(web, null, SHOP + "/topic/1");
		assertEquals(SHOP + "/topic/1", shadowOf(web).getLastLoadedUrl());

		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		// The changefaceFeature jump closes the topic page and brings the existing tabs to tab 1.
		tap(web, "changefaceFeature", SHOP + "/topic/list?type=json&face=1");
		assertTrue(push.isFinishing());
		assertSame(main, Host.start(Host.nextStarted()));
		assertEquals(1, tabs.getCurrentTab());
		// A condition that is never true makes this only let 1500 ms pass before the screenshot.
		Host.waitFor(() -> false, 1500);
		Host.screenshot(main, "topic-to-like-tab");
		push = Host.start(new Intent(mApp, PushActivity.class).putExtra("url", SHOP + "/topic/5?uid={{imei}}"));
		// The mainPage jump goes back to the same tabs, on tab 0.
		tap((WebView) push.findViewById(R.id.pullWebview), "mainPage", SHOP + "/");
		assertSame(main, Host.start(Host.nextStarted()));
		assertEquals(0, tabs.getCurrentTab());
	}

	@Test
	public void moreTabListsAppsAndDownloads() {
		MainTabActivity main = Host.start(new Intent(mApp, MainTabActivity.class));
		// Tab 4 is the "more" tab.
		Activity more = FavouritesPushTest.tab(main, 4);
		ListView list = (ListView) more.findViewById(R.id.setting_list);
		assertEquals(4, list.getCount());
		// Row 1, the second row on screen, is the photo-album app.
		View row = list.getChildAt(1);
		assertEquals("晒单相册", ((TextView) row.findViewById(R.id.app_name)).getText().toString());
		assertEquals("整理你的买家秀", ((TextView) row.findViewById(R.id.app_desc)).getText().toString());
		assertEquals("5600人下载", ((TextView) row.findViewById(R.id.app_count)).getText().toString());
		// The icon loads asynchronously, so the check waits up to 5000 ms.
		assertTrue(Host.waitFor(() -> ((ImageView) row.findViewById(R.id.app_icon)).getDrawable() != null, 5000));

		View button = row.findViewById(R.id.btn_down);
		button.performClick();
		Host.screenshot(main, "more");
		assertEquals("开始下载：晒单相册.apk", ShadowToast.getTextOfLatestToast());
		assertFalse(button.isEnabled());
		ShadowDownloadManager downloads = shadowOf((DownloadManager) more.getSystemService(Context.DOWNLOAD_SERVICE));
		assertEquals(1, downloads.getRequestCount());
		// The shadow gives out download ids itself, so ids are scanned up from 0; with exactly one
		// request queued the loop stops at it.
		long id = 0;
		while (downloads.getRequest(id) == null) {
			id++;
		}
		DownloadManager.Request request = downloads.getRequest(id);
		assertEquals(SHOP + "/static/photo_album.apk", shadowOf(request).getUri().toString());
		assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/TutusoDownload/晒单相册.apk"));

		// the download service finishes: the apk is offered for installing, a second tap tells where it is
		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		// The completion broadcast carries the id found above, so the tab can match it to its row.
		more.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		Host.idleFor(100);
		Intent install = Host.nextStarted();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// Once the download is done the button is enabled again, and a tap now reports where the
		// file was saved.
		assertTrue(button.isEnabled());
		button.performClick();
		assertEquals("已保存到：晒单相册.apk", ShadowToast.getTextOfLatestToast());

		// a row recycled for another app downloads that app
		View recycled = list.getAdapter().getView(3, list.getChildAt(0), list);
		recycled.findViewById(R.id.btn_down).performClick();
		assertEquals("开始下载：天气穿衣.apk", ShadowToast.getTextOfLatestToast());
		assertEquals(2, downloads.getRequestCount());
	}

	@Test
	public void moreTabSkipsAppListsThatAreNoObjectOrHoldNoArray() throws Exception {
		String params = System.getProperty("umeng.online.params");
		File file = File.createTempFile("params", ".properties");
		// Copies the params file, keeping every line but two: ad_apps_json1 becomes a bare array
		// and ad_apps_json2 an object whose apps are null.
		Files.write(file.toPath(), Files.readAllLines(Paths.get(params)).stream().map(l -> l.startsWith("ad_apps_json1=") ? "ad_apps_json1=[]"
				: l.startsWith("ad_apps_json2=") ? "ad_apps_json2={\"apps\":null}" : l).collect(Collectors.toList()));
		// Points the app at the copy; the finally block restores the original path for later
		// tests.
		System.setProperty("umeng.online.params", file.getPath());
		try {
			Activity more = FavouritesPushTest.tab(Host.start(new Intent(mApp, MainTabActivity.class)), 4);
			ListView list = (ListView) more.findViewById(R.id.setting_list);
			// With those two lists dropped the tab shows 2 rows instead of the 4 seen with the
			// unchanged file.
			assertEquals(2, list.getCount());
			// the icons finish loading here, so no later test waits on a load begun in this one
			assertTrue(Host.waitFor(() -> ((ImageView) list.getChildAt(0).findViewById(R.id.app_icon)).getDrawable() != null
					&& ((ImageView) list.getChildAt(1).findViewById(R.id.app_icon)).getDrawable() != null, 5000));
		} finally {
			System.setProperty("umeng.online.params", params);
		}
	}

	@Test
	public void errorScreenClearsTheCacheAndGoesHome() throws Exception {
		MainTabActivity main = Host.start(new Intent(mApp, MainTabActivity.class));
		File cache = new File(mApp.getCacheDir(), "robospice-cache");
		// Waits for the tabs' first requests to leave entries in the cache, so clearing it later
		// can be observed.
		assertTrue(Host.waitFor(() -> cache.list() != null && cache.list().length > 0, 8000));
		// a topic page's product link: the product is looked up (url?type=json) and kept in the cache
		PushActivity push = Host.start(new Intent(mApp, PushActivity.class).putExtra("url", SHOP + "/topic/5?uid={{imei}}"));
		tap((WebView) push.findViewById(R.id.pullWebview), "detailPage", SHOP + "/s?item=106");
		assertEquals(ProductDetailActivity.class.getName(), waitForStart().getComponent().getClassName());

		// reportError is not public, so reflection calls it with an exception and a message; this
		// is expected to open the error screen.
		ReflectionHelpers.callInstanceMethod(new PendingRequestListener(main), "reportError",
				ClassParameter.from(Exception.class, new Exception("timeout")), ClassParameter.from(String.class, "出了点小毛病"));
		Intent error = Host.nextStarted();
		assertEquals(ReportErrorActivity.class.getName(), error.getComponent().getClassName());
		Activity screen = Host.start(error);
		Host.screenshot(screen, "error");
		// The activity's own layout is the first child of android.R.id.content.
		ViewGroup content = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		Button button = null;
		// The button is found by type, and the last Button among the direct children wins.
		for (int i = 0; i < content.getChildCount(); i++) {
			if (content.getChildAt(i) instanceof Button) {
				button = (Button) content.getChildAt(i);
			}
		}
		button.performClick();
		// The tap must empty the cache directory within 5000 ms and then return to the same tabs
		// instance.
		assertTrue(Host.waitFor(() -> cache.list().length == 0, 5000));
		assertSame(main, Host.start(Host.nextStarted()));
	}
}
