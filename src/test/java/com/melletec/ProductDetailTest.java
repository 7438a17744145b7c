package com.melletec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.melletec.activity.ProductDetailActivity;
import com.melletec.lib.ProductGridView;
import com.melletec.object.Product;
import com.melletec.util.JsonUtilForDupItem;
import com.taobao.tae.sdk.TaeSDK;
import com.umeng.socialize.controller.UMSocialService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ProductDetailTest {

	@Before
	public void setUp() {
		Host.startServer();
		Host.bindSpiceService();
	}

	static Product product(int id) throws Exception {
		try (InputStream in = new URL("http://shop.example/s?type=json&item=" + id).openStream()) {
			return new JsonUtilForDupItem(new String(in.readAllBytes(), StandardCharsets.UTF_8)).readJsonContent().get(0);
		}
	}

	static void shot(View v, String name) throws Exception {
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
		Bitmap b = Bitmap.createBitmap(v.getMeasuredWidth(), Math.max(1, v.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		try (FileOutputStream o = new FileOutputStream(new File("target/screens", name + ".png"))) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
	}

	static void log(String tag) {
		for (String r : StandInServer.requests()) System.out.println(tag + " REQ " + r);
	}

	Activity open(Intent next, String name) {
		System.out.println("STARTED " + next + " extras " + next.getExtras());
		Activity a = Host.start(next);
		Host.waitFor(() -> false, 3000);
		Host.screenshot(a, name);
		return a;
	}

	@Test
	public void explore() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductDetailActivity.class);
		intent.putExtra("product", product(106));
		ProductDetailActivity a = Host.start(intent);
		Host.waitFor(() -> false, 5000);
		a.findViewById(R.id.demonstration_shut).performClick();
		Host.screenshot(a, "i6-x-detail");
		View header = ((ListView) a.findViewById(R.id.header_grid_view)).getChildAt(0);
		System.out.println("HEADER " + header + " title=" + ((TextView) a.findViewById(R.id.title)).getText()
				+ " price=" + ((TextView) a.findViewById(R.id.price)).getText() + " sales=" + ((TextView) a.findViewById(R.id.sales_data)).getText()
				+ " comm=" + ((TextView) a.findViewById(R.id.comment_tv)).getText() + " same vis=" + a.findViewById(R.id.layout_same).getVisibility()
				+ " same=" + ((TextView) a.findViewById(R.id.tv_same)).getText() + " " + ((TextView) a.findViewById(R.id.tv_sameshopcount)).getText()
				+ " rank vis=" + a.findViewById(R.id.shop_rank).getVisibility());
		ProductGridView grid = (ProductGridView) a.findViewById(R.id.header_grid_view);
		System.out.println("GRID count=" + grid.getAdapter().getCount() + " childCount=" + grid.getChildCount());
		log("A");
		// scroll
		grid.setSelection(20);
		Host.waitFor(() -> false, 3000);
		System.out.println("GOHEAD vis=" + a.findViewById(R.id.iv_product_go_head).getVisibility() + " count=" + grid.getAdapter().getCount());
		Host.screenshot(a, "i6-x-detail-scrolled");
		grid.setSelection(grid.getAdapter().getCount() - 1);
		Host.waitFor(() -> false, 3000);
		System.out.println("AFTER END count=" + grid.getAdapter().getCount());
		// swipe
		long t = android.os.SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 400, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, 300, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 200, 150, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 200, 150, 0));
		Host.idleFor(1000);
		System.out.println("BUYBAR ty=" + a.findViewById(R.id.ll_go_buy).getTranslationY());
		Host.screenshot(a, "i6-x-detail-swiped");
		grid.setSelection(0);
		Host.waitFor(() -> false, 1000);
		// same bar
		a.findViewById(R.id.layout_same).performClick();
		Intent n = Host.nextStarted();
		if (n != null) {
			Activity s = open(n, "i6-x-same");
			ListView l = (ListView) s.findViewById(R.id.same_list);
			System.out.println("SAME count=" + l.getAdapter().getCount());
			l.performItemClick(l.getChildAt(0), 0, 0);
			Host.waitFor(() -> false, 4000);
			System.out.println("TAE after same " + TaeSDK.lastItemId + " " + TaeSDK.lastItemType + " " + TaeSDK.lastShowCount + " next=" + Host.nextStarted());
		}
		// desc, comment
		a.findViewById(R.id.layout_desc).performClick();
		n = Host.nextStarted();
		if (n != null) {
			Activity m = open(n, "i6-x-more-desc");
			ListView g = (ListView) m.findViewById(R.id.moredetail_grid_view);
			View row = g.getChildCount() > 0 ? g.getChildAt(0) : null;
			System.out.println("MORE rows=" + g.getAdapter().getCount() + " row=" + row);
			if (row instanceof WebView) System.out.println("MORE url=" + shadowOf((WebView) row).getLastLoadedUrl());
			((com.melletec.lib.TutusoBaseFragmentActivity) m).getSupportActionBar().getCustomView().findViewById(R.id.moreDetialradioSimilar).performClick();
			Host.waitFor(() -> false, 2000);
			Host.screenshot(m, "i6-x-more-similar");
			System.out.println("MORE similar count=" + g.getAdapter().getCount());
		}
		a.findViewById(R.id.layout_comment).performClick();
		n = Host.nextStarted();
		if (n != null) {
			Activity m = open(n, "i6-x-more-rate");
			ListView g = (ListView) m.findViewById(R.id.moredetail_grid_view);
			View row = g.getChildCount() > 0 ? g.getChildAt(0) : null;
			if (row instanceof WebView) System.out.println("RATE url=" + shadowOf((WebView) row).getLastLoadedUrl());
		}
		// full screen
		a.findViewById(R.id.detail_image).performClick();
		n = Host.nextStarted();
		if (n != null) {
			Activity f = open(n, "i6-x-full");
			System.out.println("FULL url=" + shadowOf((WebView) f.findViewById(R.id.webview)).getLastLoadedUrl());
			f.findViewById(R.id.btn_webview_back).performClick();
			System.out.println("FULL finishing=" + f.isFinishing());
		}
		// share
		a.findViewById(R.id.bt_share).performClick();
		Host.idleFor(500);
		Host.screenshot(a, "i6-x-share");
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		System.out.println("DIALOG " + d + " showing=" + (d != null && d.isShowing()));
		if (d != null) {
			shot(d.getWindow().getDecorView(), "i6-x-share-dialog");
			d.findViewById(R.id.share_weixin).performClick();
			Host.idleFor(500);
			System.out.println("SHARE " + UMSocialService.lastSharePlatform + " | " + UMSocialService.lastShareTitle + " | " + UMSocialService.lastShareText + " | " + UMSocialService.lastShareUrl + " | " + UMSocialService.lastShareImage + " toast=" + ShadowToast.getTextOfLatestToast());
		}
		// like not signed in
		a.findViewById(R.id.bt_likes).performClick();
		System.out.println("LIKE toast=" + ShadowToast.getTextOfLatestToast());
		// buy
		a.findViewById(R.id.bt_buy).performClick();
		Host.waitFor(() -> false, 4000);
		System.out.println("TAE " + TaeSDK.lastItemId + " " + TaeSDK.lastItemType + " " + TaeSDK.lastShowCount + " next=" + Host.nextStarted());
		log("B");
	}

	@Test
	public void exploreUnknown() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductDetailActivity.class);
		intent.putExtra("product", product(115));
		ProductDetailActivity a = Host.start(intent);
		Host.waitFor(() -> false, 3000);
		a.findViewById(R.id.bt_buy).performClick();
		Host.waitFor(() -> false, 4000);
		Intent n = Host.nextStarted();
		System.out.println("UNKNOWN next=" + n + " extras=" + (n == null ? null : n.getExtras()));
		if (n != null) {
			Activity w = open(n, "i6-x-webview");
			WebView wv = (WebView) w.findViewById(R.id.taobao_webview);
			System.out.println("WV url=" + shadowOf(wv).getLastLoadedUrl() + " canGoBack=" + wv.canGoBack());
			wv.loadUrl("http://shop.example/item/115.htm");
			System.out.println("WV canGoBack=" + wv.canGoBack());
			w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			System.out.println("WV after back url=" + shadowOf(wv).getLastLoadedUrl() + " finishing=" + w.isFinishing());
		}
		log("C");
	}
}
