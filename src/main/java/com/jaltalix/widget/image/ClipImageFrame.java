package com.jaltalix.widget.image;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * The clip frame that ClipImageView lays over the image. The frame is the largest rectangle of
 * ratio xScale:yScale that fits inside the view less framePadding on every side, centred in the
 * view. frameColor is painted over the area outside it. For example, a 600x800 view with padding
 * 20 and ratio 1:1 gives a 560x560 frame at (20, 120).
 */
class ClipImageFrame extends View {

	private final int mXScale;
	private final int mYScale;
	private final int mFramePadding;
	private final Paint mPaint;

	private int mFrameWidth;
	private int mFrameHeight;

	public ClipImageFrame(Context context, int xScale, int yScale, int framePadding, int frameColor) {
		super(context);
		mXScale = xScale;
		mYScale = yScale;
		mFramePadding = framePadding;
		mPaint = new Paint();
		mPaint.setColor(frameColor);
		mPaint.setStyle(Paint.Style.FILL);
	}

	int getFrameWidth() {
		return mFrameWidth;
	}

	int getFrameHeight() {
		return mFrameHeight;
	}

	/**
	 * Runs during layout, so the sizes are known before ClipImageView's global layout listener
	 * reads them.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		int width = Math.max(w - 2 * mFramePadding, 0);
		int height = Math.max(h - 2 * mFramePadding, 0);
		if (width * mYScale > height * mXScale) {
			mFrameHeight = height;
			mFrameWidth = height * mXScale / mYScale;
		} else {
			mFrameWidth = width;
			mFrameHeight = width * mYScale / mXScale;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		int left = (width - mFrameWidth) / 2;
		int top = (height - mFrameHeight) / 2;
		int right = left + mFrameWidth;
		int bottom = top + mFrameHeight;

		canvas.drawRect(0, 0, width, top, mPaint);
		canvas.drawRect(0, bottom, width, height, mPaint);
		canvas.drawRect(0, top, left, bottom, mPaint);
		canvas.drawRect(right, top, width, bottom, mPaint);
	}
}
