/*
 * Adds pinch zoom, one-finger panning, double-tap zoom and single-tap callbacks to an ImageView by
 * taking its touch listener and switching it to matrix scaling. The drawn matrix is baseMatrix,
 * which fits the image centred in the view, followed by suppMatrix, which holds the user's zoom
 * and pan. update resets both matrices, and every change goes through applyMatrix, which first
 * corrects the pan in checkBounds. Touches feed a platform GestureDetector for taps and the nested
 * ScaleDragDetector for pinch and drag, which calls back onScale and onDrag here.
 */
package com.meldaria.freight.driver.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * 给ImageView加上双指缩放、单指拖动、双击放大和单击回调
 */
public class PhotoViewAttacher implements View.OnTouchListener, OnGestureListener {

	private static final String TAG = "PhotoViewAttacher";
	/**
	 * Scale limits relative to the fitted image. 1 is the centre fit from baseMatrix, a double tap
	 * goes to 2, and pinching stops at 3.
	 */
	private static final float MIN_SCALE = 1.0f;
	private static final float MID_SCALE = 2.0f;
	private static final float MAX_SCALE = 3.0f;

	private ImageView imageView;
	private GestureDetector scaleDragDetector;
	private android.view.GestureDetector tapDetector;
	private OnPhotoTapListener photoTapListener;

	private final Matrix baseMatrix = new Matrix();
	private final Matrix suppMatrix = new Matrix();
	/**
	 * drawMatrix, displayRect and matrixValues are reused on each call instead of being allocated
	 * per touch. Callers get these shared instances back, not copies.
	 */
	private final Matrix drawMatrix = new Matrix();
	private final RectF displayRect = new RectF();
	private final float[] matrixValues = new float[9];

	public interface OnPhotoTapListener {
		/**
		 * @param x 点击处距图片左边的比例
		 * @param y 点击处距图片上边的比例
		 */
		void onPhotoTap(View view, float x, float y);
	}

	public PhotoViewAttacher(ImageView imageView) {
		this.imageView = imageView;
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		imageView.setOnTouchListener(this);
		Context context = imageView.getContext();
		scaleDragDetector = new ScaleDragDetector(context);
		scaleDragDetector.setOnGestureListener(this);
		tapDetector = new android.view.GestureDetector(context,
				new android.view.GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onSingleTapConfirmed(MotionEvent e) {
						if (photoTapListener != null) {
							RectF rect = getDisplayRect();
							// The tap position is a fraction of the displayed image. For example,
							// rect left 100, width 400 and tap x 300 give 0.5. Taps outside the
							// image give values below 0 or above 1. With no usable rect, both
							// values are 0.
							float x = e.getX(), y = e.getY();
							float xResult = 0, yResult = 0;
							if (rect != null && rect.width() > 0 && rect.height() > 0) {
								xResult = (x - rect.left) / rect.width();
								yResult = (y - rect.top) / rect.height();
							}
							photoTapListener.onPhotoTap(PhotoViewAttacher.this.imageView, xResult, yResult);
							return true;
						}
						return false;
					}

					@Override
					public boolean onDoubleTap(MotionEvent e) {
						float scale = getScale();
						// A double tap toggles around the tap point: below 2x it zooms to 2x,
						// otherwise it returns to 1x. At 1.5x the factor passed is 2 / 1.5 ≈ 1.33;
						// at 3x it is 1/3.
						float target = scale < MID_SCALE ? MID_SCALE : MIN_SCALE;
						onScale(target / scale, e.getX(), e.getY());
						return true;
					}
				});
	}

	public void setOnPhotoTapListener(OnPhotoTapListener listener) {
		this.photoTapListener = listener;
	}

	/**
	 * 图片或大小变了，重新按居中适配显示
	 */
	public void update() {
		Drawable d = imageView.getDrawable();
		int viewWidth = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
		int viewHeight = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
		// Both matrices are reset, so any zoom and pan is discarded. Without a drawable or a
		// measured size, baseMatrix stays identity.
		baseMatrix.reset();
		suppMatrix.reset();
		if (d != null && viewWidth > 0 && viewHeight > 0
				&& d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			RectF dst = new RectF(0, 0, viewWidth, viewHeight);
			// CENTER scales uniformly to fit inside the view and centres the image. For example,
			// 800x400 into 400x400 gives scale 0.5 and an offset of 100 down.
			baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
		}
		applyMatrix();
	}

	private float getScale() {
		suppMatrix.getValues(matrixValues);
		// The scale is read from suppMatrix alone, so it is the user's zoom relative to the fit.
		// It is the length of the x column; with pure scaling that equals MSCALE_X.
		return (float) Math.sqrt(matrixValues[Matrix.MSCALE_X] * matrixValues[Matrix.MSCALE_X]
				+ matrixValues[Matrix.MSKEW_Y] * matrixValues[Matrix.MSKEW_Y]);
	}

	private Matrix getDrawMatrix() {
		drawMatrix.set(baseMatrix);
		// postConcat applies suppMatrix after baseMatrix, so zoom focus points and pan offsets are
		// in view coordinates.
		drawMatrix.postConcat(suppMatrix);
		return drawMatrix;
	}

	private RectF getDisplayRect() {
		Drawable d = imageView.getDrawable();
		if (d == null) {
			return null;
		}
		displayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		// Maps the image's intrinsic bounds through the current draw matrix to get where it
		// appears in the view.
		getDrawMatrix().mapRect(displayRect);
		return displayRect;
	}

	/**
	 * 图片比控件小时居中，比控件大时不留空边
	 */
	private void checkBounds() {
		RectF rect = getDisplayRect();
		if (rect == null) {
			return;
		}
		int viewWidth = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
		int viewHeight = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
		float dx = 0, dy = 0;
		// Each axis is handled the same way. An image no larger than the view is centred; a larger
		// one is shifted only when an edge has moved inside the view, leaving no empty border.
		// With view height 400, an image 600 tall with top at 50 gives dy = -50.
		if (rect.height() <= viewHeight) {
			dy = (viewHeight - rect.height()) / 2 - rect.top;
		} else if (rect.top > 0) {
			dy = -rect.top;
		} else if (rect.bottom < viewHeight) {
			dy = viewHeight - rect.bottom;
		}
		if (rect.width() <= viewWidth) {
			dx = (viewWidth - rect.width()) / 2 - rect.left;
		} else if (rect.left > 0) {
			dx = -rect.left;
		} else if (rect.right < viewWidth) {
			dx = viewWidth - rect.right;
		}
		// The correction is applied to suppMatrix, so later drags and zooms start from the
		// corrected position.
		suppMatrix.postTranslate(dx, dy);
	}

	private void applyMatrix() {
		checkBounds();
		imageView.setImageMatrix(getDrawMatrix());
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		if (imageView.getDrawable() == null) {
			// Without a drawable, touches are not consumed.
			return false;
		}
		ViewParent parent = v.getParent();
		if (ev.getAction() == MotionEvent.ACTION_DOWN && parent != null) {
			// Stops ancestors from intercepting the rest of this gesture, so scrolling containers
			// do not take over drags on the image.
			parent.requestDisallowInterceptTouchEvent(true);
		}
		// Both detectors see every event. Returning true keeps the rest of the gesture coming
		// here.
		tapDetector.onTouchEvent(ev);
		scaleDragDetector.onTouchEvent(ev);
		return true;
	}

	@Override
	public void onDrag(float dx, float dy) {
		suppMatrix.postTranslate(dx, dy);
		applyMatrix();
	}

	@Override
	public void onFling(float startX, float startY, float velocityX, float velocityY) {
	}

	@Override
	public void onScale(float scaleFactor, float focusX, float focusY) {
		float scale = getScale();
		// Clamps the resulting scale to 1 to 3 and applies only the step needed to reach it. At
		// 2.8x, a factor of 1.2 would give 3.36, so the step is 3 / 2.8 ≈ 1.07.
		float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * scaleFactor));
		Log.d(TAG, "onScale: " + scale + " -> " + target);
		suppMatrix.postScale(target / scale, target / scale, focusX, focusY);
		applyMatrix();
	}

	/**
	 * 用系统的ScaleGestureDetector识别缩放，自己识别单指拖动
	 */
	private static class ScaleDragDetector implements GestureDetector {
		private final ScaleGestureDetector scaleDetector;
		private final float touchSlop;
		private OnGestureListener listener;
		private float lastX, lastY;
		private boolean dragging;

		ScaleDragDetector(Context context) {
			// Minimum movement, in pixels, before a touch counts as a drag.
			touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
			scaleDetector = new ScaleGestureDetector(context,
					new ScaleGestureDetector.SimpleOnScaleGestureListener() {
						@Override
						public boolean onScale(ScaleGestureDetector detector) {
							float factor = detector.getScaleFactor();
							// Non-finite factors are skipped so suppMatrix is never scaled by NaN
							// or infinity.
							if (Float.isNaN(factor) || Float.isInfinite(factor)) {
								return false;
							}
							// listener must be set before touches arrive; PhotoViewAttacher sets
							// it right after construction.
							listener.onScale(factor, detector.getFocusX(), detector.getFocusY());
							return true;
						}
					});
		}

		@Override
		public void setOnGestureListener(OnGestureListener listener) {
			this.listener = listener;
		}

		@Override
		public boolean isScaling() {
			return scaleDetector.isInProgress();
		}

		@Override
		public boolean isDragging() {
			return dragging;
		}

		private float getX(MotionEvent ev) {
			// Returns the average x of all pointers, so drag deltas follow the fingers' centre.
			float sum = 0;
			for (int i = 0; i < ev.getPointerCount(); i++) {
				sum += ev.getX(i);
			}
			return sum / ev.getPointerCount();
		}

		private float getY(MotionEvent ev) {
			float sum = 0;
			for (int i = 0; i < ev.getPointerCount(); i++) {
				sum += ev.getY(i);
			}
			return sum / ev.getPointerCount();
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			scaleDetector.onTouchEvent(ev);
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastX = getX(ev);
				lastY = getY(ev);
				dragging = false;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_POINTER_UP:
				// The last position is reset when a finger is added or removed, because the
				// centroid jumps then and would otherwise read as a drag.
				lastX = getX(ev);
				lastY = getY(ev);
				break;
			case MotionEvent.ACTION_MOVE:
				float x = getX(ev);
				float y = getY(ev);
				float dx = x - lastX, dy = y - lastY;
				if (!dragging) {
					// A drag starts only once the centroid has moved touchSlop pixels from the
					// last reset point. lastX and lastY do not move before then, so the first
					// delta includes the whole slop distance.
					dragging = Math.sqrt(dx * dx + dy * dy) >= touchSlop;
				}
				if (dragging) {
					// While pinching, no drag is sent, but lastX and lastY still advance, so there
					// is no jump when scaling ends.
					if (!isScaling()) {
						listener.onDrag(dx, dy);
					}
					lastX = x;
					lastY = y;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				break;
			}
			return true;
		}
	}
}
