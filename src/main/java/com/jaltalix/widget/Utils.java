package com.jaltalix.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

/**
 * Small helpers shared by the widgets.
 */
public final class Utils {

	private Utils() {
	}

	/**
	 * Converts dp to whole pixels, rounded. For example, 20 dp on a 1.5 density screen gives 30.
	 */
	public static int toPixels(Context context, float dp) {
		return Math.round(dp * getDisplayMetrics(context).density);
	}

	public static DisplayMetrics getDisplayMetrics(Context context) {
		return context.getResources().getDisplayMetrics();
	}

	/**
	 * The system's status bar height in pixels, or 0 where the system does not give one.
	 */
	public static int getStatusBarHeight(Context context) {
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}

	/**
	 * The drawable as a bitmap of its intrinsic size. A BitmapDrawable of that size gives its own
	 * bitmap; any other drawable is drawn into a new one.
	 */
	public static Bitmap parseDrawable(Drawable drawable) {
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		if (drawable instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			if (bitmap.getWidth() == width && bitmap.getHeight() == height) {
				return bitmap;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}
}
