/*
 * Robolectric tests of the change-face try-on, from the product detail screen through
 * CameraActivity, a gallery pick and PhotoActivity to the merged picture on ImageShowActivity,
 * against the test server. The private helpers build on one another: detail opens a detail screen,
 * toPhotoActivity goes on from it to PhotoActivity's intent, and merged goes on to
 * ImageShowActivity's intent, so later tests replay the earlier steps. The field mark holds a
 * position in the server's request log, and requested only searches lines after it, so a test sets
 * mark just before the action whose requests it checks. setUp starts the server and the spice
 * service before each test, and tearDown resets the share result so one test's share outcome does
 * not reach the next.
 */
package com.melletec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melletec.activity.ProductDetailActivity;
import com.melletec.changeface.activity.CameraActivity;
import com.melletec.changeface.activity.ImageShowActivity;
import com.melletec.changeface.activity.PhotoActivity;
import com.melletec.changeface.view.ProgressBarDialog;
import com.melletec.lib.ShareDeblockDialog;
import com.melletec.lib.ShareDialog;
import com.melletec.object.Product;
import com.umeng.socialize.controller.UMServiceFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/** The change-face try-on, from the product detail screen against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ChangeFaceTest {
	/** Product 101's face box in its model picture (catalog.txt), in model pixels. */
	private static final int BX1 = 110, BY1 = 30, BX2 = 180, BY2 = 110;
	/**
	 * Index into StandInServer.requests(); JUnit makes a new instance per test, so an unset mark
	 * is 0 and requested then searches the whole log.
	 */
	private int mark;

	@Before
	public void setUp() {
		Host.startServer();
		Host.bindSpiceService();
	}

	@After
	public void tearDown() {
		UMServiceFactory.setShareResult(UMServiceFactory.NOT_SHARED);
	}

	@Test
	public void buttonShowsOnlyForProductWithFace() throws Exception {
		// Taken before both detail screens, so requested sees the face requests of products 107
		// and 104.
		mark = StandInServer.requests().size();
		ProductDetailActivity withFace = detail(107);
		assertEquals(View.VISIBLE, withFace.findViewById(R.id.btn_change_face).getVisibility());
		assertEquals(View.VISIBLE, withFace.findViewById(R.id.demonstrationLayout).getVisibility());
		assertTrue(requested("/face_det/1070?")); // then the mask: the button shows once it is saved
		Host.screenshot(withFace, "detail-107");

		// Product 104 also asks for its face data, but no try-on button is shown and the loading
		// view is hidden.
		ProductDetailActivity without = detail(104);
		assertTrue(requested("/face_det/1040?"));
		assertEquals(View.GONE, without.findViewById(R.id.changeface_loading).getVisibility());
		assertEquals(View.GONE, without.findViewById(R.id.btn_change_face).getVisibility());
	}

	@Test
	public void fiveTriesThenUnlockDialogAndOnlyShareUnlocks() throws Exception {
		ProductDetailActivity d = detail(101);
		View button = d.findViewById(R.id.btn_change_face);
		// Each of the first five tries starts the camera; forResult removes each started intent,
		// so every check sees only the newest one.
		for (int i = 0; i < 5; i++) {
			button.performClick();
			assertCameraRequested(d);
		}
		// The sixth try starts nothing and shows the unlock dialog instead.
		button.performClick();
		assertNull(shadowOf(d).getNextStartedActivity());
		Dialog unlock = ShadowDialog.getLatestDialog();
		assertTrue(unlock instanceof ShareDeblockDialog && unlock.isShowing());
		assertTrue(text(unlock, R.id.shareapp_head).contains("试穿5次"));
		// The count text is read shortly after the dialog shows; after 4 s more, past the wait,
		// the shareapp_come button is visible.
		Host.idleFor(100);
		assertEquals("等待3秒", text(unlock, R.id.shareapp_count));
		Host.idleFor(4000);
		assertEquals(View.VISIBLE, unlock.findViewById(R.id.shareapp_come).getVisibility());
		// This button lets one more try through to the camera without sharing.
		unlock.findViewById(R.id.shareapp_come).performClick();
		assertCameraRequested(d);

		// The button still shows the unlock dialog; with the share result not yet set to success,
		// sharing fails and the next click still starts nothing.
		button.performClick();
		share(); // the share stand-in answers "not shared"
		assertEquals("分享失败", ShadowToast.getTextOfLatestToast());
		button.performClick();
		assertNull(shadowOf(d).getNextStartedActivity());

		// Once sharing answers 200, the app saves "share" under isShared and the button opens the
		// camera again.
		UMServiceFactory.setShareResult(200);
		share();
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		assertEquals("share", TutusoConfig.getPreference("isShared"));
		button.performClick();
		assertCameraRequested(d);
	}

	@Test
	public void galleryPictureOpensPhotoActivity() throws Exception {
		Intent photo = toPhotoActivity();
		assertEquals(PhotoActivity.class.getName(), photo.getComponent().getClassName());
		assertTrue(photo.getBooleanExtra("isGalleryImport", false));
		// The face box arrives scaled by resizeRate: BX1 = 110 becomes bx1 = 330 for a rate of 3.
		assertEquals(3, photo.getIntExtra("resizeRate", 0));
		assertEquals(BX1 * 3, photo.getIntExtra("bx1", 0));
		PhotoActivity a = Host.start(photo);
		// Idling lets the mask and face images load before the screenshot.
		Host.idleFor(500);
		Bitmap seen = BitmapFactory.decodeFile(Host.screenshot(a, "photo").getPath());
		// the mask (product 101's picture) at the side, the picked face through its hole in the middle
		assertTrue(diff(seen.getPixel(8, seen.getHeight() / 2), 0x9DF2F2) < 8);
		// The middle of the screen shows the face oval's skin colour (230, 180, 150), within 30
		// per channel.
		assertTrue(diff(seen.getPixel(seen.getWidth() / 2, seen.getHeight() / 2), Color.rgb(230, 180, 150)) < 30);
		// dragging the face up (in mask pixels) brings its mouth to the middle
		View face = ((ViewGroup) a.findViewById(R.id.frame_pic)).getChildAt(0);
		// Moving from y 100 to 60 drags the face 40 pixels up, bringing the mouth oval's colour
		// under the screen's centre.
		face.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		face.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 60, 0));
		face.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, 60, 0));
		seen = BitmapFactory.decodeFile(Host.screenshot(a, "photo-dragged").getPath());
		assertTrue(diff(seen.getPixel(seen.getWidth() / 2, seen.getHeight() / 2), Color.rgb(180, 50, 60)) < 30);
	}

	@Test
	public void mergeChangesModelInsideFaceBoxOnly() throws Exception {
		Intent show = merged();
		Bitmap result = BitmapFactory.decodeFile(show.getStringExtra("resultImgFilePath"));
		Bitmap model = BitmapFactory.decodeFile(new File(RuntimeEnvironment.getApplication()
				.getExternalCacheDir(), "modelBitmap.jpeg").getPath());
		// Equal widths mean the result is laid over the model picture pixel for pixel, so the
		// coordinates below compare directly.
		assertEquals(model.getWidth(), result.getWidth());
		int changed = 0, outside = 0;
		// Pixels inside the face box count as changed when one channel moves by more than 40;
		// outside, the largest difference is kept, with an 8-pixel band round the box left out so
		// blending at its edge is not counted.
		for (int y = 0; y < model.getHeight(); y++) {
			for (int x = 0; x < model.getWidth(); x++) {
				int d = diff(model.getPixel(x, y), result.getPixel(x, y));
				if (x >= BX1 && x < BX2 && y >= BY1 && y < BY2) {
					changed += d > 40 ? 1 : 0;
				} else if (x < BX1 - 8 || x >= BX2 + 8 || y < BY1 - 8 || y >= BY2 + 8) {
					outside = Math.max(outside, d);
				}
			}
		}
		// The box is 70 by 80 = 5600 pixels, so more than 280 must have changed.
		assertTrue(changed > (BX2 - BX1) * (BY2 - BY1) / 20);
		// Every pixel well outside the box must stay within 11 per channel of the model.
		assertTrue(outside < 12);
	}

	@Test
	public void resultScreenBuysTheProduct() throws Exception {
		ImageShowActivity a = Host.start(merged());
		Host.screenshot(a, "result");
		assertNotNull(((ImageView) a.findViewById(R.id.image_show_result)).getDrawable());
		// Marked after the result screen has loaded, so only requests from the buy click are
		// searched.
		mark = StandInServer.requests().size();
		a.findViewById(R.id.bt_buy).performClick();
		// Polls for up to 5 s for the buy request with the image and product ids of product 101.
		assertTrue(Host.waitFor(() -> requested("/buy?imageId=1010&productId=101&"), 5000));
	}

	// ---- the path through the screens

	private static ProductDetailActivity detail(int id) throws Exception {
		// The product is handed over as the "product" extra, built by ProductDetailTest.product.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductDetailActivity.class);
		intent.putExtra("product", ProductDetailTest.product(id));
		ProductDetailActivity d = Host.start(intent);
		// waitFor's result is not checked here, so after a 10 s timeout the screen is still
		// returned and the caller's own checks fail.
		Host.waitFor(() -> d.findViewById(R.id.changeface_loading).getVisibility() == View.GONE, 10000);
		return d;
	}

	private static Intent assertCameraRequested(Activity a) {
		ShadowActivity.IntentForResult started = forResult(a);
		// The camera must be started for a result with request code 10007; the intent is returned
		// so toPhotoActivity can start the camera.
		assertEquals(CameraActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(10007, started.requestCode);
		return started.intent;
	}

	/** The activity last started for a result (taken off both of Robolectric's lists). */
	private static ShadowActivity.IntentForResult forResult(Activity a) {
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertNotNull(started);
		// The same intent must also be next on the started-activities list; reading it removes it,
		// so a later getNextStartedActivity sees only newer starts.
		assertTrue(started.intent.filterEquals(shadowOf(a).getNextStartedActivity()));
		return started;
	}

	private static void share() {
		// Needs the unlock dialog as the latest dialog; its share text opens ShareDialog, and the
		// idle lets the result toast appear.
		ShadowDialog.getLatestDialog().findViewById(R.id.shareapp_text).performClick();
		Dialog share = ShadowDialog.getLatestDialog();
		assertTrue(share instanceof ShareDialog);
		share.findViewById(R.id.share_weixin).performClick();
		Host.idleFor(100);
	}

	/** Product 101's camera screen, then a face picked from the gallery: the intent for PhotoActivity. */
	private static Intent toPhotoActivity() throws Exception {
		ProductDetailActivity d = detail(101);
		d.findViewById(R.id.btn_change_face).performClick();
		CameraActivity cam = Host.start(assertCameraRequested(d));
		// The camera screen loads the model picture; the screenshots are taken before and after a
		// further 2.5 s idle.
		assertTrue(Host.waitFor(() -> cam.findViewById(R.id.camera_loading).getVisibility() == View.GONE, 10000));
		Host.screenshot(cam, "camera-model");
		Host.idleFor(2500);
		Host.screenshot(cam, "camera-mask");
		cam.findViewById(R.id.btn_import_pic).performClick();
		// The import button must start a gallery pick for a result with request code 101.
		ShadowActivity.IntentForResult pick = forResult(cam);
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(101, pick.requestCode);
		File face = facePicture();
		// Handing back the face file's Uri as the picked item makes the camera screen start
		// PhotoActivity.
		shadowOf(cam).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(face)));
		Intent photo = shadowOf(cam).getNextStartedActivity();
		// PhotoActivity gets the picked file's path in faceFileUrl.
		assertEquals(face.getPath(), photo.getStringExtra("faceFileUrl"));
		return photo;
	}

	/** Confirms the face on PhotoActivity: the intent for ImageShowActivity with the merged picture. */
	private static Intent merged() throws Exception {
		PhotoActivity a = Host.start(toPhotoActivity());
		// Confirming starts the merge behind a progress dialog.
		a.findViewById(R.id.completeAdjust_btn).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressBarDialog && ShadowDialog.getLatestDialog().isShowing());
		Intent[] show = new Intent[1];
		// The array lets the lambda keep the started intent; the merge is given up to 15 s.
		assertTrue(Host.waitFor(() -> (show[0] = shadowOf(a).getNextStartedActivity()) != null, 15000));
		assertEquals(ImageShowActivity.class.getName(), show[0].getComponent().getClassName());
		assertEquals(101, show[0].getIntExtra("productId", 0));
		// The progress dialog is closed once the result screen is started.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		return show[0];
	}

	/** A picture of a face as a gallery holds it: skin oval, sunglasses and a wide mouth on a grey wall. */
	private static File facePicture() throws Exception {
		// The oval spans x 40 to 280 and y 70 to 400, the lenses sit at y 170 to 235 and the mouth
		// at y 295 to 345, so the screen's middle and the dragged position fall on known colours.
		Bitmap b = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawColor(Color.rgb(120, 120, 130));
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(Color.rgb(230, 180, 150));
		c.drawOval(40, 70, 280, 400, p);
		p.setColor(Color.rgb(40, 30, 30));
		c.drawOval(70, 170, 155, 235, p);
		c.drawOval(165, 170, 250, 235, p);
		c.drawRect(150, 190, 170, 200, p);
		p.setColor(Color.rgb(180, 50, 60));
		c.drawOval(100, 295, 220, 345, p);
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery_face.jpg");
		// try-with-resources closes the stream once the JPEG is written.
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		return f;
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/** Whether the server received the request since the test's mark. */
	private boolean requested(String part) {
		List<String> r = StandInServer.requests();
		// Only lines after mark are searched, and any line containing part counts as a match.
		return r.subList(mark, r.size()).stream().anyMatch(l -> l.contains(part));
	}

	private static int diff(int a, int b) {
		// The difference is the largest of the three channel gaps, alpha ignored: (230, 180, 150)
		// against (200, 190, 150) gives 30.
		return Math.max(Math.abs(Color.red(a) - Color.red(b)), Math.max(Math.abs(Color.green(a) - Color.green(b)),
				Math.abs(Color.blue(a) - Color.blue(b))));
	}
}
