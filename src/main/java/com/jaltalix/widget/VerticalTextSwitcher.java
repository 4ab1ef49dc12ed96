/*
 * Cycles a list of strings in a TextSwitcher, sliding each new one in vertically. A
 * java.util.Timer task on a background thread sends message 1 to mHandler. mHandler is bound to
 * the thread that constructed the view, and it advances mIndex with wrap-around and calls setText,
 * which runs the in and out animations. makeView builds each child TextView from the size, colour
 * and gravity read in init. start and stop control the timer, and attach and detach pause it while
 * keeping the interval in mInterval.
 */
package com.jaltalix.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 垂直滚动的文本切换控件
 */
public class VerticalTextSwitcher extends TextSwitcher implements ViewSwitcher.ViewFactory {
	/**
	 * Read back by position: 0 is size, 1 is colour, 2 is gravity.
	 */
	private static final int[] ATTRS = new int[] { android.R.attr.textSize,
			android.R.attr.textColor, android.R.attr.gravity };
	private Context mContext;
	private ArrayList<String> mTexts;
	private FrameLayout.LayoutParams mLayoutParams;

	private int mIndex = 0;
	private int mTextSize = -1;
	/**
	 * -1 means no colour was given, so makeView leaves the TextView default.
	 */
	private int mTextColor = -1;
	private int mGravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;

	private Timer mTimer;
	/**
	 * The interval that start() runs at, kept while the view is detached so that attaching it
	 * again restarts the timer; 0 after stop().
	 */
	private int mInterval;
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				mIndex++;
				// Wraps to 0 at the end. Example with three texts: 2 becomes 3, then 0. With an
				// empty list the index becomes 0, fails the check and shows "".
				mIndex = mIndex >= mTexts.size() ? 0 : mIndex;
				if (mIndex > -1 && mIndex < mTexts.size()) {
					setText(mTexts.get(mIndex));
				} else {
					setText("");
				}
				break;
			default:
				break;
			}
		}
	};

	public VerticalTextSwitcher(Context context) {
		super(context);
		init(context, null);
	}

	public VerticalTextSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		mContext = context;
		mTexts = new ArrayList<String>();
		
		if (attrs != null) {
			TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
					ATTRS, 0, 0);
			try {
				mTextSize = a.getDimensionPixelSize(0, mTextSize);
				mTextColor = a.getColor(1, mTextColor);
				mGravity = a.getInt(2, mGravity); 
			} finally {
				a.recycle();
			}
		}

		mLayoutParams = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		setInAnimation(AnimationUtils.loadAnimation(context,
				R.anim.vertical_text_switcher_in));
		setOutAnimation(AnimationUtils.loadAnimation(context,
				R.anim.vertical_text_switcher_out));
		// setFactory calls makeView right away for the switcher's two child views. Text size,
		// colour and gravity must therefore be known by now.
		setFactory(this);
	}

	@Override
	public View makeView() {
		TextView tv = new TextView(mContext);
		tv.setLayoutParams(mLayoutParams);
		tv.setGravity(mGravity);

		if (mTextSize > -1) {
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
		}
		if (mTextColor != -1) {
			tv.setTextColor(mTextColor);
		}
		// Uses the current mIndex, so a child made before any text is added starts with "".
		if (mIndex > -1 && mIndex < mTexts.size()) {
			tv.setText(mTexts.get(mIndex));
		} else {
			tv.setText("");
		}

		return tv;
	}

	/**
	 * 添加要显示的文字
	 * 
	 * @param text	显示的文本（一次只显示一个）
	 */
	public void addText(String text) {
		// The first text is shown at once, so something is visible before any timer tick.
		if (mTexts.size() == 0) {
			setText(text);
		}
		mTexts.add(text);
	}

	/**
	 * 添加要显示的文字集合
	 *
	 * @param collection	要显示的文本集合（滚动循环显示）
	 */
	public void addAllTexts(Collection<String> collection) {
		// Unlike addText, this does not update what is shown.
		mTexts.addAll(collection);
	}

	/**
	 * 清除所有文字
	 */
	public void clearText() {
		mTexts.clear();
		setText("");
	}

	/**
	 * 动态滑动切换文字
	 * 
	 * @param millisecond
	 *            切换间隔（毫秒）
	 */
	public void start(int millisecond) {
		// Does nothing if a timer is already running, the list is empty or the view is not
		// VISIBLE. The first tick comes after 1 ms, so the display moves past the current text
		// almost at once.
		if (mTimer == null && mTexts.size() > 0 && getVisibility() == VISIBLE) {
			mInterval = millisecond;
			mTimer = new Timer();
			mTimer.scheduleAtFixedRate(new ScrollTask(), 1, millisecond);
		}
	}

	/**
	 * 停止动画播放
	 */
	public void stop() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		mInterval = 0;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mInterval > 0) {
			start(mInterval);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// A running timer would keep this view and its context alive through the handler.
		int interval = mInterval;
		// stop() zeroes mInterval, so it is saved and restored around the call.
		stop();
		mInterval = interval;
		super.onDetachedFromWindow();
	}

	public int getTextSize() {
		return mTextSize;
	}

	public void setTextSize(int textSize) {
		// Only stored for makeView; the TextViews already built in init keep their size. The same
		// holds for colour and gravity.
		mTextSize = textSize;
	}

	public int getTextColor() {
		return mTextColor;
	}

	public void setTextColor(int textColor) {
		mTextColor = textColor;
	}

	public int getGravity() {
		return mGravity;
	}

	public void setGravity(int gravity) {
		mGravity = gravity;
	}

	private class ScrollTask extends TimerTask {
		@Override
		public void run() {
			mHandler.sendEmptyMessage(1);
		}
	}
}
