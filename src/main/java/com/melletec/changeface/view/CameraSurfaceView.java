/*
 * Connects a SurfaceView to the shared CameraInterface. The preview starts, using DisplayUtil's
 * screen rate, once the surface reports its size, and the camera stops when the surface is
 * destroyed, so the camera's life follows the surface.
 */
package com.melletec.changeface.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.melletec.changeface.camera.CameraInterface;
import com.melletec.changeface.util.DisplayUtil;

public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback{
	SurfaceHolder mSurfaceHolder;
	Context mContext;
	private static final String TAG = "Seven";
	CameraInterface mCameraInterface;
	public CameraSurfaceView(Context context,AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mSurfaceHolder = getHolder();
		mSurfaceHolder.setFormat(PixelFormat.TRANSPARENT); 
        // Older Android versions need the push-buffers type for a camera preview surface; newer
        // versions set it on their own.
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);  
        mSurfaceHolder.addCallback(this);
        mCameraInterface = CameraInterface.getInstance();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i(TAG,"surfaceCreated...");
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		 Log.i(TAG,"surfaceChanged...");
		 // surfaceChanged always follows surfaceCreated with the real size, so the preview is
		 // started here and not on creation.
		 mCameraInterface.doStartPreview(holder,DisplayUtil.getScreenRate(mContext));
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i(TAG,"surfaceDestroyed...");
		CameraInterface.getInstance().doStopCamera();
	}

	public SurfaceHolder getSurfaceHolder(){
		return mSurfaceHolder;
	}
}
