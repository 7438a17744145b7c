package com.melletec.changeface.camera;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.TextView;

/**
 * The one camera of the change-face screens. getCameraNubStatus is the id of the camera opened
 * last (1 front, 0 back) and stays after doStopCamera, so a switch knows which one to open next.
 */
public class CameraInterface {
	private static final String TAG = "CameraInterface";
	private static final String[] FLASH_MODES = { Camera.Parameters.FLASH_MODE_OFF,
			Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_AUTO };
	private static final String[] FLASH_TEXTS = { "关闭", "打开", "自动" };
	private static CameraInterface mCameraInterface;
	private Camera mCamera;
	private boolean isPreviewing = false;
	private int mCameraNub = 1;

	private CameraInterface() {
	}

	public static synchronized CameraInterface getInstance() {
		if (mCameraInterface == null) {
			mCameraInterface = new CameraInterface();
		}
		return mCameraInterface;
	}

	public boolean doOpenCamera(int cameraId) {
		try {
			mCamera = Camera.open(cameraId);
		} catch (RuntimeException e) {
			Log.e(TAG, "open camera " + cameraId + " failed: " + e);
			mCamera = null;
		}
		if (mCamera == null) {
			return false;
		}
		mCameraNub = cameraId;
		return true;
	}

	public int getCameraNubStatus() {
		return mCameraNub;
	}

	/**
	 * Starts the preview on the holder, with preview and picture sizes whose width-to-height ratio
	 * is closest to the screen's (previewRate, height over width, as the camera is turned 90°).
	 */
	public void doStartPreview(SurfaceHolder holder, float previewRate) {
		if (mCamera == null) {
			return;
		}
		if (isPreviewing) {
			mCamera.stopPreview();
			isPreviewing = false;
		}
		try {
			Camera.Parameters params = mCamera.getParameters();
			params.setPictureFormat(ImageFormat.JPEG);
			Size pictureSize = getPropSize(params.getSupportedPictureSizes(), previewRate);
			if (pictureSize != null) {
				params.setPictureSize(pictureSize.width, pictureSize.height);
			}
			Size previewSize = getPropSize(params.getSupportedPreviewSizes(), previewRate);
			if (previewSize != null) {
				params.setPreviewSize(previewSize.width, previewSize.height);
			}
			List<String> focusModes = params.getSupportedFocusModes();
			if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			}
			mCamera.setParameters(params);
			mCamera.setDisplayOrientation(90);
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
			isPreviewing = true;
		} catch (IOException e) {
			Log.e(TAG, "start preview failed: " + e);
		} catch (RuntimeException e) {
			Log.e(TAG, "start preview failed: " + e);
		}
	}

	private Size getPropSize(List<Size> sizes, float rate) {
		Size best = null;
		if (sizes == null) {
			return null;
		}
		for (Size s : sizes) {
			if (best == null) {
				best = s;
				continue;
			}
			float d = Math.abs((float) s.width / s.height - rate);
			float bestD = Math.abs((float) best.width / best.height - rate);
			if (d < bestD - 0.01f || (Math.abs(d - bestD) <= 0.01f && s.width > best.width)) {
				best = s;
			}
		}
		return best;
	}

	/** Stops and releases the camera; does nothing when none is open. */
	public void doStopCamera() {
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		isPreviewing = false;
	}

	public void doTakePicture(PictureCallback callback) {
		if (mCamera != null && isPreviewing) {
			isPreviewing = false;
			mCamera.takePicture(null, null, callback);
		}
	}

	/** Moves to the next flash mode the camera supports (off, on, auto) and names it in the view. */
	public void doChangeFlashModel(TextView flashView) {
		if (mCamera == null) {
			return;
		}
		Camera.Parameters params = mCamera.getParameters();
		List<String> modes = params.getSupportedFlashModes();
		if (modes == null) {
			return;
		}
		int current = Arrays.asList(FLASH_MODES).indexOf(params.getFlashMode());
		for (int i = 1; i <= FLASH_MODES.length; i++) {
			int next = (Math.max(current, 0) + i) % FLASH_MODES.length;
			if (modes.contains(FLASH_MODES[next])) {
				params.setFlashMode(FLASH_MODES[next]);
				mCamera.setParameters(params);
				flashView.setText(FLASH_TEXTS[next]);
				return;
			}
		}
	}
}
