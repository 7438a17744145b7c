/*
 * Keeps the face placement in one matrix: init sets it, touches rewrite it from a copy saved at
 * gesture start, and onDraw paints the face through it. The mask is then painted unscaled at the
 * origin, so it sits on top of the face. init gives the view its size, so call it before the view
 * is laid out or drawn.
 */
package com.melletec.changeface.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws the face photo under the mask, in mask pixels: the view is as large as the mask. The face
 * photo was taken at the screen scale of the mask, so it is drawn at 1/scale with its centre on
 * the anchor. One finger drags the face, two fingers pinch it larger or smaller.
 */
public class PhotoSortrView extends View {
	private static final int NONE = 0, DRAG = 1, ZOOM = 2;
	private Bitmap mFaceBitmap, mMaskBitmap;
	private final Matrix mFaceMatrix = new Matrix();
	private final Matrix mSavedMatrix = new Matrix();
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private int mMode = NONE;
	private float mStartX, mStartY, mMidX, mMidY, mOldDist;

	public PhotoSortrView(Context context) {
		super(context);
	}

	public void init(Context context, Bitmap face, Bitmap mask, float anchorX, float anchorY, float scale) {
		mFaceBitmap = face;
		mMaskBitmap = mask;
		mFaceMatrix.reset();
		if (face != null) {
			// Example: scale 2, a 400 by 300 face and anchor (150, 100) give a 200 by 150 face
			// translated to (50, 25), which centres it on the anchor.
			mFaceMatrix.postScale(1f / scale, 1f / scale);
			mFaceMatrix.postTranslate(anchorX - face.getWidth() / 2f / scale,
					anchorY - face.getHeight() / 2f / scale);
		}
		// The measured size follows the mask, so a new mask needs a new layout.
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mMaskBitmap != null) {
			setMeasuredDimension(mMaskBitmap.getWidth(), mMaskBitmap.getHeight());
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mFaceBitmap != null) {
			canvas.drawBitmap(mFaceBitmap, mFaceMatrix, mPaint);
		}
		if (mMaskBitmap != null) {
			canvas.drawBitmap(mMaskBitmap, 0, 0, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mSavedMatrix.set(mFaceMatrix);
			mStartX = event.getX();
			mStartY = event.getY();
			mMode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			mOldDist = spacing(event);
			// Fingers closer than 10 pixels stay in drag mode, which keeps the pinch ratio from
			// dividing by a tiny distance.
			if (mOldDist > 10f) {
				mSavedMatrix.set(mFaceMatrix);
				mMidX = (event.getX(0) + event.getX(1)) / 2;
				mMidY = (event.getY(0) + event.getY(1)) / 2;
				mMode = ZOOM;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mMode == DRAG) {
				mFaceMatrix.set(mSavedMatrix);
				mFaceMatrix.postTranslate(event.getX() - mStartX, event.getY() - mStartY);
				invalidate();
			} else if (mMode == ZOOM && event.getPointerCount() > 1) {
				// The ratio to the starting spacing is applied to the saved matrix: fingers moving
				// from 100 to 150 pixels apart give 1.5 times the gesture-start size, about the
				// first midpoint.
				float f = spacing(event) / mOldDist;
				mFaceMatrix.set(mSavedMatrix);
				mFaceMatrix.postScale(f, f, mMidX, mMidY);
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_CANCEL:
			// Lifting either finger ends the gesture, so a remaining finger moves nothing until a
			// new down.
			mMode = NONE;
			break;
		}
		return true;
	}

	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
}
