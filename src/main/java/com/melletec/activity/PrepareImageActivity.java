/*
 * Runs an image preparation request through the spice manager while a horizontal progress dialog
 * is shown, then passes the resulting decoded id to the subclass through onPrepareImage.
 * Subclasses call prepareImage with a path and an attribute map; it opens the dialog first and
 * then starts the request, whose listener dismisses that dialog on success. The dialog, the
 * current request, a background thread and the listener all share mDlgLoading, and cancelling the
 * dialog stops the request and leaves the screen.
 */
package com.melletec.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.octo.android.robospice.request.listener.RequestProgress;
import com.octo.android.robospice.request.listener.RequestStatus;
import com.readystatesoftware.notificationlog.Log;
import com.melletec.R;
import com.melletec.TutusoConfig;
import com.melletec.lib.PrepareImageRequest;
import com.melletec.lib.TutusoBaseFragmentActivity;
import com.melletec.lib.TutusoRequestListener;

import java.util.Map;

public abstract class PrepareImageActivity extends TutusoBaseFragmentActivity {
	private static final String TAG = PrepareImageActivity.class.getName();
	/**
	 * Kept so the dialog's cancel handler can stop the request in flight; each prepareImage call
	 * replaces it.
	 */
	private PrepareImageRequest mPrepareImageRequest;
	
	private final class PrepareImageRequestListener extends TutusoRequestListener {
		public PrepareImageRequestListener(Activity activity) {
			super(activity);
		}

		@Override
		public void onRequestSuccess(String decodedId) {
			mDlgLoading.dismiss();
			onPrepareImage(decodedId);
		}
		
		@Override
		public void onRequestProgressUpdate(RequestProgress progress) {
			switch (progress.getStatus()) {
	        	case LOADING_FROM_NETWORK:
	        		// The background thread already advances the bar to 95, so network progress
	        		// only takes effect from there; scaling by 0.99 turns a report of 100 into 99,
	        		// keeping the bar short of full until success dismisses the dialog.
	        		if (progress.getProgress() >= 95) {
	        			mDlgLoading.setProgress((int) (0.99 * progress.getProgress()));
	        		}
	        }
			
			super.onRequestProgressUpdate(progress);
		}
	}
	
	protected abstract void onPrepareImage(String decodedId);
	
    protected void prepareImage(String picPath, Map<String, String> map) {
    	Log.d(TAG, "upload :" + picPath + " " + map);
    	
    	// The dialog must exist before the request starts, since the listener and cancel handler
    	// dismiss it.
    	showLoadingDlg();
    	TutusoConfig.isChangeFace = false;
    	
    	mPrepareImageRequest = new PrepareImageRequest(picPath, map, this);
    	getSpiceManager().execute(mPrepareImageRequest, new PrepareImageRequestListener(this));
    }
    
    protected void showLoadingDlg() {
    	mDlgLoading = new ProgressDialog(this);

        mDlgLoading.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mDlgLoading.setTitle(R.string.pic_upload);
        mDlgLoading.setMax(100);
        mDlgLoading.setProgress(0);
        mDlgLoading.show();
        mDlgLoading.setCancelable(true);
        mDlgLoading.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancels through the spice manager and on the request object itself, then
				// navigates up, so a cancelled upload also closes this screen.
				getSpiceManager().cancel(mPrepareImageRequest);
				mDlgLoading.dismiss();
				if (mPrepareImageRequest != null) {
					mPrepareImageRequest.cancel();
				}
				NavigateUp();
			}
		});
        mDlgLoading.setCanceledOnTouchOutside(false);
        
        /* this will open a thread which in turn sleeps and increments the progress
         * 	until it reaches 95 */
        Thread thread = new Thread() {
			public void run() {
				try {
					// Adds one step every 50 ms, so starting from 0 it reaches 95 after about 4.75
					// seconds and then stops.
					while (mDlgLoading.getProgress() < 95) {
						mDlgLoading.setProgress(mDlgLoading.getProgress() + 1);
						sleep(50);
					}
				} catch (InterruptedException e) {
					/* this will close the loading dlg when an InterruptedException occurs */
					mDlgLoading.dismiss();
				}
			}
		};
		thread.start();
    }
    
    protected void closeLoadingDlg() {
    	// The null check lets this be called even when no dialog was ever shown.
    	if (mDlgLoading != null) {
    		mDlgLoading.dismiss();
    	}
    }
}
