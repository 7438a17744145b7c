/*
 * Robolectric tests that open ProductDetailActivity on a product read from the test server and
 * follow it into the screens it starts: the same-style list, the description and ratings tabs, the
 * full-screen description, buying, sharing and liking. Each test first notes the size of
 * StandInServer's request log as a mark, then acts, so `received` matches only lines logged after
 * that point. `setUp` brings the server up and clears the trade SDK's last item. `tearDown` resets
 * the static share result, session, favourites map and uid property, so one test's sign-in or
 * share outcome does not carry into the next.
 */
package com.melletec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.melletec.activity.FullScreenWebViewActivity;
import com.melletec.activity.ImageGalleryActivity;
import com.melletec.activity.MainTabActivity;
import com.melletec.activity.ProductDetailActivity;
import com.melletec.activity.ProductMoreDetailActivity;
import com.melletec.activity.SameProductListActivity;
import com.melletec.activity.WebViewActivity;
import com.melletec.lib.ProductGridView;
import com.melletec.lib.TutusoBaseFragmentActivity;
import com.melletec.object.Product;
import com.melletec.service.UserService;
import com.melletec.util.JsonUtilForDupItem;
import com.taobao.tae.sdk.TaeSDK;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners.UMAuthListener;
import com.umeng.socialize.exception.SocializeException;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/** A product's detail, its description and ratings, full-screen description, buy, share and like. */
@RunWith(RobolectricTestRunner.class)
public class ProductDetailTest {

	@Before
	public void setUp() {
		// The server has to be running before the first `product` call, because that helper reads
		// the product JSON over HTTP.
		Host.startServer();
		Host.bindSpiceService();
		// The buy tests wait for this field to become non-null, and the fallback test asserts that
		// it stays null. A value left over from an earlier test would end that wait at once.
		TaeSDK.lastItemId = null;
	}

	@After
	public void tearDown() {
		// Every piece of static state a test can change is restored here: the share outcome, the
		// signed-in session, the favourites map and the uid property. Without this, the like
		// test's "sign in first" toast would depend on which test ran before it.
		UMServiceFactory.setShareResult(UMServiceFactory.NOT_SHARED);
		UserService.sidCookie = null;
		UserService.user = null;
		TutusoConfig.CollectionMap.clear();
		System.clearProperty("umeng.social.uid");
	}

	/** The product as the shop's lists hand it over (its own JSON from the server). */
	static Product product(int id) throws Exception {
		// The server answers `type=json` with the item's own JSON. `get(0)` takes the first parsed
		// product and throws if the list is empty.
		try (InputStream in = new URL("http://shop.example/s?type=json&item=" + id).openStream()) {
			return new JsonUtilForDupItem(new String(in.readAllBytes(), StandardCharsets.UTF_8)).readJsonContent().get(0);
		}
	}

	private static ProductDetailActivity detail(int id) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductDetailActivity.class);
		intent.putExtra("product", product(id));
		// `Host.start` launches the activity with the product extra. The grid then fills from the
		// server in the background, which is why the next line waits.
		ProductDetailActivity a = Host.start(intent);
		ProductGridView grid = (ProductGridView) a.findViewById(R.id.header_grid_view);
		// The wait lasts until the grid's adapter holds more than two entries, or until 10 s pass.
		// The 500 ms idle afterwards lets layout and pictures settle before any assertion reads
		// the views.
		Host.waitFor(() -> grid.getAdapter().getCount() > 2, 10000);
		Host.idleFor(500);
		return a;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The server's requests since the mark whose line contains part. */
	private static String received(int mark, String part) {
		// Polls for up to 5 s until a logged request after `mark` contains `part`. It then returns
		// the first such line, or "" if none came. On a timeout the caller's `contains` or
		// `length` assertion fails instead of an exception being thrown here.
		Host.waitFor(() -> StandInServer.requests().subList(mark, StandInServer.requests().size()).stream()
				.anyMatch(r -> r.contains(part)), 5000);
		return StandInServer.requests().subList(mark, StandInServer.requests().size()).stream()
				.filter(r -> r.contains(part)).findFirst().orElse("");
	}

	private static void swipe(View v, int fromY, int toY) {
		long t = SystemClock.uptimeMillis();
		// Simulates a finger drag: a down at `fromY`, ten moves spaced 10 ms and one tenth of the
		// distance apart, then an up at 120 ms. For example, from 420 to 40 the fifth move lands
		// at 420 + (-380) * 5 / 10 = 230. The 600 ms idle afterwards lets the scroll and the bar
		// animation finish.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, fromY, 0));
		for (int k = 1; k <= 10; k++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * k, MotionEvent.ACTION_MOVE, 200, fromY + (toY - fromY) * k / 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 200, toY, 0));
		Host.idleFor(600);
	}

	private static int heart(Activity a) {
		// Returns the resource id that the like icon's drawable was created from, so a test can
		// compare it directly with `R.drawable.icon_like` or `icon_like_checked`.
		return shadowOf(((ImageView) a.findViewById(R.id.img_like)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void detailShowsTheProductSameStyleBarAndPagedSimilarProducts() throws Exception {
		int mark = StandInServer.requests().size();
		ProductDetailActivity a = detail(106);
		a.findViewById(R.id.demonstration_shut).performClick();
		Host.screenshot(a, "detail");
		assertEquals("韩版修身深玫红色T恤", text(a, R.id.title));
		assertEquals("¥175", text(a, R.id.price));
		assertEquals("销量 1434 件", text(a, R.id.sales_data));
		assertEquals("累计评价(478)", text(a, R.id.comment_tv));
		assertEquals(View.VISIBLE, a.findViewById(R.id.shop_rank).getVisibility());
		assertEquals(3, ((android.view.ViewGroup) a.findViewById(R.id.layout_preview)).getChildCount());
		assertEquals("共有3家店铺在卖同款", text(a, R.id.tv_same));
		assertEquals("¥157-229", text(a, R.id.tv_sameshopcount));
		assertTrue(received(mark, "GET shop.example /img/1060_b.png -> 200").length() > 0);
		// The first similar-products request asks for page 1. The second swipe below must produce
		// the `p=2` request.
		assertTrue(received(mark, "/s?item=106&").contains("&p=1&"));

		a.findViewById(R.id.layout_same).performClick();
		Activity same = Host.start(Host.nextStarted());
		assertEquals(3, ((AdapterView<?>) same.findViewById(R.id.same_list)).getAdapter().getCount());
		Host.screenshot(same, "same");

		ProductGridView grid = (ProductGridView) a.findViewById(R.id.header_grid_view);
		View buyBar = a.findViewById(R.id.ll_go_buy);
		// Dragging the grid up by 380 px slides the buy bar down by 200 px and shows the
		// back-to-top button. Dragging it down later restores a translation of 0.
		swipe(grid, 420, 40);
		assertEquals(200f, buyBar.getTranslationY(), 0.1f);
		assertEquals(View.VISIBLE, a.findViewById(R.id.iv_product_go_head).getVisibility());
		swipe(grid, 420, 40);
		assertTrue(received(mark, "&p=2&").contains("/s?item=106&"));
		Host.screenshot(a, "detail-scrolled");
		swipe(grid, 100, 300);
		assertEquals(0f, buyBar.getTranslationY(), 0.1f);

		// The grid starts with entries that are not products, so the loop walks forward from the
		// first visible position to the first `Product`. `getChildAt` counts only laid-out
		// children, so the index is shifted by the first visible position.
		int pos = grid.getFirstVisiblePosition();
		while (!(grid.getAdapter().getItem(pos) instanceof Product)) {
			pos++;
		}
		grid.performItemClick(grid.getChildAt(pos - grid.getFirstVisiblePosition()), pos, 0);
		Intent next = Host.nextStarted();
		assertEquals(ProductDetailActivity.class.getName(), next.getComponent().getClassName());
		Product similar = next.getParcelableExtra("product");
		assertTrue(similar.getId() != 106);
	}

	@Test
	public void aProductWithoutAMainPictureOpensWithoutTheChangeFaceButton() throws Exception {
		Product p = product(106);
		// With the main picture removed, the screen must still finish loading. The test waits for
		// `changeface_loading` to become GONE before checking that the change-face button stays
		// hidden.
		p.setImage(null);
		ProductDetailActivity a = Host.start(new Intent(RuntimeEnvironment.getApplication(), ProductDetailActivity.class).putExtra("product", p));
		assertTrue(Host.waitFor(() -> a.findViewById(R.id.changeface_loading).getVisibility() == View.GONE, 5000));
		assertEquals("韩版修身深玫红色T恤", text(a, R.id.title));
		assertEquals(View.GONE, a.findViewById(R.id.btn_change_face).getVisibility());
	}

	@Test
	public void galleryKeepsItsPageAndItsTapWhenTheScreenTurns() throws Exception {
		Product p = product(106);
		ImageGalleryActivity.startAcitvity(Host.start(new Intent(RuntimeEnvironment.getApplication(), ProductDetailActivity.class).putExtra("product", p)), p);
		// The gallery is built through an ActivityController, so that `recreate()` can tear it
		// down and rebuild it the way a screen rotation does.
		ActivityController<ImageGalleryActivity> gallery = Robolectric.buildActivity(ImageGalleryActivity.class, Host.nextStarted()).setup();
		((ViewPager) gallery.get().findViewById(R.id.pager)).setCurrentItem(1);
		// After recreation the pager must come back on page 1, which proves the page was saved and
		// restored. The next tap on a page's image must still hide the top bar.
		gallery.recreate();
		Host.idleFor(500);
		ViewPager pager = (ViewPager) gallery.get().findViewById(R.id.pager);
		assertEquals(1, pager.getCurrentItem());
		pager.getChildAt(0).findViewById(R.id.image).performClick();
		assertEquals(View.GONE, gallery.get().findViewById(R.id.top_bar).getVisibility());
	}

	@Test
	public void descriptionAndRatingsOpenOnTheirTabsAndTheThirdListsSimilarProducts() throws Exception {
		ProductDetailActivity a = detail(106);
		a.findViewById(R.id.layout_desc).performClick();
		// The description entry starts a screen with `isDesc` set to true. The ratings entry
		// starts the same kind of screen, which the test then opens.
		assertTrue(Host.nextStarted().getBooleanExtra("isDesc", false));
		a.findViewById(R.id.layout_comment).performClick();
		TutusoBaseFragmentActivity more = Host.start(Host.nextStarted());
		ProductGridView grid = (ProductGridView) more.findViewById(R.id.moredetail_grid_view);
		Host.idleFor(500);
		// The ratings tab shows a WebView as the grid's first child, loading page 1 of the rate
		// info for the product's `tb` id.
		assertTrue(shadowOf((WebView) grid.getChildAt(0)).getLastLoadedUrl()
				.startsWith("http://shop.example/detail/rateInfo?id=tb40000839414&page=1&"));

		View tabs = more.getSupportActionBar().getCustomView();
		tabs.findViewById(R.id.moreDetialradioDesc).performClick();
		Host.idleFor(500);
		assertTrue(shadowOf((WebView) grid.getChildAt(0)).getLastLoadedUrl()
				.startsWith("http://shop.example/detail/itemDesc?id=tb40000839414&"));
		// On the description tab, adapter position 0 holds no item (null), because that row is the
		// WebView.
		assertNull(grid.getAdapter().getItem(0));

		tabs.findViewById(R.id.moreDetialradioSimilar).performClick();
		Host.idleFor(500);
		Host.screenshot(more, "more-similar");
		// On the similar tab, at least three cells fit across the grid. For example, a 720 px grid
		// allows cells of at most 240 px.
		assertTrue(grid.getChildAt(0).getWidth() * 3 <= grid.getWidth());
		assertTrue(grid.getAdapter().getItem(0) instanceof Product);
	}

	@Test
	public void mainPictureOpensTheDescriptionFullScreenThatATapOrBackCloses() throws Exception {
		ProductDetailActivity a = detail(106);
		a.findViewById(R.id.detail_image).performClick();
		Intent full = Host.nextStarted();
		assertEquals(FullScreenWebViewActivity.class.getName(), full.getComponent().getClassName());
		Activity f = Host.start(full);
		WebView web = (WebView) f.findViewById(R.id.webview);
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http://shop.example/detail/itemDesc?id=tb40000839414&"));
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point 50 ms apart is a tap. The tap must finish the
		// full-screen activity.
		web.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 200, 0));
		web.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 150, 200, 0));
		assertTrue(f.isFinishing());

		// The same intent is started a second time to check that the back button in the top bar
		// also finishes the screen.
		Activity again = Host.start(full);
		again.findViewById(R.id.btn_webview_back).performClick();
		assertTrue(again.isFinishing());
	}

	@Test
	public void buyRecordsTheChoiceAndShowsTheItemThroughTheTradeSdk() throws Exception {
		int mark = StandInServer.requests().size();
		ProductDetailActivity a = detail(106);
		a.findViewById(R.id.bt_buy).performClick();
		// Buying first records the choice on the server with the image and product ids. It then
		// looks up the item on the item-info host, and the SDK is called with the id that lookup
		// returns.
		assertTrue(received(mark, "/buy?").contains("imageId=1060&productId=106"));
		assertTrue(received(mark, "items.example /getiteminfo?itemid=40000839414 -> 200").length() > 0);
		Host.waitFor(() -> TaeSDK.lastItemId != null, 5000);
		assertEquals("AAG00839414", TaeSDK.lastItemId);
		// A buy from the detail screen passes item type 1. A buy from the same-style list below
		// passes type 2.
		assertEquals(1, TaeSDK.lastItemType);

		a.findViewById(R.id.layout_same).performClick();
		Activity same = Host.start(Host.nextStarted());
		AdapterView<?> list = (AdapterView<?>) same.findViewById(R.id.same_list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Tapping the first row of the same-style list buys that row's product, 107, through the
		// same record-then-lookup path.
		assertTrue(received(mark, "/buy?imageId=1070&productId=107").length() > 0);
		Host.waitFor(() -> "AAG00847333".equals(TaeSDK.lastItemId), 5000);
		assertEquals(2, TaeSDK.lastItemType);
	}

	@Test
	public void buyOfAnItemUnknownToTheItemInfoHostFallsBackToTheShopPage() throws Exception {
		// No app on this device handles the itaobao:// link: Android then throws, as here.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		int mark = StandInServer.requests().size();
		// Item 115 is unknown to the item-info host, which answers 404. The buy must then skip the
		// SDK and open the shop page in WebViewActivity.
		ProductDetailActivity a = detail(115);
		a.findViewById(R.id.bt_buy).performClick();
		assertTrue(received(mark, "/buy?").contains("productId=115"));
		assertTrue(received(mark, "items.example /getiteminfo?itemid=40000910685 -> 404").length() > 0);
		// The condition never holds, so this simply lets 500 ms pass before checking that the SDK
		// was never called.
		Host.waitFor(() -> false, 500);
		assertNull(TaeSDK.lastItemId);
		Intent next = Host.nextStarted();
		assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
		Activity w = Host.start(next);
		Host.screenshot(w, "buy-fallback");
		WebView web = (WebView) w.findViewById(R.id.taobao_webview);
		assertEquals("http://shop.example/go?id=40000910685", shadowOf(web).getLastLoadedUrl());
		// a page without a host finishing leaves the screen as it is
		shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");

		// Two history entries are pushed, then Back is pressed once. The key must step the web
		// view back one page rather than finish the activity, which leaves nothing further to go
		// back to.
		shadowOf(web).pushEntryToHistory("http://shop.example/go?id=40000910685");
		shadowOf(web).pushEntryToHistory("http://shop.example/item/115.htm");
		w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(w.isFinishing());
		assertFalse(web.canGoBack());
	}

	@Test
	public void shareDialogSharesTheProductThroughTheStandIn() throws Exception {
		// A share result of 200 makes the share call succeed, which is what produces the success
		// toast checked below.
		UMServiceFactory.setShareResult(200);
		ProductDetailActivity a = detail(106);
		a.findViewById(R.id.bt_share).performClick();
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.share_sina).performClick();
		// Choosing a platform closes the dialog before the share is sent. The `last*` fields then
		// hold exactly what was passed to the share service.
		assertFalse(dialog.isShowing());
		assertEquals(SHARE_MEDIA.SINA, UMSocialService.lastSharePlatform);
		assertEquals("分享一件美衣给你", UMSocialService.lastShareTitle);
		assertTrue(UMSocialService.lastShareText.startsWith("韩版修身深玫红色T恤  http://shop.example/s?item=106"));
		assertTrue(UMSocialService.lastShareUrl.startsWith("http://shop.example/s?item=106&keyword="));
		assertEquals("http://shop.example/img/1060_b.png", UMSocialService.lastShareImage.url);
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		// After a share the `isShared` preference is not set to "share".
		assertFalse("share".equals(TutusoConfig.getPreference("isShared")));
	}

	@Test
	public void likeAddsAndRemovesTheFavouriteOnTheServerWhenSignedIn() throws Exception {
		// The tab host is started first, so that the signed-out like on the description screen can
		// bring that same instance forward. The `assertSame` below checks this.
		MainTabActivity main = Host.start(new Intent(RuntimeEnvironment.getApplication(), MainTabActivity.class));
		ProductDetailActivity unsigned = detail(120);
		unsigned.findViewById(R.id.bt_likes).performClick();
		assertEquals("要先登录哦", ShadowToast.getTextOfLatestToast());
		// signed out, the full detail screen's heart brings the tab host forward on the favourites tab
		unsigned.findViewById(R.id.layout_desc).performClick();
		Host.start(Host.nextStarted()).findViewById(R.id.bt_likes).performClick();
		assertEquals("要先登录哦", ShadowToast.getTextOfLatestToast());
		assertSame(main, Host.start(Host.nextStarted()));
		// The tab index counts from 0, so 3 is the fourth tab.
		assertEquals(3, ((TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTab());

		// Signed in (an account of this test's own) as the favourites tab's QQ button does it.
		System.setProperty("umeng.social.uid", "h6likes");
		UMServiceFactory.getUMSocialService("com.umeng.share").doOauthVerify(RuntimeEnvironment.getApplication(),
				SHARE_MEDIA.QZONE, new UMAuthListener() {
					public void onStart(SHARE_MEDIA p) {
					}

					public void onComplete(Bundle value, SHARE_MEDIA p) {
						TutusoConfig.savePreference("platform", "qq");
					}

					public void onError(SocializeException e, SHARE_MEDIA p) {
					}

					public void onCancel(SHARE_MEDIA p) {
					}
				});
		int mark = StandInServer.requests().size();
		ProductDetailActivity a = detail(120);
		// The signed-in detail screen asks for the favourites list. The 500 ms wait lets the reply
		// arrive before the heart is checked as unliked.
		received(mark, "/fav/list");
		Host.waitFor(() -> false, 500);
		assertEquals(R.drawable.icon_like, heart(a));

		a.findViewById(R.id.bt_likes).performClick();
		// The first like posts `/fav/add` for item 120 and fills the heart. It also broadcasts
		// `cn.com.add` with the product, and the test reads that from the last broadcast sent.
		assertTrue(received(mark, "POST shop.example /fav/add").contains("itemId=120"));
		Host.waitFor(() -> heart(a) == R.drawable.icon_like_checked, 5000);
		assertEquals(R.drawable.icon_like_checked, heart(a));
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals("cn.com.add", sent.get(sent.size() - 1).getAction());
		assertEquals(120, ((Product) sent.get(sent.size() - 1).getParcelableExtra("product")).getId());

		a.findViewById(R.id.detail_image).performClick();
		// The full-screen description opened from the main picture shows the same checked heart.
		assertEquals(R.drawable.icon_like_checked, heart(Host.start(Host.nextStarted())));

		a.findViewById(R.id.bt_likes).performClick();
		// A second like toggles the favourite off: it posts `/fav/remove`, empties the heart and
		// broadcasts `cn.com.delete`.
		assertTrue(received(mark, "POST shop.example /fav/remove").contains("itemId=120"));
		Host.waitFor(() -> heart(a) == R.drawable.icon_like, 5000);
		sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals("cn.com.delete", sent.get(sent.size() - 1).getAction());
	}
}
