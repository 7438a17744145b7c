/*
 * Reads the product and result extras from the launching intent and shows the result image,
 * decoded from its file, when a path is given. The back button closes the screen, and the buy
 * button hands the stored extras to TaobaoStrategy.redirect.
 */
package com.melletec.changeface.activity;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.melletec.R;
import com.melletec.lib.TutusoBaseFragmentActivity;
import com.melletec.util.TaobaoStrategy;

/**
 * Shows the merged change-face picture; the buy button goes to the product as the detail screen's
 * does.
 */
public class ImageShowActivity extends TutusoBaseFragmentActivity {
	private String tbId, buyUrl, openIdString, resultImgFilePath;
	private Boolean isTaobao;
	private int imageId, productId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must run before super.onCreate and setContentView, since window features cannot be
		// requested once content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_show);
		// The launching intent must carry extras; a missing string key gives null, and a missing
		// boolean or int key gives false or 0.
		tbId = getIntent().getExtras().getString("tbId");
		buyUrl = getIntent().getExtras().getString("buyUrl");
		isTaobao = getIntent().getExtras().getBoolean("isTaobao");
		imageId = getIntent().getExtras().getInt("imageId");
		productId = getIntent().getExtras().getInt("productId");
		openIdString = getIntent().getExtras().getString("openId");
		resultImgFilePath = getIntent().getExtras().getString("resultImgFilePath");
		if (resultImgFilePath != null) {
			mQ.id(R.id.image_show_result).image(BitmapFactory.decodeFile(resultImgFilePath));
		}
		mQ.id(R.id.btn_image_show_back).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mQ.id(R.id.bt_buy).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TaobaoStrategy.redirect(ImageShowActivity.this, tbId, buyUrl,
						isTaobao, imageId, productId, openIdString);
			}
		});
	}
}
