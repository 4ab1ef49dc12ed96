package com.jaltalix.widget.example;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.jaltalix.widget.RangeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The host's part of the example: starts ExampleActivity on a phone-sized screen, picks a distance
 * and writes a picture of the screen to target/example.png. Run it with mvn test -Dtest=Example.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Example {

	@Test
	public void showTheWidgets() throws IOException, InterruptedException {
		ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
		ExampleActivity activity = controller.get();
		shadowOf(Looper.getMainLooper()).idle();

		// Robolectric draws nothing by itself, and a RangeView places its stops when drawn.
		RangeView range = activity.distance;
		range.draw(new Canvas(Bitmap.createBitmap(range.getWidth(), range.getHeight(),
				Bitmap.Config.ARGB_8888)));
		long now = SystemClock.uptimeMillis();
		float y = range.getHeight() / 2f;
		range.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
		range.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, range.getWidth() / 3f, y, 0));
		range.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, range.getWidth() / 3f, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals("Within 1000 m", activity.status.getText().toString());

		// The news rolls on the timer's thread. Robolectric's ViewAnimator shows the empty child
		// after odd ticks, so wait for the second.
		for (int i = 0; i < 100 && !((TextView) activity.news.getCurrentView()).getText().toString()
				.startsWith("Museum"); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}

		View screen = activity.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		File file = new File("target/example.png");
		try (OutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Example screen written to " + file.getAbsolutePath());
		controller.pause().stop().destroy();
	}
}
