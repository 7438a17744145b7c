/*
 * Robolectric tests for the search flows. They cover typed search with suggestions and history,
 * the sorted and paged results grid, a URL-driven list, photo search (pick, camera, share-in,
 * upload, crop, filter), the category tab, the same-style list and the face PK screen. Flows are
 * followed by watching which intents the app starts, through `started`, and which requests
 * StandInServer logs after a mark, through `since`. `upload` is the shared path for every photo
 * search: it starts PreSearchClothesActivity and waits for the `/prepare` POST. It then starts the
 * SearchPicClothesActivity that results. `picture` and `writeJpeg` supply solid-colour JPEG files
 * in place of gallery or camera output.
 */
package com.melletec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.WrapperListAdapter;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.melletec.activity.CategoryActivity;
import com.melletec.activity.CropPictureActivity;
import com.melletec.activity.FilterActivity;
import com.melletec.activity.MainTabActivity;
import com.melletec.activity.PreSearchClothesActivity;
import com.melletec.activity.ProductDetailActivity;
import com.melletec.activity.SameProductListActivity;
import com.melletec.activity.SearchFaceActivity;
import com.melletec.activity.SearchPicClothesActivity;
import com.melletec.activity.SearchTextActivity;
import com.melletec.activity.SearchTextInputActivity;
import com.melletec.lib.ProductGridView;
import com.melletec.lib.TutusoBaseFragmentActivity;
import com.melletec.object.Product;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import server.StandInServer;

/** Text search, photo search (upload, crop, filter, share), the category tab, the same-style list. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	/**
	 * The application context, set in `setUp` and used to build intents and to reach the package
	 * manager and resources.
	 */
	private Application mApp;

	@Before
	public void setUp() {
		Host.startServer();
		Host.bindSpiceService();
		mApp = RuntimeEnvironment.getApplication();
		// External storage is reported as mounted, and MediaScanner is registered under the
		// MediaStore authority. The camera flow's output file can then be turned into a uri.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
	}

	@After
	public void tearDown() {
		// Gender is restored here because the history test switches it to male and back. If that
		// test failed midway, a male gender would otherwise leak into later tests.
		TutusoConfig.setGender(TutusoConfig.Female);
	}

	// ---- text input, suggestions, submit

	@Test
	public void textInputSuggestsAndOpensResults() {
		SearchTextInputActivity in = input("");
		int mark = requests().size();
		// Typing two characters triggers an autocomplete request that carries the keyword
		// percent-encoded as UTF-8. The first suggestion returned is the full word.
		edit(in).setText("连衣");
		AdapterView<?> list = find(in, R.id.search_come_listview);
		assertTrue(Host.waitFor(() -> list.getAdapter().getCount() > 0, 10000));
		assertTrue(since(mark, l -> l.contains("/keyword/autocomplete?keyword=%E8%BF%9E%E8%A1%A3")));
		assertEquals("连衣裙", list.getAdapter().getItem(0));
		shot(in, "input-suggestions");
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent next = started(SearchTextActivity.class);
		assertEquals("连衣裙", next.getStringExtra("keyword"));
		assertTrue(next.getBooleanExtra("isFileterVisible", false));
		// Picking a suggestion starts the results screen with that keyword and the filter bar
		// shown, and closes the input screen.
		assertTrue(in.isFinishing());
	}

	@Test
	public void historyIsNewestFirstWithoutRepeatsPerGenderAndClears() {
		// "T恤" is submitted twice, with "连衣裙" in between, using the confirm button once and the
		// keyboard's search action once. The history must show the newest first and drop the
		// earlier duplicate, which leaves two entries.
		submit("T恤", true);
		submit("连衣裙", false);
		submit("T恤", true);
		SearchTextInputActivity in = input("");
		AdapterView<?> list = find(in, R.id.search_come_listview);
		assertEquals("T恤", list.getItemAtPosition(0));
		assertEquals("连衣裙", list.getItemAtPosition(1));
		assertEquals(2, list.getCount());
		assertEquals(View.VISIBLE, in.findViewById(R.id.ClearRecord).getVisibility());
		shot(in, "input-history");
		TutusoConfig.setGender(TutusoConfig.Male);
		// History is kept per gender, so the male list is empty while the female one has two
		// entries.
		assertEquals(0, ((AdapterView<?>) find(input(""), R.id.search_come_listview)).getCount());
		TutusoConfig.setGender(TutusoConfig.Female);
		in = input("");
		in.findViewById(R.id.ClearRecord).performClick();
		assertEquals(View.GONE, in.findViewById(R.id.ClearRecord).getVisibility());
		assertEquals(0, ((AdapterView<?>) find(input(""), R.id.search_come_listview)).getCount());
		in = input("");
		bar(in).findViewById(R.id.cancel).performClick();
		assertTrue(in.isFinishing());
	}

	// ---- text results, paging, sort, detail; a url list

	@Test
	public void textResultsPageSortAndOpenDetail() {
		SearchTextActivity a = Host.start(new Intent(mApp, SearchTextActivity.class).putExtra("keyword", "色")
				.putExtra("isFileterVisible", true).putExtra("isXiaoMiPushOpen", false));
		ProductGridView grid = find(a, R.id.sort_grid_view);
		// The first page holds 30 products. Dragging up loads a second page (`p=2`), which brings
		// the total to 38.
		assertTrue(Host.waitFor(() -> products(grid).size() == 30, 15000));
		int mark = requests().size();
		swipeUntil(grid, () -> products(grid).size() == 38);
		assertTrue(since(mark, l -> l.contains("keyword=%E8%89%B2") && l.contains("&p=2")));
		shot(a, "text-results");

		mark = requests().size();
		a.findViewById(R.id.sort_detail_sales).performClick();
		assertTrue(Host.waitFor(() -> products(grid).size() == 30, 15000));
		// Changing the sort restarts from page 1 with 30 products. Sales sort sends `desc=1` and
		// lists products with sales never increasing.
		assertTrue(since(mark, l -> l.contains("sort=sales&desc=1") && l.contains("&p=1")));
		List<Product> ps = products(grid);
		for (int i = 1; i < ps.size(); i++) {
			assertTrue(ps.get(i - 1).getSalesData() >= ps.get(i).getSalesData());
		}
		assertTrue(((ToggleButton) a.findViewById(R.id.sort_detail_sales)).isChecked());
		assertFalse(((ToggleButton) a.findViewById(R.id.sort_detail_default)).isChecked());
		assertEquals(View.VISIBLE, a.findViewById(R.id.line_sort_detail_sales).getVisibility());

		// Two clicks on the price button are checked in turn. The first sends an empty `desc` and
		// gives prices that never increase. The second sends `desc=0` and gives prices that never
		// decrease.
		for (String desc : new String[] { "", "0" }) {
			int m = requests().size();
			a.findViewById(R.id.sort_detail_price).performClick();
			assertTrue(Host.waitFor(() -> products(grid).size() == 30, 15000));
			assertTrue(since(m, l -> l.contains("sort=price&desc=" + desc + "&")));
			ps = products(grid);
			for (int i = 1; i < ps.size(); i++) {
				double x = ps.get(i - 1).getPriceNum(), y = ps.get(i).getPriceNum();
				assertTrue(desc.isEmpty() ? x >= y : x <= y);
			}
		}
		shot(a, "text-sorted-price");

		tap(grid, 0);
		// `tap(grid, 0)` opens the first product of the last, ascending-price list, and the
		// started detail carries that same product.
		Product p = started(ProductDetailActivity.class).getParcelableExtra("product");
		assertEquals(ps.get(0).getTitle(), p.getTitle());
	}

	@Test
	public void urlListWithoutSortBarFromSavedData() {
		android.os.Bundle data = new android.os.Bundle();
		data.putString("url", "http://shop.example/sale/2");
		data.putString("title", "九块九");
		// A bundle under `ALL_DATA` with a url and title makes the screen load that url page by
		// page, with the sort header hidden and the title shown in the action bar.
		SearchTextActivity a = Host.start(new Intent(mApp, SearchTextActivity.class)
				.putExtra(TutusoBaseFragmentActivity.ALL_DATA, data));
		ProductGridView grid = find(a, R.id.sort_grid_view);
		assertTrue(Host.waitFor(() -> products(grid).size() > 0, 15000));
		assertEquals(View.GONE, a.findViewById(R.id.header).getVisibility());
		assertTrue(requests().stream().anyMatch(l -> l.contains("/sale/2?count=30&p=1")));
		for (Product p : products(grid)) {
			// Every product on the `/sale/2` list priced below 150 is asserted here.
			assertTrue(p.getPriceNum() < 150);
		}
		assertEquals("九块九", ((TextView) bar(a).findViewById(R.id.same_list_title)).getText().toString());
		shot(a, "url-list");
	}

	// ---- photo search from the home tab's photo button

	@Test
	public void photoSearchUploadsShowsResultsAndReruns() {
		MainTabActivity tab = Host.start(new Intent(mApp, MainTabActivity.class));
		Host.idleFor(1000);
		bar(tab).findViewById(R.id.search_photo_button).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.layoutPickPhoto).performClick();
		IntentForResult pick = shadowOf(tab).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(101, pick.requestCode);
		File jpg = picture(0xE5E539);
		shadowOf(tab).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg)));
		Intent pre = started(PreSearchClothesActivity.class);
		assertEquals(jpg.getPath(), pre.getStringExtra("image_uri"));
		SearchPicClothesActivity s = upload(pre, "skipCut=0");

		// the picture, the same-style row, then the products, the nearest first
		ProductGridView grid = find(s, R.id.header_grid_view);
		assertTrue(Host.waitFor(() -> grid.getAdapter().getCount() > 3, 15000));
		// The grid wraps its adapter to add header rows. The wrapped adapter holds the entries the
		// test counts, which are two more than the products collected.
		ListAdapter ad = ((WrapperListAdapter) grid.getAdapter()).getWrappedAdapter();
		List<Product> ps = new ArrayList<Product>();
		for (int i = 0; i < ad.getCount() - 2; i++) {
			ps.add((Product) ad.getItem(i));
		}
		assertEquals(ps.size() + 2, ad.getCount());
		assertEquals("韩版修身黄色T恤", ps.get(0).getTitle());
		View same = ad.getView(1, null, grid);
		assertEquals("同款3件", ((TextView) same.findViewById(R.id.showresult_similar_count)).getText().toString());
		shot(s, "photo-results");
		String id = s.getIntent().getStringExtra("decodedId");
		// The log is searched from mark 0, because the mask image request for this `decodedId` may
		// have been made before any later mark.
		assertTrue(Host.waitFor(() -> since(0, l -> l.contains("/mask_img/" + id + ".jpg")), 10000));

		// a detected category tab re-runs the search with its code
		ViewGroup tabs = find(s, R.id.horizontalLinearlayout);
		assertTrue(tabs.getChildCount() > 0);
		int mark = requests().size();
		tabs.getChildAt(0).performClick();
		// A detected-category tab reruns the search on the same uploaded picture id with that
		// category's code.
		assertTrue(Host.waitFor(() -> since(mark, l -> l.contains("/s?id=" + id) && l.contains("cat=T_XU")), 10000));

		// the search box re-runs it with the keyword typed
		bar(s).findViewById(R.id.editInActionBar).performClick();
		IntentForResult ask = shadowOf(s).getNextStartedActivityForResult();
		// The search box asks SearchTextInputActivity for a result with code 100. The input's
		// result code and intent are then handed back to the results screen by hand, as Android
		// would.
		assertEquals(100, ask.requestCode);
		SearchTextInputActivity in = Host.start(ask.intent);
		edit(in).setText("黄色");
		bar(in).findViewById(R.id.confirm).performClick();
		int mark2 = requests().size();
		shadowOf(s).receiveResult(ask.intent, shadowOf(in).getResultCode(), shadowOf(in).getResultIntent());
		// The rerun sends the typed keyword and keeps the category chosen by the tab before it.
		assertTrue(Host.waitFor(() -> since(mark2, l -> l.contains("keyword=%E9%BB%84%E8%89%B2") && l.contains("cat=T_XU")), 10000));

		// the filter re-runs it with its category and feature
		bar(s).findViewById(R.id.search_photo_filter).performClick();
		IntentForResult filter = shadowOf(s).getNextStartedActivityForResult();
		FilterActivity f = Host.start(filter.intent);
		f.findViewById(16).performClick();
		f.findViewById(R.id.color).performClick();
		shot(f, "filter");
		f.findViewById(R.id.filter_confirm).performClick();
		int mark3 = requests().size();
		shadowOf(s).receiveResult(filter.intent, shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
		// The filter's result reruns the search with the feature and category picked in
		// FilterActivity.
		assertTrue(Host.waitFor(() -> since(mark3, l -> l.contains("feature=color&cat=LIAN_YI_QUN")), 10000));
	}

	@Test
	public void filterResultCodes() {
		FilterActivity f = Host.start(new Intent(mApp, FilterActivity.class).putExtra("cat", "T恤").putExtra("sort", "texture"));
		assertTrue(((android.widget.CompoundButton) f.findViewById(R.id.wenli)).isChecked());
		// Started with a category and sort, the filter opens with the texture option checked. The
		// view with id 0 shows white text.
		assertEquals(mApp.getResources().getColor(R.color.white), ((TextView) f.findViewById(0)).getCurrentTextColor());
		bar(f).findViewById(R.id.same_list_back).performClick();
		// Leaving through the back button returns `RESULT_CANCELED` with no intent. Confirming
		// returns code 101 with the category and sort echoed back.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(f).getResultCode());
		assertNull(shadowOf(f).getResultIntent());

		f = Host.start(new Intent(mApp, FilterActivity.class).putExtra("cat", "T恤").putExtra("sort", "texture"));
		f.findViewById(R.id.filter_confirm).performClick();
		assertEquals(101, shadowOf(f).getResultCode());
		assertEquals("T恤", shadowOf(f).getResultIntent().getStringExtra("cat"));
		assertEquals("texture", shadowOf(f).getResultIntent().getStringExtra("sort"));
	}

	// ---- crop

	@Test
	public void cropUploadsTheCropAndKeepsKeywordFeatureAndCategory() {
		SearchPicClothesActivity s = upload(new Intent(mApp, PreSearchClothesActivity.class)
				.putExtra("image_uri", picture(0xE5E539).getPath()), "skipCut=0");
		ViewGroup tabs = find(s, R.id.horizontalLinearlayout);
		assertTrue(Host.waitFor(() -> tabs.getChildCount() > 0, 15000));
		tabs.getChildAt(0).performClick();
		ProductGridView grid = find(s, R.id.header_grid_view);
		tap(grid, 0);
		Intent crop = started(CropPictureActivity.class);
		// Tapping a product row on the photo results opens the crop screen with the current
		// category.
		assertEquals("T恤", crop.getStringExtra("cat"));

		ComponentName cropApp = new ComponentName("com.android.camera", "com.android.camera.CropImage");
		ShadowPackageManager pm = shadowOf(mApp.getPackageManager());
		pm.addActivityIfNotPresent(cropApp);
		IntentFilter filter = new IntentFilter("com.android.camera.action.CROP");
		try {
			filter.addDataType("image/*");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new IllegalStateException(e);
		}
		pm.addIntentFilterForActivity(cropApp, filter);
		CropPictureActivity c = Host.start(crop);
		shot(c, "crop");
		c.findViewById(R.id.crop_iv_button).performClick();
		IntentForResult zoom = shadowOf(c).getNextStartedActivityForResult();
		// The crop is started for `CropPictureActivity.PHOTORESULT`. After a cancel, a second tap
		// must start it again on the same `picPath`.
		assertEquals(CropPictureActivity.PHOTORESULT, zoom.requestCode);
		// the crop app cancelled: a second tap crops the same picture again
		shadowOf(c).receiveResult(zoom.intent, Activity.RESULT_CANCELED, null);
		c.findViewById(R.id.crop_iv_button).performClick();
		zoom = shadowOf(c).getNextStartedActivityForResult();
		assertEquals(crop.getStringExtra("picPath"), zoom.intent.getData().getPath());
		Uri out = zoom.intent.getParcelableExtra("output");
		// A 60×80 JPEG is written to the crop's `output` uri, just as the crop app would, before
		// `RESULT_OK` is delivered.
		writeJpeg(new File(out.getPath()), 0xE5E539, 60);
		int mark = requests().size();
		shadowOf(c).receiveResult(zoom.intent, Activity.RESULT_OK, null);
		Intent again = started(SearchPicClothesActivity.class, 20000);
		// The cropped picture is uploaded with `skipCut=1`. The new results screen keeps the
		// category, uses the "auto" feature and takes the crop's output as `picPath`.
		assertTrue(since(mark, l -> l.contains("/prepare") && l.contains("skipCut=1")));
		assertEquals("T恤", again.getStringExtra("cat"));
		assertEquals("auto", again.getStringExtra("feature"));
		assertEquals(out.getPath(), again.getStringExtra("picPath"));
		int mark2 = requests().size();
		Host.start(again);
		assertTrue(Host.waitFor(() -> since(mark2, l -> l.contains("/s?id=" + again.getStringExtra("decodedId")) && l.contains("cat=T_XU")), 10000));
	}

	// ---- a picture shared into the app

	@Test
	public void sharedPictureRunsThePhotoSearch() {
		File jpg = picture(0x3939E5);
		// The share intent must resolve to PreSearchClothesActivity through the manifest.
		// `setClassName` then makes it explicit so that `upload` can start it.
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(jpg));
		ResolveInfo ri = mApp.getPackageManager().resolveActivity(send, 0);
		assertEquals(PreSearchClothesActivity.class.getName(), ri.activityInfo.name);
		send.setClassName(mApp, ri.activityInfo.name);
		SearchPicClothesActivity s = upload(send, "skipCut=0");
		assertEquals(jpg.getPath(), s.getIntent().getStringExtra("picPath"));
		ProductGridView grid = find(s, R.id.header_grid_view);
		assertTrue(Host.waitFor(() -> grid.getAdapter().getCount() > 3, 15000));
		ListAdapter ad = ((WrapperListAdapter) grid.getAdapter()).getWrappedAdapter();
		assertEquals("复古蓝色风衣", ((Product) ad.getItem(0)).getTitle());
		shot(s, "shared-results");
	}

	// ---- the category tab

	@Test
	public void categoryTabListsTilesAndStartsSearches() {
		MainTabActivity tab = Host.start(new Intent(mApp, MainTabActivity.class));
		CategoryActivity c = categoryTab(tab);
		AdapterView<?> cats = find(c, R.id.category_radiogroup), tiles = find(c, R.id.gridView1);
		// The category tab shows 4 categories and 6 tiles. Picking category 1 shows 8 tiles, and
		// tile 2 searches "毛衣" with the filter bar visible.
		assertEquals(4, cats.getAdapter().getCount());
		assertEquals(6, tiles.getAdapter().getCount());
		cats.performItemClick(cats.getAdapter().getView(1, null, cats), 1, 1);
		assertEquals(8, tiles.getAdapter().getCount());
		shot(tab, "category");
		tiles.performItemClick(null, 2, 2);
		Intent text = started(SearchTextActivity.class);
		assertEquals("毛衣", text.getStringExtra("keyword"));
		assertTrue(text.getBooleanExtra("isFileterVisible", false));

		c.findViewById(R.id.category_search).performClick();
		assertEquals("", started(SearchTextInputActivity.class).getStringExtra("keyword"));

		c.findViewById(R.id.search_photo_button).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.layoutTakePhoto).performClick();
		// Taking a photo starts the camera with an `EXTRA_OUTPUT` uri. A 200×266 JPEG written to
		// that path stands for the shot, and PreSearchClothesActivity receives that path.
		IntentForResult take = shadowOf(tab).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.intent.getAction());
		File shot = new File(((Uri) take.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		writeJpeg(shot, 0x9DF2F2, 200);
		shadowOf(tab).receiveResult(take.intent, Activity.RESULT_OK, null);
		assertEquals(shot.getPath(), started(PreSearchClothesActivity.class).getStringExtra("image_uri"));
	}

	@Test
	public void categoryTabFallsBackToDefaultsOffline() throws Exception {
		String params = System.getProperty("umeng.online.params");
		File empty = File.createTempFile("params", ".properties");
		// The online parameters property is pointed at an empty file, so the tab must use the
		// default category arrays from resources. The `finally` block restores the previous value.
		System.setProperty("umeng.online.params", empty.getPath());
		try {
			MainTabActivity tab = Host.start(new Intent(mApp, MainTabActivity.class));
			CategoryActivity c = categoryTab(tab);
			AdapterView<?> cats = find(c, R.id.category_radiogroup), tiles = find(c, R.id.gridView1);
			assertEquals(mApp.getResources().getStringArray(R.array.default_categorys_names).length, cats.getAdapter().getCount());
			String[] defaults = mApp.getResources().getStringArray(R.array.default_categorys);
			assertEquals(defaults.length, tiles.getAdapter().getCount());
			tiles.performItemClick(null, 0, 0);
			assertEquals(defaults[0], started(SearchTextActivity.class).getStringExtra("keyword"));
			shot(tab, "category-defaults");
		} finally {
			System.setProperty("umeng.online.params", params);
		}
	}

	// ---- the same-style list

	@Test
	public void sameStyleListSortsAndGoesToBuy() {
		SearchPicClothesActivity s = upload(new Intent(mApp, PreSearchClothesActivity.class)
				.putExtra("image_uri", picture(0xE5E539).getPath()), "skipCut=0");
		ProductGridView grid = find(s, R.id.header_grid_view);
		assertTrue(Host.waitFor(() -> grid.getAdapter().getCount() > 3, 15000));
		// Row 1 of the photo results is the same-style entry, which opens SameProductListActivity.
		tap(grid, 1);
		SameProductListActivity same = Host.start(started(SameProductListActivity.class));
		AdapterView<?> list = find(same, R.id.same_list);
		// The initial order, then the orders after sorting by price and by sales, are compared
		// title by title. Sorting by rank puts the deep rose-red T-shirt last.
		assertEquals(List.of("韩版修身黄色T恤", "韩版修身深玫红色T恤", "韩版修身浅天蓝色T恤"), titles(list));
		shot(same, "same-style");
		same.findViewById(R.id.sort_price).performClick();
		assertEquals(List.of("韩版修身浅天蓝色T恤", "韩版修身深玫红色T恤", "韩版修身黄色T恤"), titles(list));
		same.findViewById(R.id.sort_sales).performClick();
		assertEquals(List.of("韩版修身黄色T恤", "韩版修身浅天蓝色T恤", "韩版修身深玫红色T恤"), titles(list));
		assertTrue(((ToggleButton) same.findViewById(R.id.sort_sales)).isChecked());
		same.findViewById(R.id.sort_rank).performClick();
		assertEquals("韩版修身深玫红色T恤", titles(list).get(2));
		int mark = requests().size();
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// Tapping a row of the same-style list starts a buy, which is seen as a `/buy` request
		// carrying a `productId`.
		assertTrue(Host.waitFor(() -> since(mark, l -> l.contains("/buy?") && l.contains("productId=")), 10000));
	}

	// ---- the face PK screen (in the build; nothing opens it in this version)

	@Test
	public void facePkSharesOnlyAShownResultAndTakesANewPhotoAnyTime() {
		int mark = requests().size();
		SearchFaceActivity f = Host.start(new Intent(mApp, SearchFaceActivity.class).putExtra("image_uri", picture(0xE5E539).getPath()));
		// its photo uploading, no result shown yet: no share, and a new photo starts over
		f.findViewById(R.id.btnWechatMoments).performClick();
		// While the first photo is still uploading, the share button starts nothing.
		assertNull(shadowOf(f).getNextStartedActivity());
		MenuBuilder menu = new MenuBuilder(f);
		f.onCreateOptionsMenu(menu);
		// Options menu item 0 offers a new photo. Picking one starts over, so exactly two face
		// searches must be logged, one for each picture.
		f.onOptionsItemSelected(menu.getItem(0));
		ShadowDialog.getLatestDialog().findViewById(R.id.layoutPickPhoto).performClick();
		IntentForResult pick = shadowOf(f).getNextStartedActivityForResult();
		shadowOf(f).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(0x3939E5))));
		assertTrue(Host.waitFor(() -> requests().subList(mark, requests().size()).stream()
				.filter(l -> l.contains("/s?id=") && l.contains("feature=face")).count() == 2, 20000));
		Host.idleFor(500);
		shot(f, "face-pk");
		f.findViewById(R.id.btnWechatMoments).performClick();
		// Once a result is shown, sharing starts an activity whose `EXTRA_STREAM` points to a
		// non-empty PNG file.
		Uri png = shadowOf(f).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(new File(png.getPath()).length() > 0);
	}

	// ---- helpers

	/** The host's media scanner: Android turns a camera's file:// output into a scanned uri (MediaStore.scanFile) before starting the camera. */
	public static class MediaScanner extends android.content.ContentProvider {
		@Override
		public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			android.os.Bundle out = new android.os.Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		public boolean onCreate() {
			return true;
		}

		public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			return null;
		}

		public String getType(Uri u) {
			return null;
		}

		public Uri insert(Uri u, android.content.ContentValues v) {
			return null;
		}

		public int delete(Uri u, String s, String[] a) {
			return 0;
		}

		public int update(Uri u, android.content.ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	/** Opens PreSearchClothesActivity from the intent, waits for the upload and opens the results it starts. */
	private SearchPicClothesActivity upload(Intent pre, String field) {
		int mark = requests().size();
		Host.start(pre);
		// The progress dialog must already be showing right after the start. Once the results are
		// started it must be dismissed.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		Intent res = started(SearchPicClothesActivity.class, 20000);
		// The log line must show a POST to `/prepare` carrying a session id, the image,
		// `feature=clothes` and `field`, answered with 200.
		assertTrue(since(mark, l -> l.contains("POST shop.example /prepare?sid=") && l.contains("image=<")
				&& l.contains("feature=clothes") && l.contains(field) && l.endsWith("-> 200")));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNotNull(res.getStringExtra("decodedId"));
		return Host.start(res);
	}

	/** Drags the list up a screen at a time, as a finger would, until the condition holds. */
	private static void swipeUntil(View v, java.util.function.BooleanSupplier done) {
		Host.idleFor(500);
		// Each drag runs from three quarters of the height to one quarter, in five moves. For an
		// 800 px view, y0 = 600 and y1 = 200, and the second move lands at 600 - 400 * 2 / 5 =
		// 440.
		int x = v.getWidth() / 2, y0 = v.getHeight() * 3 / 4, y1 = v.getHeight() / 4;
		// At most 40 drags are made. After each one the test idles 300 ms and then waits 100 ms,
		// so the next page can load before `done` is checked. The last line allows 10 s more.
		for (int n = 0; n < 40 && !done.getAsBoolean(); n++) {
			long t = android.os.SystemClock.uptimeMillis();
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
			for (int i = 1; i <= 5; i++) {
				v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y0 - (y0 - y1) * i / 5, 0));
			}
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y1, 0));
			Host.idleFor(300);
			Host.waitFor(() -> false, 100);
		}
		assertTrue(Host.waitFor(done, 10000));
	}

	/** Lets pictures arrive and the screen lay out, then saves a picture of it. */
	private static void shot(Activity a, String name) {
		// The test idles, waits 1.5 s and idles again before the screenshot, so that pictures
		// loaded in the background appear in the image.
		Host.idleFor(500);
		Host.waitFor(() -> false, 1500);
		Host.idleFor(500);
		Host.screenshot(a, name);
	}

	/** Taps the third tab of the main screen and returns the category activity it shows. */
	private static CategoryActivity categoryTab(MainTabActivity tab) {
		TabHost host = find(tab, android.R.id.tabhost);
		// Index 2 is the third tab. The view it shows belongs to the activity the tab hosts, so
		// the context of `gridView1` is that CategoryActivity.
		host.getTabWidget().getChildTabViewAt(2).performClick();
		Host.idleFor(1000);
		return (CategoryActivity) host.getCurrentView().findViewById(R.id.gridView1).getContext();
	}

	private SearchTextInputActivity input(String keyword) {
		return Host.start(new Intent(mApp, SearchTextInputActivity.class).putExtra("keyword", keyword));
	}

	private void submit(String keyword, boolean confirm) {
		SearchTextInputActivity in = input("");
		edit(in).setText(keyword);
		// The two branches submit the keyword either through the action bar's confirm button or
		// through the keyboard's search action. Both must start SearchTextActivity with the
		// keyword.
		if (confirm) {
			bar(in).findViewById(R.id.confirm).performClick();
		} else {
			edit(in).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		}
		assertEquals(keyword, started(SearchTextActivity.class).getStringExtra("keyword"));
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T find(Activity a, int id) {
		return (T) a.findViewById(id);
	}

	private static void tap(ProductGridView grid, int row) {
		// Header views come first in the grid's positions, so row 0 means the first adapter row
		// after them.
		grid.performItemClick(null, grid.getHeaderViewsCount() + row, 0);
	}

	private static View bar(Activity a) {
		// Throws ClassCastException for an activity that is not a SherlockFragmentActivity.
		return ((com.actionbarsherlock.app.SherlockFragmentActivity) a).getSupportActionBar().getCustomView();
	}

	private static EditText edit(SearchTextInputActivity in) {
		return (EditText) bar(in).findViewById(R.id.search_come_edittext);
	}

	private static List<Product> products(AbsListView grid) {
		List<Product> l = new ArrayList<Product>();
		// The header wrapper is removed, and every item of the wrapped adapter is cast to Product.
		// Any non-product item would throw ClassCastException here.
		ListAdapter a = ((WrapperListAdapter) grid.getAdapter()).getWrappedAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			l.add((Product) a.getItem(i));
		}
		return l;
	}

	private static List<String> titles(AdapterView<?> list) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Builds a fresh view for each row instead of reading laid-out children, so rows that
			// are off screen are counted too.
			l.add(((TextView) list.getAdapter().getView(i, null, (ViewGroup) list).findViewById(R.id.same_title)).getText().toString());
		}
		return l;
	}

	private static List<String> requests() {
		return StandInServer.requests();
	}

	private static boolean since(int mark, Predicate<String> p) {
		List<String> l = requests();
		// `Math.min` turns a mark beyond the current log size into an empty range instead of an
		// IndexOutOfBoundsException.
		return l.subList(Math.min(mark, l.size()), l.size()).stream().anyMatch(p);
	}

	private static Intent started(Class<?> cls) {
		return started(cls, 3000);
	}

	/** The next activity of that class the app starts (others started meanwhile are passed over). */
	private static Intent started(Class<?> cls, long millis) {
		// A one-element array lets the lambda hand its result out. Each poll drains
		// `Host.nextStarted()` and drops intents for other classes, so a later call will not see
		// those intents.
		Intent[] found = new Intent[1];
		Host.waitFor(() -> {
			for (Intent i = Host.nextStarted(); i != null; i = Host.nextStarted()) {
				if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
					found[0] = i;
					return true;
				}
			}
			return false;
		}, millis);
		assertNotNull(cls.getSimpleName() + " not started", found[0]);
		return found[0];
	}

	/** A solid-colour JPEG in the app's cache dir, as a gallery pick or a camera shot would give. */
	private File picture(int rgb) {
		// The file name comes from the colour, so 0xE5E539 gives `pick_e5e539.jpg`, and asking
		// again for the same colour overwrites that file.
		File f = new File(mApp.getCacheDir(), "pick_" + Integer.toHexString(rgb) + ".jpg");
		writeJpeg(f, rgb, 240);
		return f;
	}

	private static void writeJpeg(File f, int rgb, int size) {
		f.getParentFile().mkdirs();
		// The height is four thirds of the width, so 240 gives 320. The alpha byte is forced to FF
		// for an opaque fill, and the JPEG is written at quality 90. Any write error is rethrown
		// unchecked.
		Bitmap b = Bitmap.createBitmap(size, size * 4 / 3, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xFF000000 | rgb);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
