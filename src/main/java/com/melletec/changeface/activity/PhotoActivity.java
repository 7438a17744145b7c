/*
 * Lets the user line up a face image over a mask, then blends the result with a model image in
 * native code. Paths, the face box (fx1..fy2), the region box (bx1..by2), a scale, a resize rate
 * and pass-through IDs all arrive as intent extras. initView shows a PhotoSortrView scaled by
 * scale and shifted by moveX/moveY. The complete button runs MergeFaceTask, which snapshots that
 * view, saves it as JPEG, calls getChange to write resultImg.jpeg, and opens ImageShowActivity
 * with the result path. The static photoActivity points at the live instance until it is
 * destroyed.
 */
package com.melletec.changeface.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.melletec.R;
import com.melletec.changeface.view.PhotoSortrView;
import com.melletec.changeface.view.ProgressBarDialog;
import com.melletec.lib.TutusoBaseFragmentActivity;
import com.melletec.util.DevicesUtil;
import com.melletec.util.ImageUtil;
import com.melletec.util.UmengStatisticsUrl;

public class PhotoActivity extends TutusoBaseFragmentActivity {
	private AQuery mAQuery;
	private String maskFilePath, faceFileUrl, modelFilePath, resultImgFilePath,
			mergeImageFilePath, buyUrl;
	private int resizeRate, bx1, by1, bx2, by2, imageId, productId;
	private Bitmap maskBitmap;
	private float fx1, fy1, fx2, fy2, scale;
	private PhotoSortrView photoSortrView;
	float sx, sy;
	float moveY = 0, moveX = 0;
	private ProgressBarDialog dialog;
	/**
	 * Holds the running instance so other code can reach it; onDestroy clears it only if it still
	 * points to this one, so a newer instance is not wiped out.
	 */
	public static Activity photoActivity;
	private String tbId;
	private Boolean isTaobao;
	private boolean isGalleryImport = false;
	private String openIdString;
	private boolean valid;

	/**
	 * Each argument is stored under the extra key that onCreate reads back, so a renamed key here
	 * must be renamed there too.
	 */
	public static void startActivity(Context context, String faceFileUrl,
			String maskFilePath, float fx1, float fy1, float fx2, float fy2,
			float scale, int bx1, int by1, int bx2, int by2,
			String modelFilePath, String tbId, String buyUrl,
			Boolean isTaobao, int imageId, int productId,
			int layoutParamsLenth, boolean isGalleryImport, String openId,int resizeRate,boolean valid) {
		Intent in = new Intent(context, PhotoActivity.class);
		in.putExtra("maskFilePath", maskFilePath);
		in.putExtra("faceFileUrl", faceFileUrl);
		in.putExtra("modelFilePath", modelFilePath);
		in.putExtra("resizeRate", resizeRate);		
		in.putExtra("fx1", fx1);
		in.putExtra("fy1", fy1);
		in.putExtra("fx2", fx2);
		in.putExtra("fy2", fy2);
		in.putExtra("bx1", bx1);
		in.putExtra("by1", by1);
		in.putExtra("bx2", bx2);
		in.putExtra("by2", by2);
		in.putExtra("tbId", tbId);
		in.putExtra("buyUrl", buyUrl);
		in.putExtra("isTaobao", isTaobao);
		in.putExtra("imageId", imageId);
		in.putExtra("productId", productId);
		in.putExtra("scale", scale);
		in.putExtra("layoutParamsLenth", layoutParamsLenth);
		in.putExtra("isGalleryImport", isGalleryImport);
		in.putExtra("openId", openId);
		in.putExtra("valid", valid);
		context.startActivity(in);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before any content is set, so this call comes ahead
		// of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photochangeface);
		UmengStatisticsUrl.recordChangeFacePath(this,"换脸试衣调整页面");
		photoActivity = this;
		mAQuery = new AQuery(this);
		maskFilePath = (String) getIntent().getExtras().get("maskFilePath");
		faceFileUrl = (String) getIntent().getExtras().get("faceFileUrl");
		modelFilePath = (String) getIntent().getExtras().get("modelFilePath");
		isGalleryImport = getIntent().getExtras().getBoolean("isGalleryImport");
		resizeRate=getIntent().getExtras().getInt("resizeRate");
		fx1 = getIntent().getExtras().getFloat("fx1");
		fy1 = getIntent().getExtras().getFloat("fy1");
		fx2 = getIntent().getExtras().getFloat("fx2");
		fy2 = getIntent().getExtras().getFloat("fy2");
		bx1 = getIntent().getExtras().getInt("bx1");
		by1 = getIntent().getExtras().getInt("by1");
		bx2 = getIntent().getExtras().getInt("bx2");
		by2 = getIntent().getExtras().getInt("by2");
		scale = getIntent().getExtras().getFloat("scale");
		tbId = getIntent().getExtras().getString("tbId");
		buyUrl = getIntent().getExtras().getString("buyUrl");
		isTaobao = getIntent().getExtras().getBoolean("isTaobao");
		imageId = getIntent().getExtras().getInt("imageId");
		productId = getIntent().getExtras().getInt("productId");
		openIdString = getIntent().getExtras().getString("openId");
		valid=getIntent().getExtras().getBoolean("valid");	
		dialog = new ProgressBarDialog(this, R.style.PhotoOpenDialog);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.CENTER);
		window.setWindowAnimations(R.style.dialogAnim);
		initView();
	}

	private void initView() {
		photoSortrView = new PhotoSortrView(this);
		// The decoded mask size (px, py) sets the offsets below, and adjustFaceImg checks this
		// bitmap again before merging.
		maskBitmap = BitmapFactory.decodeFile(maskFilePath);
		mAQuery.id(R.id.btn_camera_back)
				.clicked(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}

				});
		sy = DevicesUtil.getDevicesDisplay(this).heightPixels;
		sx = DevicesUtil.getDevicesDisplay(this).widthPixels;
		float px = maskBitmap.getWidth();
		float py = maskBitmap.getHeight();
		float faceMoveY = 0;
		// The left side is the scaled face center, fy1 + (fy2 - fy1) / 2, times scale. Since sy/2
		// - (sy-py)/2 equals py/2, moveY is (py/2 - center) * scale. Example: py=800, fy1=300,
		// fy2=500, scale=2, sy=1200 gives 800 > 600, so moveY = (400 - 400) * 2 = 0.
		if (((fy1 + ((fy2 - fy1) / 2)) * scale) > sy / 2) {
			moveY = (sy / 2 - ((sy - py) / 2) - fy1 - (fy2 - fy1) / 2) * scale;
		} else {
			// In this case the scaled center is at or above mid-screen, and the view moves up by
			// that gap. faceMoveY is then minus the gap: center 200, scale 2, sy 1200 gives -(600
			// - 400) = -200. A non-zero value switches adjustImage to its other vertical start
			// point.
			moveY = (sy / 2 - ((sy - py) / 2) - fy1 - (fy2 - fy1) / 2) * scale
					- ((sy / 2) - ((fy1 + ((fy2 - fy1) / 2)) * scale));
			float moveY1 = (sy / 2 - ((sy - py) / 2) - fy1 - (fy2 - fy1) / 2)
					* scale;
			faceMoveY = moveY - moveY1;
		}
		// Same formula across the width: (px/2 - face center x) * scale.
		moveX = (sx / 2 - ((sx - px) / 2) - fx1 - (fx2 - fx1) / 2) * scale;
		adjustImage(faceFileUrl, faceMoveY);
		mAQuery.id(R.id.completeAdjust_btn)
				.clicked(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.show();
						// The argument is not read by doInBackground.
						new MergeFaceTask().execute("");
					}

				});
	}

	/**
	 * Runs the save and the native blend off the main thread while the progress dialog is shown,
	 * then moves on to the result screen.
	 */
	private class MergeFaceTask extends AsyncTask {
		private Bitmap mergeBitmap;

		@Override
		protected void onPreExecute() {
			// The view is captured on the main thread, which draws it; turning the cache off
			// discards the cached bitmap, so a copy of it is kept for the merge.
			photoSortrView.setDrawingCacheEnabled(true);
			mergeBitmap = Bitmap.createBitmap(photoSortrView.getDrawingCache());
			photoSortrView.setDrawingCacheEnabled(false);
		}

		@Override
		protected Object doInBackground(Object... params) {
			Log.i("photoSortrView", "Height:" + mergeBitmap.getHeight()
					+ "---Width:" + mergeBitmap.getWidth());
			// Saving the JPEG and the native getChange call both run here, on the worker thread.
			adjustFaceImg(mergeBitmap);
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			// Runs on the main thread. If adjustFaceImg skipped the merge because a bitmap was
			// null, resultImgFilePath was not set in this run.
			Intent intent = new Intent();
			intent.putExtra("tbId", tbId);
			intent.putExtra("buyUrl", buyUrl);
			intent.putExtra("isTaobao", isTaobao);
			intent.putExtra("imageId", imageId);
			intent.putExtra("productId", productId);
			intent.putExtra("openId", openIdString);
			intent.putExtra("resultImgFilePath", resultImgFilePath);
			intent.putExtra("valid", valid);
			intent.setClass(PhotoActivity.this, ImageShowActivity.class);
			startActivity(intent);
			dialog.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		if (photoActivity == this) {
			photoActivity = null;
		}
		super.onDestroy();
	}

	/**
	 * The merge runs only when the snapshot, the mask and the model image all decode. The snapshot
	 * is saved as "mergeFaceImg" in the external cache dir, and that path then feeds
	 * changeFaceColor.
	 */
	private void adjustFaceImg(Bitmap mergeBitmap) {
		Bitmap modelBitmap = BitmapFactory.decodeFile(modelFilePath);
		if (mergeBitmap != null && maskBitmap != null && modelBitmap != null) {
			mergeImageFilePath = ImageUtil.saveBitmap(getExternalCacheDir()
					.getAbsolutePath(), mergeBitmap, "mergeFaceImg", "jpeg");
			changeFaceColor();
		}
	}

	/**
	 * Implemented in the native library loaded by the static block. It takes the mask, merged and
	 * model image paths, the output path, the resize rate and the region box.
	 */
	public native int getChange(String maskImageFileUrl,
			String mergeImageUrl, String modelFileUrl,
			String resultImageFileUrl, int resizeRate, int bx1, int by1, int bx2,
			int by2);

	private void changeFaceColor() {
		// The output path is fixed, so each run overwrites the previous result.
		resultImgFilePath = getExternalCacheDir().getAbsolutePath()
				+ "/melletec/" + "resultImg.jpeg";
		getChange(maskFilePath, mergeImageFilePath,
				modelFilePath, resultImgFilePath, resizeRate, bx1, by1, bx2, by2);
	}

	/**
	 * Places the face inside the view. It is anchored at the box's horizontal center; vertically
	 * it uses the box center, or half the face height divided by scale minus 5 when move is
	 * non-zero and the image did not come from the gallery. Then the view is added to frame_pic
	 * and scaled and translated.
	 */
	private void adjustImage(String url, float move) {
		LinearLayout frameLayout = (LinearLayout) findViewById(R.id.frame_pic);
		float left = fx1 + ((fx2 - fx1) / 2);
		Bitmap faceBitmap = BitmapFactory.decodeFile(url);
		if (move != 0 && !isGalleryImport) {
			photoSortrView.init(this, faceBitmap, maskBitmap, left,
					(faceBitmap.getHeight() / 2 / scale) - 5, scale);
		} else {
			float top = fy1 + ((fy2 - fy1) / 2);

			photoSortrView.init(this, faceBitmap, maskBitmap, left, top, scale);
		}
		frameLayout.setGravity(Gravity.CENTER);
		frameLayout.addView(photoSortrView);
		photoSortrView.setScaleX(scale);
		photoSortrView.setScaleY(scale);
		photoSortrView.setTranslationX(moveX);
		photoSortrView.setTranslationY(moveY);
	}

	static {
		// Runs once when the class loads, so getChange is bound before any instance can call it.
		System.loadLibrary("com_melletec_changeface_activity_PhotoActivity");
	}
}
