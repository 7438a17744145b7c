/*
 * Base activity that works out one data bundle (mAllData) from saved state or the launching intent
 * and keeps it across state saves. It also applies a gender-based theme and an up-enabled action
 * bar. Up navigation uses the manifest parent when one is declared; otherwise it pops an
 * application-held parent stack that MarkParent fills before another activity is opened. A
 * SpiceManager runs from onStart to onDestroy, and an "ExitApp" broadcast finishes the activity.
 * Picked or captured photos are turned into a file path and, for search type 1, handed to
 * PreSearchClothesActivity.
 */
package com.melletec.lib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.NavUtils;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.octo.android.robospice.SpiceManager;
import com.readystatesoftware.notificationlog.Log;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;
import com.taobao.tae.sdk.callback.CallbackContext;
import com.umeng.analytics.MobclickAgent;
import com.melletec.R;
import com.melletec.TutusoApplication;
import com.melletec.TutusoConfig;
import com.melletec.activity.MainTabActivity;
import com.melletec.activity.MainTabActivityForMeiZu;
import com.melletec.activity.PhotoOpenDialog;
import com.melletec.activity.PreSearchClothesActivity;
import com.melletec.util.ImageUtil;

public class TutusoBaseFragmentActivity extends SherlockFragmentActivity {
	private static final String TAG = TutusoBaseFragmentActivity.class.getName();

	public static final String ALL_DATA = "all_extras_data";

	public final AQuery mQ = new AQuery(this);

	/**
	 * Static, so every subclass shares one bus; ThreadEnforcer.MAIN makes Otto reject use off the
	 * main thread.
	 */
	protected static Bus mBus = new Bus(ThreadEnforcer.MAIN);

	protected TutusoBaseFragmentActivity mThis = null;

	protected ProgressDialog mDlgLoading = null;

	/**
	 * Started in onStart and stopped in onDestroy; subclasses reach it through getSpiceManager.
	 */
	private SpiceManager mSpiceManager = new SpiceManager(TutusoSpiceService.class);

	/**
	 * Set by choosePhotoActivity and read in onActivityResult; only the value 1 leads to an
	 * action.
	 */
	private int mSearchType = 0;

	/**
	 * This bundle is saved under ALL_DATA, and MarkParent pushes it onto the parent stack so that
	 * up navigation can hand it back.
	 */
	protected Bundle mAllData;
	protected Uri mCaptureUri;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The order of sources is: the saved ALL_DATA bundle, else the whole saved state, else the
		// intent's ALL_DATA bundle, else all intent extras, else an empty bundle. NavigateUp sends
		// a parent's stored bundle under ALL_DATA, so the parent gets that bundle back intact.
		if (savedInstanceState != null) {
			if (savedInstanceState.getBundle(ALL_DATA) != null) {
				mAllData = savedInstanceState.getBundle(ALL_DATA);
			} else {
				mAllData = savedInstanceState;
			}
		} else {
			if (getIntent().getBundleExtra(ALL_DATA) != null) {
				mAllData = getIntent().getBundleExtra(ALL_DATA);
			} else if (getIntent().getExtras() != null) {
				mAllData = getIntent().getExtras();
			} else {
				mAllData = new Bundle();
			}
		}

		// The bundle is set before super.onCreate, so it is already in place while super restores
		// fragments.
		setAllData(mAllData);

		// super receives the whole saved state (null on a fresh start), so saved fragments are
		// restored.
		super.onCreate(savedInstanceState);

		// The female gender picks TutusoTheme; every other value picks TutusoThemeMale.
		if (TutusoConfig.getGender() == TutusoConfig.Female) {
			setTheme(R.style.TutusoTheme);
		} else {
			setTheme(R.style.TutusoThemeMale);
		}

		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayUseLogoEnabled(false);
			// Only the last of the two setDisplayShowTitleEnabled calls takes effect, so the title
			// is shown.
			actionBar.setDisplayShowTitleEnabled(true);
		}

		mThis = this;
	}

	public Bundle getAllData() {
		// Never returns null; mAllData can be null after onRestoreInstanceState when the ALL_DATA
		// key was missing.
		if (mAllData == null) {
			mAllData = new Bundle();
		}
		return mAllData;
	}

	public void setAllData(Bundle data) {
		mAllData = data;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// The action bar's home item goes to NavigateUp and returns true; every other item is left
		// to super.
		case android.R.id.home:
			NavigateUp();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	public void reportError(Throwable e, String errMsg) {

		// A null message falls back to the generic error text; e must not be null because its
		// message is logged.
		if (errMsg == null)
			errMsg = getString(R.string.error_unknow);
		Log.e(TAG, e.getMessage());

		Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
	}

	public void reportError(Throwable e) {
		String errMsg = getString(R.string.error_unknow);
		reportError(e, errMsg);
	}

	public void showTips(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	public void showShortTips(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	// new navigation method
	public void NavigateUp() {

		// A null intent means no parent is declared in the manifest. In that case the parent stack
		// is popped, and the popped entry's class and bundle rebuild the parent. An empty stack
		// falls back to the Meizu or the regular main tab activity.
		if (NavUtils.getParentActivityIntent(this) == null) {
			TutusoApplication app = (TutusoApplication) getApplication();
			TutusoApplication.ClassWithData parent = app.popParentActivity();
			if (parent != null) {
				Log.d(TAG, "navigate up: " + parent.getClazz().getName());
				Intent upIntent = new Intent(this, parent.getClazz());
				upIntent.putExtra(ALL_DATA, parent.getExtras());
				NavUtils.navigateUpTo(this, upIntent);

			} else if (TutusoConfig.isMeizuDevice(this)) {
				Log.d(TAG, "navigate up: " + MainTabActivityForMeiZu.class.getName());
				NavUtils.navigateUpTo(this, new Intent(this, MainTabActivityForMeiZu.class));
			} else {
				Log.d(TAG, "navigate up: " + MainTabActivity.class.getName());
				NavUtils.navigateUpTo(this, new Intent(this, MainTabActivity.class));
			}
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		} else {
			NavUtils.navigateUpFromSameTask(this);
		}
		// Runs after both branches, so leaving by up navigation uses the slide animation.
		backPendingTransition();
	}
	
	private void backPendingTransition() {
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
	
	// new navigation method
	public void finish() {
		super.finish();
		// An override of the transition takes effect only when it is called right after finish,
		// which is why it comes here.
		backPendingTransition();
	}

	// call this method before open new activity
	public void MarkParent(String sTitle) {

		// The title goes into mAllData before the push, so the parent gets it back when navigation
		// returns.
		mAllData.putString("title", sTitle);

		MarkParent();
	}

	public void MarkParent() {

		TutusoApplication app = (TutusoApplication) getApplication();

		Log.d(TAG, "navigate mark parent: " + this.getClass().getName());
		// pop a top navigationto give the new activity a choice to replace it.
		TutusoApplication.ClassWithData parent = app.popParentActivity();

		// same activity only push one parent
		if (parent == null) {
			// For an activity embedded in a host (getParent non-null), the host's class is
			// recorded, so navigation returns to the host.
			app.pushParentActivity((getParent() == null) ? this.getClass() : this.getParent().getClass(), mAllData);
		} else if (parent.getClazz().equals(this.getClass())) {
			app.pushParentActivity(this.getClass(), mAllData);
		} else {
			app.pushParentActivity(parent.getClazz(), parent.getExtras());
			app.pushParentActivity(this.getClass(), mAllData);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);

		// The receiver lets any resumed, not yet destroyed, activity close itself on the app-wide
		// "ExitApp" broadcast.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ExitApp");
		registerReceiver(broadcastReceiver, intentFilter);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {

		if (mSpiceManager.isStarted()) {
			mSpiceManager.shouldStop();
		}

		// The receiver is registered only in onResume, so it may not be registered here; the
		// exception from unregistering it is swallowed.
		try {
			unregisterReceiver(broadcastReceiver);
		} catch (Exception e) {
		}

		super.onDestroy();
	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			finish();
		}
	};

	protected String getRealPathFromURI(Uri contentUri) {
		String realPath = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			// This reads the media DATA column. With a null cursor the Uri's own path is used.
			// With no row, or with any exception, null is returned.
			Cursor cursor = this.getContentResolver().query(contentUri, proj, null, null, null);
			if (cursor != null) {

				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				if (cursor.moveToFirst()) {
					realPath = cursor.getString(column_index);
				}
				cursor.close();
			} else {
				realPath = contentUri.getPath();
			}

		} catch (Exception e) {

		}

		return realPath;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The Taobao SDK callback gets every result first, whatever the result code.
		CallbackContext.onActivityResult(requestCode, resultCode, data);
		Log.d("tutuso", "onActivityResult requestCode: " + requestCode);
		if (resultCode == Activity.RESULT_OK) {
			String imgPath = null;
			// A picked image is read from the returned Uri; a captured one from mCaptureUri, which
			// must be set through setCaptureUri first.
			if (requestCode == PhotoOpenDialog.SELECT_IMAGE_ACTIVITY_REQUEST_CODE) {
				imgPath = getRealPathFromURI(data.getData());
			} else if (requestCode == PhotoOpenDialog.CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE && mCaptureUri != null) {
				imgPath = mCaptureUri.getPath();
			}

			if (imgPath != null) {
				
				// The path returned by ImageUtil.getRotateImage is the one passed on.
				imgPath = ImageUtil.getRotateImage(imgPath);
				
				switch (mSearchType) {
				case 1:
					Intent intent = new Intent(this, PreSearchClothesActivity.class);
					intent.putExtra("image_uri", imgPath);
					intent.putExtra("type", 1);

					// NO_HISTORY keeps PreSearchClothesActivity off the back stack once the user
					// leaves it.
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					this.startActivity(intent);
					break;
				}
			}
		}

	}

	public void choosePhotoActivity(int type) {
		
		// An embedded activity hands the dialog to its host, which is cast to this class, so the
		// result and mSearchType belong to the host.
		TutusoBaseFragmentActivity parentActivity = (TutusoBaseFragmentActivity)this.getParent();
		if ( parentActivity != null ) {
			parentActivity.choosePhotoActivity(type);
		}  else {
			this.mSearchType = type;
			PhotoOpenDialog dlg = new PhotoOpenDialog(this, R.style.PhotoOpenDialog, type);
			dlg.show();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onStart() {

		// The manager is started before super.onStart and only when it is not already running, so
		// repeated starts do not restart it.
		if (!mSpiceManager.isStarted()) {
			mSpiceManager.start(this);
		}

		super.onStart();
	}
	
	public SpiceManager getSpiceManager() {
		return mSpiceManager;
	}

	
	public TutusoApplication getApp(){
		return (TutusoApplication) this.getApplication();
	}
	
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // onCreate looks for this key first when it rebuilds the activity.
        outState.putBundle(ALL_DATA, mAllData);
	}

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This overwrites whatever onCreate resolved; a missing key leaves mAllData null until
        // getAllData recreates it.
        mAllData = savedInstanceState.getBundle(ALL_DATA);
    }
    
    /**
     * This must be called before the camera is launched, because onActivityResult reads the
     * captured file's path from it.
     */
    public void setCaptureUri(Uri uri){
    	mCaptureUri = uri;
    }
}
