/*
 * Shows one image under a centered crop frame, lets the user drag, pinch and double-tap to move
 * and scale it, and cuts the framed region out of the bitmap. All movement goes through one
 * Matrix: each gesture post-multiplies it, then translate() shifts it so the image keeps covering
 * the frame, then it is applied with setImageMatrix. Scale limits come from initView, which runs
 * once after the first layout or on each later image change, and needs the frame size the parent
 * sets through setFrameSize. At the end of a drag or an animated double-tap zoom the listener is
 * handed the newly clipped bitmap.
 */
package com.jaltalix.widget.image;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.jaltalix.widget.AndroidCompat;
import com.jaltalix.widget.Utils;

@SuppressLint("ClickableViewAccessibility")
class ClipImageZoom extends ImageView implements View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener,
		ViewTreeObserver.OnGlobalLayoutListener {

	private Bitmap mImageBitmap;

	private int mImageWidth;
	private int mImageHeight;

	private int mFrameWidth;
	private int mFrameHeight;

	private float mLastX;
	private float mLastY;

	/**
	 * Set false whenever the number of touching pointers changes, so the next move restarts from a
	 * fresh anchor.
	 */
	private boolean mIsCanDrag;
	private int mLastPointerCount;

	/**
	 * True while an AutoScaleRunnable chain is running; it blocks further double-taps until the
	 * chain finishes.
	 */
	private boolean mIsAutoScale;

	private boolean mZoomEnabled;
	private boolean mIsOnGlobalLayouted;
	private boolean mIsDrawableChanged;

	private ClipImageView.OnImageZoomListener mOnImageZoomListener;

	private ScaleGestureDetector mScaleGestureDetector = null;
	private final Matrix mScaleMatrix = new Matrix();
	private final float[] mMatrixValues = new float[9];

	/**
	 * Placeholders until initView recomputes both from the frame and image sizes.
	 */
	private float mMinScale = 0.1f;
	private float mMaxScale = 1f;

	public ClipImageZoom(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
		mGestureDetector = new GestureDetector(context, mDoubleClickGestureListener);
		mScaleGestureDetector = new ScaleGestureDetector(context, this);
		setOnTouchListener(this);
		mZoomEnabled = true;
	}

	void setOnImageZoomListener(ClipImageView.OnImageZoomListener l) {
		mOnImageZoomListener = l;
	}

	Bitmap clip() {
		if (mImageBitmap == null) {
			return null;
		}
        ClipImageView.ClipRect info = getClipRect();
        Bitmap returnedBitmap = null;
        // If the rectangle would run past the bitmap edge, the whole bitmap is returned instead of
        // a crop.
        if (info.x + info.width <= mImageWidth && info.y + info.height <= mImageHeight) {
            returnedBitmap = Bitmap.createBitmap(mImageBitmap, info.x, info.y,
					info.width, info.height);

        } else {
            returnedBitmap = mImageBitmap;
		}
		return returnedBitmap;
	}

	ClipImageView.ClipRect getClipRect() {
		if (mImageBitmap == null) {
			return new ClipImageView.ClipRect(0, 0, 0, 0);
		}

		// Maps the frame's top-left from view to image pixels: view 1000x1000, frame 600x600,
		// image drawn from (100, 50) at scale 2 gives x=(200-100)/2=50, y=(200-50)/2=75, w=h=300.
		final int viewWidth = getWidth();
		final int viewHeight = getHeight();

		float scale = getScale();
        RectF rect = getMatrixRect();

        int x = (viewWidth - mFrameWidth) / 2 - (int) rect.left;
        int y = (viewHeight - mFrameHeight) / 2 - (int) rect.top;

		int w = (int) (mFrameWidth / scale);
		int h = (int) (mFrameHeight / scale);

		x = (int) (x / scale);
		y = (int) (y / scale);

		ClipImageView.ClipRect info;
        // A region extending past the image is replaced by the full image rectangle.
        if (x + w <= mImageWidth && y + h <= mImageHeight) {
            info = new ClipImageView.ClipRect(x, y, w, h);
        } else {
            info = new ClipImageView.ClipRect(0, 0, mImageWidth, mImageHeight);
		}
		return info;
	}

	/**
	 * Only MSCALE_X is read; every postScale here uses equal x and y factors, so it stands for
	 * both axes.
	 */
	public final float getScale() {
		mScaleMatrix.getValues(mMatrixValues);
		return mMatrixValues[Matrix.MSCALE_X];
	}

	public boolean isZoomEnabled() {
		return mZoomEnabled;
	}

	public void setZoomEnabled(boolean zoomEnabled) {
		mZoomEnabled = zoomEnabled;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		// Once a drawable has been replaced by another, mIsDrawableChanged stays true and initView
		// no longer resets the matrix.
		if (!mIsDrawableChanged && getDrawable() != null) {
			mIsDrawableChanged = true;
		}
		super.setImageDrawable(drawable);
		onImageChanged();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		onImageChanged();
	}

	/**
	 * Clearing the image also zeroes the frame size; the parent's layout listener sets it again on
	 * the next layout.
	 */
	private void onImageChanged() {
		Drawable drawable = getDrawable();
		if (drawable == null) {
			mImageBitmap = null;
			mImageWidth = 0;
			mImageHeight = 0;
			
		    mFrameWidth = 0;
			mFrameHeight = 0;
		} else {
			mImageWidth = drawable.getIntrinsicWidth();
			mImageHeight = drawable.getIntrinsicHeight();
			mImageBitmap = Utils.parseDrawable(drawable);
			// Before the first layout the view has no size, so initView is left to onGlobalLayout.
			if (mIsOnGlobalLayouted) {
				initView();
			}
		}
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		if (mImageBitmap != null) {
			final float scale = getScale();
			float scaleFactor = detector.getScaleFactor();

			// Scaling proceeds only when it can move toward a limit; the factor is then clamped so
			// it lands exactly on it, e.g. scale 3.8, factor 1.1, max 4 gives factor 4/3.8, about
			// 1.053.
			if ((scale < mMaxScale && scaleFactor > 1.0f)
			        || (scale > mMinScale && scaleFactor < 1.0f)) {
				if (scaleFactor * scale < mMinScale) {
					scaleFactor = mMinScale / scale;
				}
				if (scaleFactor * scale > mMaxScale) {
					scaleFactor = mMaxScale / scale;
				}
				mScaleMatrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
				// Scaling about the finger focus can uncover the frame, so translate() pushes the
				// image back before it is shown.
				translate();
				setImageMatrix(mScaleMatrix);
			}
		}
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		AndroidCompat.removeGlobalOnLayoutListener(getViewTreeObserver(), this);
	}

	@Override
	public void onGlobalLayout() {
		// Runs initView only on the first layout; later image changes call it directly from
		// onImageChanged.
		if (!mIsOnGlobalLayouted) {
			mIsOnGlobalLayouted = true;
			if (mImageBitmap != null) {
				initView();
			}
		}
	}

	private void initView() {
		// The minimum scale makes the image just cover the frame in both directions: frame 600x400
		// over a 1200x600 image gives max(0.5, 0.667) = 0.667, so the max is 4; a 300x200 image
		// gives 2, so the max is 2 times that, 4.
		mMinScale = Math.max(mFrameWidth * 1.0f / mImageWidth, mFrameHeight * 1.0f / mImageHeight);
		if (mMinScale > 1.0f) {
			mMaxScale = 2.0f * mMinScale;
		} else {
			mMaxScale = 4f;
		}

		if (!mIsDrawableChanged) {
				// Centres the image in the view, then scales about the view centre, so it starts
				// centred at the minimum scale, whatever an earlier image left in the matrix.
				mScaleMatrix.reset();
				mScaleMatrix.postTranslate((getWidth() - mImageWidth) / 2,
					(getHeight() - mImageHeight) / 2);
				mScaleMatrix.postScale(mMinScale, mMinScale, getWidth() / 2, getHeight() / 2);
			setImageMatrix(mScaleMatrix);
		}
	}

	private GestureDetector mGestureDetector;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// With no image or zoom disabled, touches fall through to the normal ImageView handling.
		if (mImageBitmap == null || !mZoomEnabled) {
			return super.onTouchEvent(event);
		}

		// A consumed double-tap skips the scale and drag handling for that event.
		if (mGestureDetector.onTouchEvent(event)) {
			return true;
		}
		mScaleGestureDetector.onTouchEvent(event);

		// Drags follow the mean position of all pointers, so a pinch also pans by the movement of
		// its centre.
		float x = 0;
		float y = 0;
		int pointerCount = event.getPointerCount();
		for (int i = 0; i < pointerCount; i++) {
			x += event.getX(i);
			y += event.getY(i);
		}
		x = x / pointerCount;
		y = y / pointerCount;

	    if (pointerCount != mLastPointerCount) {
			mIsCanDrag = false;
			mLastX = x;
			mLastY = y;
		}
		mLastPointerCount = pointerCount;
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			float dx = x - mLastX;
			float dy = y - mLastY;

			if (!mIsCanDrag) {
			    mIsCanDrag = Math.sqrt((dx * dx) + (dy * dy)) >= 0;
			}

			if (mIsCanDrag) {
				if (getDrawable() != null) {

					mScaleMatrix.postTranslate(dx, dy);
					translate();
					setImageMatrix(mScaleMatrix);
				}
			}
			mLastX = x;
			mLastY = y;
			break;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
	        // Resetting the count makes the next gesture start with a fresh anchor point.
	        mLastPointerCount = 0;
			fireZoomListener();
			break;
		}
		return true;
	}

	private GestureDetector.SimpleOnGestureListener mDoubleClickGestureListener = new GestureDetector.SimpleOnGestureListener() {

		@Override
        public boolean onDoubleTap(MotionEvent e) {
            if (mIsAutoScale || mImageBitmap == null || !mZoomEnabled) {
				return true;
			}

			final float scale = getScale();
			float x = e.getX();
			float y = e.getY();
			// Below the max, zooms in toward mMaxScale; at the max, zooms back out to mMinScale,
			// both about the tapped point.
			if (scale < mMaxScale) {
				ClipImageZoom.this.postDelayed(new AutoScaleRunnable(true, x, y), 15);
			} else {
				ClipImageZoom.this.postDelayed(new AutoScaleRunnable(false, x, y), 15);
			}
			mIsAutoScale = true;

			return true;
		}
	};

	/**
	 * Animates a double-tap zoom by multiplying the scale by a fixed step every 15 ms and
	 * reposting itself until the target is passed; from 1 to 4 with step 1.07 that is about 21
	 * frames.
	 */
	private class AutoScaleRunnable implements Runnable {

		static final float ZOOMIN = 1.07f;
		static final float ZOOMOUT = 0.93f;

		private boolean mIsZoomIn;
		private float mToScale;
		private float mStepScale;
		private float mX;
		private float mY;

		public AutoScaleRunnable(boolean isZoomIn, float x, float y) {
			mIsZoomIn = isZoomIn;
			mToScale = mIsZoomIn ? mMaxScale : mMinScale;
			mStepScale = mIsZoomIn ? ZOOMIN : ZOOMOUT;
			mX = x;
			mY = y;
		}

		@Override
        public void run() {
            mScaleMatrix.postScale(mStepScale, mStepScale, mX, mY);
			final float scale = getScale();

            // Once a step passes the target, a correcting factor brings the scale exactly to it
            // and the chain stops.
            if ((mIsZoomIn && scale > mToScale)
                    || (!mIsZoomIn && scale < mToScale)) {
                float deltaScale = mToScale / scale;
                mScaleMatrix.postScale(deltaScale, deltaScale, mX, mY);
				translate();
				setImageMatrix(mScaleMatrix);
                mIsAutoScale = false;
                fireZoomListener();
            } else {
                translate();
				setImageMatrix(mScaleMatrix);
                ClipImageZoom.this.postDelayed(this, 15);
			}
		}
	}

	/**
	 * Maps the drawable's intrinsic bounds through the matrix to get where the image sits on
	 * screen; without a drawable it stays an empty rect at 0,0.
	 */
	private RectF getMatrixRect() {
		RectF rect = new RectF();
		Drawable d = getDrawable();
		if (d != null) {
			rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			mScaleMatrix.mapRect(rect);
		}
		return rect;
	}

	void setFrameSize(int frameWidth, int frameHeight) {
		mFrameWidth = frameWidth;
		mFrameHeight = frameHeight;
	}

	// Shifts the image so that it always covers the centered clip frame
	private void translate() {
		RectF rect = getMatrixRect();

		final int viewWidth = getWidth();
		final int viewHeight = getHeight();

        // The frame is centered in this view; with integer division an odd leftover loses one
        // pixel on the left/top.
        int left = (viewWidth - mFrameWidth) / 2;
        int right = (viewWidth - mFrameWidth) / 2 + mFrameWidth;
        int top = (viewHeight - mFrameHeight) / 2;
        int bottom = (viewHeight - mFrameHeight) / 2 + mFrameHeight;

		float deltaX = 0;
		float deltaY = 0;

        // Moves the image edge back onto the frame edge: frame left 200 with image left at 250
        // gives deltaX -50; only one side per axis is corrected, so the image is assumed to be at
        // least as large as the frame.
        if (rect.left > left) {
            deltaX = left - rect.left;
        } else if (rect.right < right) {
            deltaX = right - rect.right;
		}

        if (rect.top > top) {
            deltaY = top - rect.top;
        } else if (rect.bottom < bottom) {
            deltaY = bottom - rect.bottom;
		}

		mScaleMatrix.postTranslate(deltaX, deltaY);
	}

	private void fireZoomListener() {
		if (mOnImageZoomListener != null) {
			System.gc();

			// The clip is taken in a later message on this view's queue, after the current touch
			// or animation step has applied its matrix.
			post(new Runnable() {

				@Override
				public void run() {
					mOnImageZoomListener.onImageZoom(clip());
				}
			});
		}
	}
}
