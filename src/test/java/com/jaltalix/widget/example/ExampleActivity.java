/*
 * Builds one vertical screen holding a TextBox, a RangeView, a status TextView, a
 * VerticalTextSwitcher and a ClipImageView, with sizes given in whole dp. A range change and each
 * zoom of the avatar write their result into the status line. The news timer runs only between
 * onResume and onPause.
 */
package com.jaltalix.widget.example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaltalix.widget.RangeView;
import com.jaltalix.widget.TextBox;
import com.jaltalix.widget.VerticalTextSwitcher;
import com.jaltalix.widget.image.ClipImageView;

import java.util.Arrays;

/**
 * One screen with the four widgets: a search box, a distance picker, rolling news and an avatar
 * cropper.
 */
public class ExampleActivity extends Activity {
	/**
	 * Package-private so the example test in this package can drive the picker and read the status
	 * and news.
	 */
	RangeView distance;
	TextView status;
	VerticalTextSwitcher news;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Widgets");
		LinearLayout screen = new LinearLayout(this);
		screen.setOrientation(LinearLayout.VERTICAL);
		screen.setBackgroundColor(Color.WHITE);
		// Density rounded to whole pixels per dp; on an xhdpi screen it is 2, so the side padding
		// is 32 px.
		int dp = Math.round(getResources().getDisplayMetrics().density);
		screen.setPadding(16 * dp, 8 * dp, 16 * dp, 8 * dp);

		TextBox search = new TextBox(this);
		search.setHint("Search places");
		search.setText("Coffee");
		screen.addView(search);

		distance = new RangeView(this);
		// RangeView's text size is in pixels, so it is scaled by dp here.
		distance.setTextSize(14 * dp);
		distance.setRanges(Arrays.asList(distance.new RangeInfo("500 m", 500), distance.new RangeInfo("1 km", 1000),
				distance.new RangeInfo("3 km", 3000), distance.new RangeInfo("10 km", 10000)));
		// The listener reads status when it runs, and status is assigned below, before onCreate
		// returns.
		distance.setOnRangeChangedListener(new RangeView.OnRangeChangedListener() {
			@Override
			public void onRangeChanged(RangeView.RangeInfo range) {
				// getValue is in metres, so picking the "1 km" item shows "Within 1000 m".
				status.setText("Within " + range.getValue() + " m");
			}
		});
		screen.addView(distance, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 48 * dp));

		status = new TextView(this);
		// Starts with the item the picker selects by default, before any touch.
		status.setText("Within " + distance.getSelectedItem().getValue() + " m");
		screen.addView(status);

		news = new VerticalTextSwitcher(this);
		news.addText("Rain expected this afternoon");
		news.addText("New bakery opens on Main Street");
		news.addText("Museum free on Sundays");
		screen.addView(news, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 32 * dp));

		ClipImageView avatar = new ClipImageView(this);
		avatar.setBackgroundColor(Color.DKGRAY);
		avatar.setImageBitmap(picture(480, 360));
		avatar.setOnImageZoomListener(new ClipImageView.OnImageZoomListener() {
			@Override
			public void onImageZoom(Bitmap bitmap) {
				status.setText("Avatar " + bitmap.getWidth() + "x" + bitmap.getHeight() + " px");
			}
		});
		// Zero height with weight 1 gives the avatar all the height the other rows leave.
		screen.addView(avatar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(screen);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// One tick every 1000 ms while the screen is in front.
		news.start(1000);
	}

	@Override
	protected void onPause() {
		// Stopped here so the timer does not run while the activity is paused.
		news.stop();
		super.onPause();
	}

	/** A sky, a sun and a hill. */
	private static Bitmap picture(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.rgb(120, 180, 240));
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.rgb(250, 200, 40));
		// Sun at (0.7w, 0.3h) with radius 0.15h.
		canvas.drawCircle(width * 0.7f, height * 0.3f, height * 0.15f, paint);
		paint.setColor(Color.rgb(60, 150, 70));
		// The hill's circle is centred below the bitmap: for a height of 360 its centre is at y
		// 396 with radius 216, so its top reaches y 180, half way up.
		canvas.drawCircle(width * 0.3f, height * 1.1f, height * 0.6f, paint);
		return bitmap;
	}
}
