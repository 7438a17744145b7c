/*
 * Lets the user crop a picture again before an image search. The original picture at mPicPath is
 * shown next to the server-side result for mDecodedId, and tapping that result or the button sends
 * the picture to the system crop activity, which writes a new file. When the crop succeeds, that
 * file becomes mPicPath; it is displayed and passed to prepareImage with fixed attributes. The
 * onPrepareImage override turns a decoded id into a SearchPicClothesActivity launch that carries
 * the picture path and the search extras received at start.
 */
package com.melletec.activity;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.androidquery.AQuery;
import com.melletec.R;
import com.melletec.util.ContactConfig;
import com.melletec.util.MediaPathUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CropPictureActivity extends PrepareImageActivity {

	// the theme use for this activity
	public static int THEME = R.style.Theme_Sherlock_Light;
	// request code of the crop action
	public static final int PHOTORESULT = 3;
	public static final String IMAGE_UNSPECIFIED = "image/*";

	private String mDecodedId;
	private String mPicPath;
	// where the crop app writes; taken as mPicPath once the crop returns
	private String mCropPath;
	private String mFeature;
	private String mKeyword;
	private String mCat;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_crop_picture);

		// All five values come from the start extras; mPicPath must point to a local file, since
		// both crop triggers build a file Uri from it.
		final Bundle extras = getAllData();
		mDecodedId = extras.getString("decodedId");
		mPicPath = extras.getString("picPath");
		mFeature = extras.getString("feature");
		mKeyword = extras.getString("keyword");
		mCat = extras.getString("cat");

		ActionBar actionBar = getSupportActionBar();
		// make the application icon on navigation clickable
		actionBar.setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// AQuery loads the original picture with memory and file caching on and no target width.
		mQ.id(R.id.crop_before).image(mPicPath, true, true, 0, R.color.white);

		String cropImgUrl = ContactConfig.getSearchPicImgUrl(mDecodedId, this);

		mQ.id(R.id.crop_after).image(cropImgUrl, true, true, 0, R.color.white)
				.clicked(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The crop always starts from the current mPicPath, which becomes the
						// cropped file after a successful crop, so cropping again works on the
						// previous result.
						startPhotoZoom(Uri.fromFile(new File(mPicPath)));
					}
				});

		Button crop_btn = (Button) this.findViewById(R.id.crop_iv_button);
		crop_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startPhotoZoom(Uri.fromFile(new File(mPicPath)));
			}

		});

		this.initActionbarView();
	}

	/**
	 * Swaps the standard home and title for a custom bar whose back view finishes the activity;
	 * this replaces the home-as-up settings made in onCreate.
	 */
	private void initActionbarView() {
		View customNav = LayoutInflater.from(this).inflate(
				R.layout.actionbar_sameproductlist, null);
		customNav.findViewById(R.id.same_list_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						CropPictureActivity.this.finish();
					}
				});
		TextView tView = ((TextView) customNav.findViewById(R.id.same_list_title));
		tView.setText(getString(R.string.cut_ori_photo));

		ActionBar bar = getSupportActionBar();
		bar.setDisplayShowCustomEnabled(true);
		bar.setDisplayShowHomeEnabled(false);
		bar.setHomeButtonEnabled(false);
		bar.setDisplayHomeAsUpEnabled(false);
		bar.setDisplayShowTitleEnabled(false);
		bar.setCustomView(customNav);

	}

	/**
	 * handle the crop action result
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful crop is handled; on cancel mPicPath keeps its previous value.
		if (requestCode == PHOTORESULT && resultCode == RESULT_OK) {
			Map<String, String> attrs = new HashMap<String, String>();
			attrs.put("skipCut", "1");
			attrs.put("colorBalance", "0");
			attrs.put("returnMaskedImage", "1");

			// mCropPath was set in startPhotoZoom before the crop was launched, so it names the
			// file the crop app just wrote.
			mPicPath = mCropPath;
			mQ.id(R.id.crop_after).image(mPicPath, true, true, 0, R.color.white);
			prepareImage(mPicPath, attrs);

		}
	}

	/**
	 * crop the image with system provided crop action
	 */
	private void startPhotoZoom(Uri uri) {
		// Each crop gets a fresh output file, so an earlier crop result is never overwritten.
		Uri newOutUri = MediaPathUtil.getOutputMediaFileUri("crop");
		this.mCropPath = newOutUri.getPath();
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, IMAGE_UNSPECIFIED);
		intent.putExtra("crop", "true");

		intent.putExtra("noFaceDetection", true);
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

		intent.putExtra("return-data", false);

		intent.putExtra("output", newOutUri); // save the cropped image to a new file
		// Checks that some app handles the crop intent; with none installed the user gets a toast
		// and no activity is started.
		List<ResolveInfo> list = this.getPackageManager().queryIntentActivities(
				intent, 0);
		int size = list.size();
		if (size == 0) {
			Toast.makeText(this, getString(R.string.error_no_crop_app),
					Toast.LENGTH_SHORT).show();
			return;
		} else {
			startActivityForResult(intent, PHOTORESULT);
		}
	}

	@Override
	protected void onPrepareImage(String decodedId) {
		Intent intent = new Intent(this, SearchPicClothesActivity.class);
		intent.putExtra("picPath", mPicPath);
		intent.putExtra("decodedId", decodedId);
		intent.putExtra("keyword", mKeyword);
		intent.putExtra("feature", mFeature);
		intent.putExtra("cat", mCat);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);

	}

}
