/*
 * Robolectric tests for ClipImageView with native graphics. show puts a 600x600 view in a resumed
 * activity with a 400x200 image, red on the left and blue on the right, and collects every zoom
 * callback in mZooms. Tests drag, pinch and double-tap with synthetic touches. They compare
 * getClipRect, the part of the image inside the frame in image pixels, with values worked out from
 * the frame and the scale.
 */
package com.jaltalix.widget.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.jaltalix.widget.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClipImageViewTest {
	private Activity mActivity;
	private ClipImageView mView;
	private final List<Bitmap> mZooms = new ArrayList<>();
	private long mTime;

	@Before
	public void setUp() {
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		mTime = SystemClock.uptimeMillis();
	}

	/** A 400x200 bitmap, red on the left half and blue on the right. */
	private static Bitmap halves() {
		Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		Canvas canvas = new Canvas(bitmap);
		// Clipping to the left 200 columns makes only that half red.
		canvas.clipRect(0, 0, 200, 200);
		canvas.drawColor(Color.RED);
		return bitmap;
	}

	/** A 600x600 view with the halves image, laid out. */
	private void show(AttributeSet attrs) {
		mView = new ClipImageView(mActivity, attrs);
		mView.setImageBitmap(halves());
		mView.setOnImageZoomListener(mZooms::add);
		mActivity.setContentView(mView, new ViewGroup.LayoutParams(600, 600));
		idle(0);
	}

	private void show() {
		// Zero padding with the default 1:1 ratio makes the frame the whole 600x600 view.
		show(Robolectric.buildAttributeSet().addAttribute(R.attr.framePadding, "0px").build());
	}

	private void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void touch(int action, float x, float y) {
		// Each touch is 100 ms after the previous one on the event clock.
		mTime += 100;
		mView.dispatchTouchEvent(MotionEvent.obtain(mTime, mTime, action, x, y, 0));
	}

	private void drag(float fromX, float toX) {
		touch(MotionEvent.ACTION_DOWN, fromX, 300);
		touch(MotionEvent.ACTION_MOVE, toX, 300);
		touch(MotionEvent.ACTION_UP, toX, 300);
		idle(0);
	}

	private void doubleTap() {
		touch(MotionEvent.ACTION_DOWN, 300, 300);
		touch(MotionEvent.ACTION_UP, 300, 300);
		touch(MotionEvent.ACTION_DOWN, 300, 300);
		touch(MotionEvent.ACTION_UP, 300, 300);
		// A full second of looper time lets any zoom animation started by the double tap finish.
		idle(1000);
	}

	/** Two fingers on the centre row, spreading from one span to another. */
	private void pinch(float fromSpan, float toSpan) {
		touch(MotionEvent.ACTION_DOWN, 300 - fromSpan / 2, 300);
		int steps = 20;
		for (int i = 0; i <= steps; i++) {
			// The span moves linearly from fromSpan to toSpan in 20 equal steps, the first at
			// fromSpan.
			float span = fromSpan + (toSpan - fromSpan) * i / steps;
			// The first event adds pointer 1 on top of the ACTION_DOWN pointer; the rest are
			// moves.
			int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
					: MotionEvent.ACTION_MOVE;
			mTime += 20;
			MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
			MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
			for (int p = 0; p < 2; p++) {
				properties[p] = new MotionEvent.PointerProperties();
				properties[p].id = p;
				properties[p].toolType = MotionEvent.TOOL_TYPE_FINGER;
				coords[p] = new MotionEvent.PointerCoords();
				// The two fingers are placed symmetrically about x 300, so the pinch centre stays
				// at the view's centre.
				coords[p].x = 300 + (p == 0 ? -span : span) / 2;
				coords[p].y = 300;
			}
			mView.dispatchTouchEvent(MotionEvent.obtain(mTime - 400, mTime, action, 2, properties, coords,
					0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
		}
		touch(MotionEvent.ACTION_UP, 300, 300);
		idle(0);
	}

	private void assertClipRect(int x, int y, int width, int height) {
		ClipImageView.ClipRect rect = mView.getClipRect();
		String actual = rect.x + "," + rect.y + " " + rect.width + "x" + rect.height;
		// Allows 1 pixel of rounding on each value.
		assertTrue(actual, Math.abs(rect.x - x) <= 1 && Math.abs(rect.y - y) <= 1
				&& Math.abs(rect.width - width) <= 1 && Math.abs(rect.height - height) <= 1);
	}

	@Test
	public void imageCoversTheFrameAndDragMovesTheClip() {
		show();
		// The 200-pixel-high image covers the 600 frame at scale 3, showing 200 of its 400
		// columns, centred from x 100.
		assertClipRect(100, 0, 200, 200);
		Bitmap clip = mView.clip();
		assertEquals(200, clip.getWidth());
		assertEquals(Color.RED, clip.getPixel(99, 100));
		assertEquals(Color.BLUE, clip.getPixel(100, 100));

		// Moving 30 screen pixels left at scale 3 shifts the clip 10 image pixels right, to x 110.
		// It also gives one zoom callback, whose red ends at column 90 (200 - 110).
		drag(300, 270);
		assertClipRect(110, 0, 200, 200);
		assertEquals(1, mZooms.size());
		assertEquals(Color.RED, mZooms.get(0).getPixel(89, 100));
		assertEquals(Color.BLUE, mZooms.get(0).getPixel(90, 100));

		// The clip stops at x 200, where the image's right edge meets the frame.
		drag(300, -1000);
		assertClipRect(200, 0, 200, 200);
	}

	@Test
	public void imageSetAfterLayoutStartsCentredAtTheSmallestScale() {
		show();
		drag(300, 270);
		// The 24x24 icon covers the 600x600 frame at scale 25.
		mView.setImageResource(R.mipmap.ic_edit_clear);
		assertEquals(25f, ((ClipImageZoom) mView.getChildAt(0)).getScale(), 0.001f);
		// The whole icon is in the clip, with the earlier drag undone.
		assertClipRect(0, 0, 24, 24);
	}

	@Test
	public void zoomStaysBetweenTheSmallestAndLargestScale() {
		show();
		// The spread alone would take the scale from 3 to about 8.9, but the clip stops at
		// 100x100, scale 6, centred on image point (200, 100).
		pinch(200, 590);
		assertClipRect(150, 50, 100, 100);
		// Shrinking by the same factor from 6 would give about 2, below the smallest scale 3, so
		// the clip returns to 200x200.
		pinch(590, 200);
		assertClipRect(100, 0, 200, 200);

		// A double tap at the smallest scale zooms to the largest, and the next one returns to the
		// smallest.
		doubleTap();
		assertClipRect(150, 50, 100, 100);
		Bitmap last = mZooms.get(mZooms.size() - 1);
		assertEquals(100, last.getWidth(), 1);
		doubleTap();
		assertClipRect(100, 0, 200, 200);
	}

	@Test
	public void disabledZoomIgnoresDragsAndDoubleTaps() {
		show();
		mView.setZoomEnabled(false);
		assertFalse(mView.isZoomEnabled());
		drag(300, 270);
		doubleTap();
		assertClipRect(100, 0, 200, 200);
		// No zoom callback arrived either.
		assertTrue(mZooms.isEmpty());
	}

	@Test
	public void xmlSetsFrameRatioPaddingAndColour() {
		show(Robolectric.buildAttributeSet().addAttribute(R.attr.scaleX, "3").addAttribute(R.attr.scaleY, "4")
				.addAttribute(R.attr.framePadding, "10px").addAttribute(R.attr.frameColor, "#ff00ff00").build());
		// Frame 435x580 at (82, 10): the image covers it at scale 2.9, from x = 362 / 2.9.
		assertClipRect(124, 0, 150, 200);
		// Green is painted outside the frame, at x 80 left of it and at y 8 above it; x 84 is
		// inside the frame and shows the image.
		Bitmap screen = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
		mView.draw(new Canvas(screen));
		assertEquals(Color.GREEN, screen.getPixel(80, 300));
		assertEquals(Color.GREEN, screen.getPixel(300, 8));
		assertEquals(Color.RED, screen.getPixel(84, 300));

		show(Robolectric.buildAttributeSet().addAttribute(R.attr.scaleX, "0").addAttribute(R.attr.scaleY, "0")
				.build());
		// Robolectric's 320x470 screen less its 24 px status bar, inside the default 20 px padding.
		ClipImageFrame frame = (ClipImageFrame) mView.getChildAt(1);
		// Zero ratios make the frame take the screen's shape; with 600 - 2 * 20 = 560 of height,
		// integer division gives 560 * 320 / 446 = 401 of width.
		assertEquals(560 * 320 / 446, frame.getFrameWidth());
		assertEquals(560, frame.getFrameHeight());
	}
}
