package com.jaltalix.widget;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Calls whose form changed between Android versions, made the right way for the running one.
 */
public final class AndroidCompat {

	/** Time between two frames on Android versions without View.postOnAnimation. */
	private static final long FRAME_DELAY = 16;

	private AndroidCompat() {
	}

	public static void postOnAnimation(View view, Runnable action) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.postOnAnimation(action);
		} else {
			view.postDelayed(action, FRAME_DELAY);
		}
	}

	@SuppressWarnings("deprecation")
	public static Drawable getDrawable(Resources resources, int id) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return resources.getDrawable(id, null);
		}
		return resources.getDrawable(id);
	}

	@SuppressWarnings("deprecation")
	public static void removeGlobalOnLayoutListener(ViewTreeObserver observer,
			ViewTreeObserver.OnGlobalLayoutListener listener) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			observer.removeOnGlobalLayoutListener(listener);
		} else {
			observer.removeGlobalOnLayoutListener(listener);
		}
	}
}
