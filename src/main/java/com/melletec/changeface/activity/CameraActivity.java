/*
 * Runs the face-swap camera screen. onCreate reads the model image URL, mask file, mask location
 * and product extras from the intent, then loads the model image asynchronously. When loading
 * completes, the image is saved to the external cache and init scales and animates the model and
 * mask views and wires the buttons. A photo comes from the camera (onPictureTaken) or the gallery
 * (onActivityResult), and either way it is forwarded to PhotoActivity with the same mask geometry,
 * scale and zoomRate. The shared CameraInterface singleton is stopped and reopened in onResume,
 * switched in onClick, and stopped in onDestroy.
 */
package com.melletec.changeface.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;
import com.melletec.R;
import com.melletec.activity.PhotoOpenDialog;
import com.melletec.changeface.camera.CameraInterface;
import com.melletec.changeface.util.DisplayUtil;
import com.melletec.changeface.view.CameraSurfaceView;
import com.melletec.lib.TutusoBaseFragmentActivity;
import com.melletec.lib.animation.AnimationUtil;
import com.melletec.util.DevicesUtil;
import com.melletec.util.ImageUtil;
import com.melletec.util.MediaPathUtil;
import com.melletec.util.StringUtil;
import com.melletec.util.UmengStatisticsUrl;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class CameraActivity extends TutusoBaseFragmentActivity implements View.OnClickListener, Camera.PictureCallback {
	/**
	 * Static handle to the live instance. onDestroy clears it only while it still points at that
	 * instance, so a newer instance's reference survives.
	 */
	public static Activity cameareActivity;
	private CameraSurfaceView surfaceView = null;
	private ImageButton mSwitchBtn, mCameraBtn;
	private TextView mFlashTv;
	private ImageView mFlashImg, maskView, modelMaskView;
	/**
	 * Stays -1 until initCameraViewParams sets it; onClick passes it to doStartPreview.
	 */
	private float previewRate = -1f;
	private CameraInterface cameraInterfaceInstance;

	private String modelImgUrl, maskFilePath, modelFilePath, faceFileUrl,
			tbId, buyUrl;
	/**
	 * The first four parsed mask-location values are floats and the last four are ints. init
	 * multiplies all eight by zoomRate when it enlarges the mask, and both capture paths forward
	 * the scaled values.
	 */
	private float fx1, fy1, fx2, fy2, scale;
	private int imageId, productId, layoutParamsLenth;
	/**
	 * Stays 1 unless init enlarges the mask.
	 */
	private int bx1, by1, bx2, by2, zoomRate = 1;
	private Boolean isTaobao;
	private boolean valid;
	private String maskLoc, openIdString;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, because the framework rejects window features requested
		// after content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		cameareActivity = this;
		UmengStatisticsUrl.recordDetail(this,
				getString(R.string.info_changeface));
		UmengStatisticsUrl.recordChangeFacePath(this, "换脸试衣页面");
		cameraInterfaceInstance = CameraInterface.getInstance();
		modelImgUrl = (String) (getIntent().getExtras().get("modelImgUrl"));
		maskFilePath = getIntent().getExtras().getString("maskFilePath");
		maskLoc = getIntent().getExtras().getString("maskLoc");
		tbId = getIntent().getExtras().getString("tbId");
		buyUrl = getIntent().getExtras().getString("buyUrl");
		isTaobao = getIntent().getExtras().getBoolean("isTaobao");
		imageId = getIntent().getExtras().getInt("imageId");
		productId = getIntent().getExtras().getInt("productId");
		openIdString = getIntent().getExtras().getString("openId");
		valid=getIntent().getExtras().getBoolean("valid");
		// Needs at least eight entries. The last four must be whole-number text, or
		// Integer.valueOf throws NumberFormatException.
		String loc[] = StringUtil.getMaskLoction(maskLoc);
		fx1 = Float.valueOf(loc[0]);
		fy1 = Float.valueOf(loc[1]);
		fx2 = Float.valueOf(loc[2]);
		fy2 = Float.valueOf(loc[3]);
		bx1 = Integer.valueOf(loc[4]);
		by1 = Integer.valueOf(loc[5]);
		bx2 = Integer.valueOf(loc[6]);
		by2 = Integer.valueOf(loc[7]);

		setContentView(R.layout.camera);
		maskView = (ImageView) findViewById(R.id.image_mask);
		modelMaskView = (ImageView) findViewById(R.id.model_mask);
		surfaceView = (CameraSurfaceView) findViewById(R.id.camera_surfaceview);
		// Screen size is read before loadImage starts, so init can use sx and sy when the
		// completion callback calls it.
		sy = DevicesUtil.getDevicesDisplay(this).heightPixels;
		sx = DevicesUtil.getDevicesDisplay(this).widthPixels;
		// The failure and cancel callbacks are empty. In those cases init never runs, and the
		// capture, gallery and back buttons get no listeners.
		ImageLoader.getInstance().loadImage(modelImgUrl,
				new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {

					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {

					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						modelFilePath = ImageUtil.saveBitmap(
								getExternalCacheDir().getAbsolutePath(),
								loadedImage, "modelBitmap", "jpeg");
						init();
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {

					}
				});
		initCameraViewParams();
	}

	float sx, sy;

	/**
	 * Sizes the preview surface to the full screen metrics and records the matching preview ratio.
	 */
	private void initCameraViewParams() {
		ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
		Point p = DisplayUtil.getScreenMetrics(this);
		params.width = p.x;
		params.height = p.y;
		previewRate = DisplayUtil.getScreenRate(this); // 默认全屏的比例预览
		surfaceView.setLayoutParams(params);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Stops the camera before opening camera 1. If opening fails, the activity finishes with
		// result code 10007; otherwise it sets RESULT_OK.
		cameraInterfaceInstance.doStopCamera();
		if (!cameraInterfaceInstance.doOpenCamera(1)) {
			setResult(10007);
			finish();
		} else {
			setResult(RESULT_OK);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// No returned data means the gallery pick produced nothing, so camera 1 is reopened and
		// nothing is forwarded.
		if (data == null) {
			if (cameraInterfaceInstance != null) {
				cameraInterfaceInstance.doStopCamera();
				cameraInterfaceInstance.doOpenCamera(1);
			}
			return;
		}

		String localPath = getRealPathFromURI(data.getData());
		// The gallery image goes through getRotateImage and is forwarded with the flag true, where
		// the camera path passes false.
		localPath = ImageUtil.getRotateImage(localPath);
		PhotoActivity.startActivity(this, localPath, maskFilePath, fx1, fy1,
				fx2, fy2, scale, bx1, by1, bx2, by2, modelFilePath, tbId,
				buyUrl, isTaobao, imageId, productId, layoutParamsLenth, true,
				openIdString, zoomRate,valid);
	}

	/**
	 * Needs modelFilePath to be saved and sx and sy to be set. It fits both images so their face
	 * boxes fill 80% of the screen, animates the model into place, swaps to the mask view, then
	 * attaches the button listeners.
	 */
	private void init() {
		Bitmap modelBitmap = BitmapFactory.decodeFile(modelFilePath);
		Bitmap maskBitmap = BitmapFactory.decodeFile(maskFilePath);
		float modelHeight = modelBitmap.getHeight();
		float modelWidth = modelBitmap.getWidth();
		// Example: bx1=100 and bx2=240 give faceWidth 70, which is below 80. zoomRate becomes
		// round(120/70.0)=2, the mask is enlarged 2x and saved as PNG, and all eight coordinates
		// double.
		int faceWidth = (bx2 - bx1) / 2;
		// 计算口罩和模特人脸宽度,确保双方人脸在同一尺度PK
		if (faceWidth < 80) {
			zoomRate = Math.round(120f / faceWidth);
			maskBitmap = ImageUtil.zoomImage(maskBitmap, zoomRate, zoomRate);
			maskFilePath = ImageUtil.saveBitmap(
					getExternalCacheDir().getAbsolutePath(), maskBitmap,
					"maskBitmap2", "png");
			fx1 *= zoomRate;
			fy1 *= zoomRate;
			fx2 *= zoomRate;
			fy2 *= zoomRate;
			bx1 *= zoomRate;
			by1 *= zoomRate;
			bx2 *= zoomRate;
			by2 *= zoomRate;
		}
		maskView.setVisibility(View.GONE);
		modelMaskView.setImageBitmap(modelBitmap);
		mQ.id(R.id.camera_loading).visibility(View.GONE);

		float modelfx1, modelfy1, modelfx2, modelfy2;
		// Dividing by zoomRate returns to model-image coordinates. bx1/zoomRate is integer
		// division, so a zoomed bx1 of 200 with zoomRate 2 gives 100.
		modelfx1 = fx1 / zoomRate + bx1 / zoomRate;
		modelfy1 = fy1 / zoomRate + by1 / zoomRate;
		modelfx2 = bx1 / zoomRate + fx2 / zoomRate;
		modelfy2 = by1/zoomRate + fy2/zoomRate;
		// Takes the smaller of the width and height fits. Example: sx=1080 with a box 270 wide
		// gives 3.2, and sy=1920 with a box 400 high gives 3.84, so modelScale is 3.2.
		float scale1 = (float) ((sx / (modelfx2 - modelfx1)) * 0.8);
		float scale2 = (float) ((sy / (modelfy2 - modelfy1)) * 0.8);
		float modelScale = scale2 > scale1 ? scale1 : scale2;

		float maskMove = 0f;// 移动的大小
		// my1 is the face box's vertical centre. If that centre, once scaled, lies below half the
		// screen height, isModelEdge is set and the plain offset is used; otherwise the remaining
		// gap to the screen middle is also subtracted.
		float my1 = modelfy1 + (modelfy2 - modelfy1) / 2f;
		boolean isModelEdge = false;
		// 防止放大之后头部或者中心超过手机上，移动到屏幕中间
		if (my1 * modelScale > sy / 2f) {
			isModelEdge = true;
			// Screen centre minus the image's top when vertically centred minus the face centre.
			// Example: sy=1920, modelHeight 800, modelfy1 300 and modelfy2 500 give
			// 960-560-300-100=0.
			maskMove = sy / 2 - (sy - modelHeight) / 2f - modelfy1 - (modelfy2-modelfy1) / 2f;
			maskMove *= modelScale;
		} else {
			maskMove = sy / 2 - (sy - modelHeight) / 2f - modelfy1 - (modelfy2-modelfy1) / 2f;
			maskMove *= modelScale;
			maskMove -= sy / 2 - my1 * modelScale;
		}
		float unmaskMoveX =0f;
		// The same centring horizontally, using modelWidth, scaled by modelScale.
		unmaskMoveX = sx / 2f - (sx - modelWidth) / 2f - modelfx1 - (modelfx2-modelfx1) / 2f;
		unmaskMoveX *= modelScale;
		float maskHeight = maskBitmap.getHeight();
		float maskWidth = maskBitmap.getWidth();
		// Uses the already-zoomed fx and fy, so the mask scale accounts for any enlargement by
		// zoomRate. This scale is forwarded to PhotoActivity.
		scale1 = (float) ((sx / (fx2 - fx1)) * 0.8);
		scale2 = (float) ((sy / (fy2 - fy1)) * 0.8);
		maskView.setImageBitmap(maskBitmap);
		scale = scale2 > scale1 ? scale1 : scale2;
		float maskSY = sy / 2 - (sy - maskHeight) / 2f - fy1 - (fy2-fy1)
				/ 2f;
		float my = fy1 + (fy2 - fy1) / 2f;
		boolean isMaskEdge = false;
		// 防止放大之后头部或者中心超过手机上，移动到屏幕中间
		if (my * scale > sy / 2f) {
			isMaskEdge = true;
			maskSY *= scale;
		} else {
			maskSY *= scale;
			maskSY -= sy / 2 - my * scale;
		}
		// Horizontal centring offset for the mask, scaled by scale.
		float unmaskX = sx / 2 - (sx - maskWidth) / 2f - fx1- (fx2-fx1) / 2f;
		unmaskX *= scale;
		AnimationUtil.loadScaleXAnimation(modelMaskView, 1500, modelScale);
		AnimationUtil.loadScaleYAnimation(modelMaskView, 1500, modelScale);
		// The model's vertical move depends on which centres were flagged as edge cases. It also
		// subtracts by1*scale when neither was flagged, or adds maskSY-90 when only the model was
		// flagged.
		if ((!isMaskEdge && !isModelEdge)) {
			AnimationUtil.loadTranslationYAnimation(modelMaskView, 1500,
					maskMove - by1 * scale);
		} else if (!isMaskEdge && isModelEdge) {
			AnimationUtil.loadTranslationYAnimation(modelMaskView, 1500,
					maskMove + maskSY - 90);
		} else {
			AnimationUtil.loadTranslationYAnimation(modelMaskView, 1500,
					maskMove);
		}
		AnimationUtil.loadTranslationXAnimation(modelMaskView, 1500,
				unmaskMoveX);

		AnimationUtil.loadScaleXAnimation(maskView, 1500, scale);
		AnimationUtil.loadScaleYAnimation(maskView, 1500, scale);
		AnimationUtil.loadTranslationXAnimation(maskView, 1500, unmaskX);
		AnimationUtil.loadTranslationYAnimation(maskView, 1500, maskSY);
		// The 2000 ms delay outlasts the 1500 ms animations, so the model view is hidden and the
		// mask shown only after they finish.
		modelMaskView.postDelayed(new Runnable() {
			@Override
			public void run() {
				modelMaskView.setVisibility(View.GONE);
				maskView.setVisibility(View.VISIBLE);
				findViewById(R.id.black_mask).setVisibility(View.GONE);
			}
		}, 2000);
		mSwitchBtn = (ImageButton) findViewById(R.id.switch_btn);
		mSwitchBtn.setOnClickListener(this);

		mFlashTv = (TextView) findViewById(R.id.flash_btn);
		mFlashImg = (ImageView) findViewById(R.id.flash_img);
		mFlashTv.setOnClickListener(this);
		mFlashImg.setOnClickListener(this);

		mCameraBtn = (ImageButton) findViewById(R.id.camera_btn);
		mCameraBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Passing this as the PictureCallback routes the captured bytes to
					// onPictureTaken. A RuntimeException is reported to analytics instead of
					// propagating.
					cameraInterfaceInstance.doTakePicture(CameraActivity.this);
				} catch (RuntimeException e) {
					MobclickAgent.reportError(CameraActivity.this, "相机拍照有问题"
							+ e);
				}
			}
		});
		ImageButton galaryBtn = (ImageButton) findViewById(R.id.btn_import_pic);
		galaryBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK);
				// The picked image comes back through onActivityResult under
				// SELECT_IMAGE_ACTIVITY_REQUEST_CODE.
				Uri uri = Uri.parse("file://"
						+ MediaPathUtil.getOutputMediaFilePath());
				intent.setDataAndType(uri, "image/*");
				startActivityForResult(intent, PhotoOpenDialog.SELECT_IMAGE_ACTIVITY_REQUEST_CODE);

			}
		});
		findViewById(R.id.btn_camera_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes immediately without the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.switch_btn) { // 切换前后摄像头
			cameraInterfaceInstance.doStopCamera();
			SurfaceHolder holder = surfaceView.getSurfaceHolder();
			// A status of 0 opens camera 1 and hides the flash controls. Any other status opens
			// camera 0 and shows them. The preview restarts on the same holder either way.
			if (cameraInterfaceInstance.getCameraNubStatus() == 0) {
				cameraInterfaceInstance.doOpenCamera(1);
				cameraInterfaceInstance.doStartPreview(holder, previewRate);
				mFlashTv.setVisibility(View.GONE);
				mFlashImg.setVisibility(View.GONE);
			} else {
				cameraInterfaceInstance.doOpenCamera(0);
				cameraInterfaceInstance.doStartPreview(holder, previewRate);
				mFlashTv.setVisibility(View.VISIBLE);
				mFlashImg.setVisibility(View.VISIBLE);
			}
		} else if (v.getId() == R.id.flash_btn || v.getId() == R.id.flash_img) { // 切换闪光灯
			cameraInterfaceInstance.doChangeFlashModel(mFlashTv);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the camera singleton so it is not held after the screen closes.
		cameraInterfaceInstance.doStopCamera();
		if (cameareActivity == this) {
			cameareActivity = null;
		}
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		// A status of 1 rotates 270 degrees only in portrait, then applies convertBmp. A status of
		// 0 always rotates 90. Any other status is not rotated. The result is scaled to sx by sy,
		// saved as JPEG and forwarded with the flag false.
		Bitmap bitmap = ImageUtil.makeBitmap(data);
		Matrix m = new Matrix();
		if (cameraInterfaceInstance.getCameraNubStatus() == 1) { // 前摄像头
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				m.postRotate(270);
			}
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), m, true);
			bitmap = ImageUtil.convertBmp(bitmap);
		} else if (cameraInterfaceInstance.getCameraNubStatus() == 0) { // 后摄像头
			m.postRotate(90);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), m, true);
		}
		bitmap = ImageUtil.zoomBitmap(bitmap, sx, sy);
		faceFileUrl = ImageUtil.saveBitmap(getExternalCacheDir()
				.getAbsolutePath(), bitmap, "cameraImage", "jpeg");
		PhotoActivity.startActivity(this, faceFileUrl, maskFilePath, fx1, fy1,
				fx2, fy2, scale, bx1, by1, bx2, by2, modelFilePath, tbId,
				buyUrl, isTaobao, imageId, productId, layoutParamsLenth,
				false, openIdString, zoomRate,valid);
	}
}
