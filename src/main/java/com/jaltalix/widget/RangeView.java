/*
 * Draws a horizontal slider with a labelled mark for each RangeInfo in mRanges, and lets the user
 * drag a round thumb along a track and snap it to the nearest mark. onDraw works out the mark x
 * positions into mPoints from the current width, and touch handling reads them back to pick an
 * index. On release, smooth starts a SmoothRunnable that moves mThumbX toward the chosen mark
 * frame by frame. When it finishes, OnRangeChangedListener is called only if the index differs
 * from mOldIndex. Every change to the ranges, colours or text size goes through initSettings,
 * which rebuilds the paints and resizes mPoints.
 */
package com.jaltalix.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * 滑动范围选择控件
 */
public class RangeView extends View {
	
	/**
	 * Only index 0 of this array is read back: the theme's text size.
	 */
	private static final int[] ATTRS = new int[] { android.R.attr.textSize }; 

	private final List<RangeInfo> mRanges;
	private float mLineHeight;
	private float mMarkHeight;
	private float mThumbX = -1;
	private float mThumbSize;
	private float mThumbMinX;
	private float mThumbMaxX;
	private float mTextHeight;
	private float mFontY;
	private float mThumbLargeSize;
	private float mThumbSmallSize;
	private float mRangePadding;
	private Paint mPaint;
	private Paint mPaintSelected;
	private Paint mPaintThumb;
	private Paint mPaintText;
	private Paint mPaintTextSelected;
	/**
	 * Holds one x position per range, sized by initSettings and filled on each onDraw;
	 * getThumbRealX snaps to these values.
	 */
	private float[] mPoints = null;
	private int mColorNormal;
	private int mColorSelected;
	private int mTextSize;
	/**
	 * mOldIndex holds the index last reported or set, and smooth's finish callback compares it
	 * with mIndex to decide whether to notify.
	 */
	private int mIndex = 2;
	private int mOldIndex = mIndex;
	private boolean mIsDrag;
	private boolean mSmoothing = false;
	private OnRangeChangedListener mListener;

	private SmoothRunnable mCurrentRunnable;

	/**
	 * Animates mThumbX from mFromX to mToX over mDuration ms with a decelerating curve, posting
	 * itself once per frame until it is within a pixel of the target.
	 */
	public final class SmoothRunnable implements Runnable {
		private final float mFromX;
		private final float mToX;
		private final Interpolator mInterpolator;
		private final long mDuration;

		private OnSmoothFinishedListener mListener;
		private boolean mContinueRunning = true;
		private long mStartTime = -1;
		private float mCurrentX = -1;

		public SmoothRunnable(float fromX, float toX, long duration, OnSmoothFinishedListener listener) {
			mFromX = fromX;
			mToX = toX;
			mInterpolator = new DecelerateInterpolator();
			mDuration = duration;
			mListener = listener;
		}

		public void stop() {
			mContinueRunning = false;
			RangeView.this.removeCallbacks(this);
		}

		@Override
		public void run() {
			// The first run only records the start time, so drawing starts one frame later;
			// mCurrentX stays -1 until then.
			if (mStartTime == -1) {
				mStartTime = System.currentTimeMillis();
			} else {
				// Elapsed time is scaled to 0..1000 and clamped. Example: duration 300, 150 ms
				// elapsed gives 500, interpolation 0.75; from 100 to 300 gives deltaX = round(-200
				// * 0.75) = -150, so x = 250.
				long normalizedTime = (1000 * (System.currentTimeMillis() - mStartTime)) / mDuration;
				normalizedTime = Math.max(Math.min(normalizedTime, 1000), 0);
				final int deltaX = Math.round((mFromX - mToX)* mInterpolator.getInterpolation(normalizedTime / 1000f));
				mCurrentX = mFromX - deltaX;
				mThumbX =  mCurrentX;

				invalidate();
			}

			// Stops once the whole-pixel gap to mToX truncates to 0. At full time the offset is
			// the rounded distance, so the gap is under a pixel.
			if (mContinueRunning && ((int) (mToX - mCurrentX) != 0)) {
				AndroidCompat.postOnAnimation(RangeView.this, this);
			} else {
				// stop() also removes any still-queued post of this runnable before the finish
				// listener runs.
				stop();
				if (mListener != null) {
					mListener.onSmoothFinished();
				}
			}
		}
	}

	public RangeView(Context context) {
		this(context, null);
	}

	public RangeView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RangeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);

		mRanges = new ArrayList<RangeInfo>();
		// All sizes are multiples of the pixel value Utils.toPixels gives for 1. The track is
		// inset by half the large thumb size on each side.
		mLineHeight = Utils.toPixels(context, 1);
		mMarkHeight = 8 * mLineHeight;
		mThumbSmallSize = 12 * mLineHeight;
		mThumbLargeSize = 16 * mLineHeight;
		mThumbSize = mThumbSmallSize;
		mRangePadding = mThumbLargeSize / 2;
		mColorNormal = Color.parseColor("#ff999999");
		mColorSelected = Color.parseColor("#fff57c00");

		// 读取样式
		if (attrs != null) {
			TypedArray a = context.getTheme().obtainStyledAttributes(attrs, ATTRS, defStyle, 0);
			try {
				// -1 means no text size was given; createPaintText then leaves the Paint default
				// size.
				mTextSize = a.getDimensionPixelSize(0, -1);
			} finally {
				a.recycle();
			}
			
			a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RangeView, defStyle, 0);
			try {
				mColorNormal = a.getColor(R.styleable.RangeView_colorNormal, mColorNormal);
				mColorSelected = a.getColor(R.styleable.RangeView_colorSelected, mColorSelected);
			} finally {
				a.recycle();
			}
		}
		
		initSettings();
	}

	private void initSettings() {
		mPaint = createPaintFill(mColorNormal);
		mPaintSelected = createPaintFill(mColorSelected);
		mPaintThumb = createPaintFill(mColorSelected);
		mPaintText = createPaintText(mColorNormal);
		mPaintTextSelected = createPaintText(mColorSelected);

		Paint.FontMetrics fontMetrics = mPaintText.getFontMetrics();
		// Drawing text at baseline -top puts the top of the label at y = 0. mTextHeight is the
		// label band, plus two units of spacing, and the marks start below it.
		mFontY = -fontMetrics.top;
		mTextHeight = fontMetrics.bottom - fontMetrics.top + Utils.toPixels(getContext(), 1) * 2;

		// Must run after any change to mRanges, since onDraw and getThumbRealX index mPoints by
		// range position.
		mPoints = new float[mRanges.size()];
	}

	private Paint createPaintFill(int color) {
		Paint paint = new Paint();
		paint.setColor(color);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		
		return paint;
	}

	private Paint createPaintText(int color) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(color);
		if (mTextSize > 0) {
			paint.setTextSize(mTextSize);
		}
		paint.setLinearText(true);
		paint.setStrokeWidth(1);
		
		return paint;
	}

	public List<RangeInfo> getRanges() {
		return mRanges;
	}

	public void setRanges(List<RangeInfo> ranges) {
		mRanges.clear();
		mRanges.addAll(ranges);
		// An index past the new ranges (the default 2 with one or two ranges) moves to the last one.
		if (mIndex >= mRanges.size()) {
			setIndex(Math.max(mRanges.size() - 1, 0));
		}
		initSettings();
		invalidate();
	}

	public int getIndex() {
		return mIndex;
	}

	/**
	 * Sets mOldIndex as well, so the listener is not called for this change.
	 */
	public void setIndex(int index) {
		mIndex = index;
		mOldIndex = mIndex;
		invalidate();
	}

	public int getColorNormal() {
		return mColorNormal;
	}

	public void setColorNormal(int color) {
		mColorNormal = color;
		initSettings();
		invalidate();
	}

	public int getColorSelected() {
		return mColorSelected;
	}

	public void setColorSelected(int color) {
		mColorSelected = color;
		
		initSettings();
		invalidate();
	}

	public int getTextSize() {
		return mTextSize;
	}

	public void setTextSize(int textSize) {
		mTextSize = textSize;
		
		// initSettings also redoes the text band that the marks and track are drawn below.
		initSettings();
		invalidate();
	}

	public RangeInfo getSelectedItem() {
		// With no ranges, List.get throws IndexOutOfBoundsException.
		return mRanges.get(mIndex);
	}

	public void setOnRangeChangedListener(OnRangeChangedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (mRanges.size() < 1) {
			return;
		}

		// 画标签
		int width = getWidth();
		int rangeCount = mRanges.size();
		// Example: width 300, four ranges, small thumb 12: points are 6, 100, 200, 294, with
		// middle points at i * 300 / 3.
		mThumbMinX = mThumbSize / 2;
		mThumbMaxX = width - mThumbSize / 2;
		mPoints[0] = mThumbMinX;
		mPoints[rangeCount - 1] = mThumbMaxX;

		float spacing = ((float) width / (rangeCount - 1));

		for (int i = 1; i < rangeCount - 1; i++) {
			mPoints[i] = i * spacing;
		}

		// -1 means the thumb has not been placed yet, so it starts on the mark for mIndex. After
		// that it is clamped so the circle stays inside the view.
		if (mThumbX == -1) {
			mThumbX = mPoints[mIndex];
		}
		mThumbX = Math.max(mThumbX, mThumbMinX);
		mThumbX = Math.min(mThumbX, mThumbMaxX);

		Rect rect = new Rect();
		for (int i = 0; i < rangeCount; i++) {
			String text = mRanges.get(i).mText;
			mPaintText.getTextBounds(text, 0, text.length(), rect);

			float l;
			float r;
			float tx;
			// The first and last marks sit at the track ends, with their labels aligned to the
			// left and right edges. Middle labels are centred on their mark.
			if (i == 0) {
				l = mRangePadding - mLineHeight / 2;
				r = mRangePadding + mLineHeight / 2;
				tx = 0;
			} else if (i == rangeCount - 1) {
				l = width - mRangePadding - mLineHeight;
				r = width - mRangePadding;
				tx = width - rect.width();
			} else {
				l = mPoints[i] - mLineHeight / 2;
				r = mPoints[i] + mLineHeight / 2;
				tx = mPoints[i] - rect.width() / 2;
			}

			Paint paint;
			// While the thumb is animating, no label is highlighted; the finish callback
			// invalidates to redraw the chosen one.
			if (mSmoothing) {
				paint = mPaintText;
			} else {
				paint = i == mIndex ? mPaintTextSelected : mPaintText;
			}
			canvas.drawText(text, tx, mFontY, paint);
			// A mark is coloured as selected when its left edge is at or left of the thumb centre.
			canvas.drawRect(l, mTextHeight, r, mTextHeight + mMarkHeight, l <= mThumbX ? mPaintSelected : mPaint);
		}
		float ly = mTextHeight + mMarkHeight / 2;

		// The full track is drawn first, then the thumb. The selected part from the left inset to
		// the thumb centre is painted over them last.
		canvas.drawRect(mRangePadding, ly, width - mRangePadding, ly + mLineHeight, mPaint);
		canvas.drawCircle(mThumbX, ly, mThumbSize / 2, mPaintThumb);
		canvas.drawRect(mRangePadding, ly, mThumbX, ly + mLineHeight, mPaintSelected);
	}

	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		if (!isEnabled()) {
			return false;
		}

		if (mRanges.size() < 1) {
			return false;
		}

		ViewParent parent = getParent();
		// Only asks the parent to stop intercepting once a drag has started with an earlier DOWN.
		if (parent != null && mIsDrag) {
			parent.requestDisallowInterceptTouchEvent(true);
		}

		switch (evt.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mIsDrag = true;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mIsDrag) {
				mThumbSize = mThumbLargeSize;
				mThumbX = evt.getX();

				invalidate();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			mThumbSize = mThumbSmallSize;
			// The target is the mark nearest the finger's x at release, and getThumbRealX also
			// updates mIndex. The animation starts from the thumb's current x.
			smooth(mThumbX, getThumbRealX(evt.getX()));
			mIsDrag = false;
			break;
		}

		// Returning true on DOWN and MOVE keeps the rest of the gesture coming to this view; it is
		// false after UP or CANCEL.
		return mIsDrag;
	}

	private void smooth(float fromX, float toX) {
		// Cancels an animation still running, so only one runnable moves mThumbX at a time.
		if (mCurrentRunnable != null) {
			mCurrentRunnable.stop();
		}
		mSmoothing = true;
		mCurrentRunnable = new SmoothRunnable(fromX, toX, 300, new OnSmoothFinishedListener() {
			@Override
			public void onSmoothFinished() {
				mSmoothing = false;
				invalidate();
				if (mListener != null && mOldIndex != mIndex) {
					mListener.onRangeChanged(mRanges.get(mIndex));
				}
				mOldIndex = mIndex;
			}
		});
		post(mCurrentRunnable);
	}

	private float getThumbRealX(float x) {
		// Linear search for the closest point. With the strict <, a tie keeps the lower index.
		// mPoints comes from the last onDraw, so it depends on the view having been drawn.
		float d = Math.abs(mPoints[0] - x);
		int selectIndex = 0;
		for (int i = 1; i < mPoints.length; i++) {
			float d2 = Math.abs(mPoints[i] - x);
			if (d2 < d) {
				d = d2;
				selectIndex = i;
			}
		}

		mIndex = selectIndex;

		return mPoints[selectIndex];
	}

	 /** RangeView区间信息 */
	public class RangeInfo {
		/** 标签文字 */
		private String mText;
		/** 数值 */
		private int mValue;

		/**
		 * As an inner (non-static) class, it needs an enclosing RangeView, e.g. view.new
		 * RangeInfo("a", 1).
		 */
		public RangeInfo(String text, int value) {
			mText = text;
			mValue = value;
		}

		/**
		 * 获取标签
		 * 
		 * @return 文本
		 */
		public String getText() {
			return mText;
		}

		/**
		 * 获取值
		 * 
		 * @return 一个int型键值
		 */
		public int getValue() {
			return mValue;
		}
	}

	public interface OnRangeChangedListener {
		/**
		 * 选择项发生变化回调
		 * 
		 * @param rangeInfo
		 *            当前选择项
		 */
		void onRangeChanged(RangeInfo rangeInfo);
	}

	public interface OnSmoothFinishedListener {
		/**
		 * 滑动效果结束
		 */
		void onSmoothFinished();
	}
}
