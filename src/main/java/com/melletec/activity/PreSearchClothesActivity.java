/*
 * Takes an image either shared into the app (a send intent whose stream URI is turned into a file
 * path) or passed in as a path under "image_uri", shows it, and hands it to prepareImage with
 * attributes asking for clothes processing. When preparation succeeds, onPrepareImage opens
 * SearchPicClothesActivity with the returned decoded id and the same image path.
 */
package com.melletec.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.readystatesoftware.notificationlog.Log;
import com.melletec.R;

import java.util.HashMap;
import java.util.Map;

public class PreSearchClothesActivity extends PrepareImageActivity {
	private static final String TAG = PreSearchClothesActivity.class.getName();
	private String mPicPath;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_pre_search_clothes);
    	
    	Intent intent = getIntent();
        String action = intent.getAction();
        // A send intent carries the image as a URI in EXTRA_STREAM, so it must be resolved to a
        // real path; any other action expects the path already in the extras.
        if (Intent.ACTION_SEND.equals(action)) {
        	Uri uri = getAllData().getParcelable(Intent.EXTRA_STREAM);
            mPicPath = getRealPathFromURI(uri);
            Log.d(TAG, "take photo path: " + mPicPath);
        } else {
        	mPicPath = getAllData().getString("image_uri");
        	Log.d(TAG, "pick photo path: " + mPicPath);
        }
        
        getSupportActionBar().hide();
        
        // Without a path there is nothing to display or prepare, so the error is reported and no
        // request is started.
        if (mPicPath == null) {
        	reportError(new Exception("picPath is null"));
        } else {
			mQ.id(R.id.imageView).image(mPicPath);
	        
	        Map<String, String> attrs = new HashMap<String, String>(1);
	        attrs.put("feature", "clothes");
	        attrs.put("skipCut", "0");
	        attrs.put("colorBalance", "1");
	        attrs.put("returnMaskedImage", "1");
	        prepareImage(mPicPath, attrs);
        }
	}

	@Override
	protected void onPrepareImage(String decodedId) {
		Intent intent = new Intent(this, SearchPicClothesActivity.class);
		intent.putExtra("decodedId", decodedId);
		// The same path is forwarded so the search screen works with the image that was just
		// prepared.
		intent.putExtra("picPath", mPicPath);
		startActivity(intent);
	}
}
