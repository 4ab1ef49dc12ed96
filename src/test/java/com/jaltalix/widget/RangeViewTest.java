/*
 * Robolectric tests for RangeView with native graphics, so drawing into a bitmap gives real
 * pixels. setUp places a 300x60 view in a resumed activity, with blue as the normal colour, red as
 * the selected colour, 16 px text and four ranges, and records every listener report in mReported.
 * Tests draw the view once before touching it, since its stops are placed while drawing. They then
 * read the index, the reports and pixel colours.
 */
package com.jaltalix.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RangeViewTest {
	private static final int BLUE = Color.BLUE;
	private static final int RED = Color.RED;

	private Activity mActivity;
	private RangeView mView;
	private List<RangeView.RangeInfo> mRanges;
	/**
	 * Filled by the listener set in setUp; a test compares it with the items it expects to be
	 * reported, in order.
	 */
	private final List<RangeView.RangeInfo> mReported = new ArrayList<>();

	@Before
	public void setUp() {
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		mView = new RangeView(mActivity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.colorNormal, "#ff0000ff")
				.addAttribute(R.attr.colorSelected, "#ffff0000")
				.addAttribute(android.R.attr.textSize, "16px").build());
		// RangeInfo is an inner class, so each item is created through the view instance.
		mRanges = Arrays.asList(mView.new RangeInfo("1", 1), mView.new RangeInfo("2", 2),
				mView.new RangeInfo("3", 3), mView.new RangeInfo("4", 4));
		mView.setRanges(mRanges);
		mView.setOnRangeChangedListener(mReported::add);
		mActivity.setContentView(mView, new ViewGroup.LayoutParams(300, 60));
		// Runs the pending layout, so the view has its 300x60 size before any test draws it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Bitmap draw() {
		Bitmap bitmap = Bitmap.createBitmap(300, 60, Bitmap.Config.ARGB_8888);
		mView.draw(new Canvas(bitmap));
		return bitmap;
	}

	private boolean dispatch(int action, float x) {
		long now = SystemClock.uptimeMillis();
		// A single-pointer event at y 30, the middle of the 60 px height; the returned flag tells
		// whether the view took the touch.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, 30, 0);
		return mView.dispatchTouchEvent(event);
	}

	private void dragTo(float x) {
		// Every drag starts at x 150, the middle, and ends where it is released.
		dispatch(MotionEvent.ACTION_DOWN, 150);
		dispatch(MotionEvent.ACTION_MOVE, x);
		dispatch(MotionEvent.ACTION_UP, x);
	}

	@Test
	public void releaseSlidesToNearestStopAndReportsItOnce() {
		mView.setIndex(0);
		draw();

		// Released at 190, nearest the stop drawn at x 200, so the index becomes 2 at once while
		// the report waits for the slide.
		dragTo(190);
		assertEquals(2, mView.getIndex());
		assertTrue("reported before the slide ends", mReported.isEmpty());
		// 500 ms of looper time lets the slide finish and the single report arrive.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(Arrays.asList(mRanges.get(2)), mReported);
		assertSame(mRanges.get(2), mView.getSelectedItem());

		// 210 also lands on stop 2, so the unchanged selection is not reported again.
		dragTo(210);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals("same stop reports nothing", 1, mReported.size());

		dragTo(10);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(0, mView.getIndex());
		assertEquals(Arrays.asList(mRanges.get(2), mRanges.get(0)), mReported);
	}

	@Test
	public void twoRangesTakeTheLastStopInsteadOfTheDefaultIndex() {
		// With two items the default index 2 does not exist, and the view picks index 1, the last.
		mView.setRanges(mRanges.subList(0, 2));
		draw();
		assertSame(mRanges.get(1), mView.getSelectedItem());
	}

	@Test
	public void aLaterTextSizeMovesTheTrackBelowTheLabels() {
		// Set after construction and layout, so the track has to be placed again from the new
		// size.
		mView.setTextSize(32);
		Paint paint = new Paint();
		paint.setTextSize(32);
		Paint.FontMetrics metrics = paint.getFontMetrics();
		// Text band, two units of margin, then half of the 8-unit mark height.
		float track = metrics.bottom - metrics.top + 2 + 4;
		Bitmap bitmap = draw();
		assertTrue(is(bitmap, 150, (int) track, RED) && is(bitmap, 250, (int) track, BLUE));
	}

	@Test
	public void touchesAreRefusedWhileDisabledOrWithoutRanges() {
		draw();
		mView.setEnabled(false);
		assertFalse(dispatch(MotionEvent.ACTION_DOWN, 10));

		mView.setEnabled(true);
		mView.setRanges(new ArrayList<RangeView.RangeInfo>());
		assertFalse(dispatch(MotionEvent.ACTION_DOWN, 10));
	}

	/** Reds and blues in the given area, as {red count, blue count}. */
	private static int[] count(Bitmap bitmap, int left, int top, int right, int bottom) {
		// Index 0 counts pixels whose red channel beats blue, index 1 the reverse; transparent
		// pixels and ties count for neither, so a blended edge pixel counts for whichever channel
		// dominates.
		int[] counts = new int[2];
		for (int y = top; y < bottom; y++) {
			for (int x = left; x < right; x++) {
				int pixel = bitmap.getPixel(x, y);
				if (Color.alpha(pixel) > 0 && Color.red(pixel) > Color.blue(pixel)) {
					counts[0]++;
				} else if (Color.alpha(pixel) > 0 && Color.blue(pixel) > Color.red(pixel)) {
					counts[1]++;
				}
			}
		}
		return counts;
	}

	private static boolean is(Bitmap bitmap, int x, int y, int color) {
		// Any colour but RED is checked as blue.
		return count(bitmap, x, y, x + 1, y + 1)[color == RED ? 0 : 1] == 1;
	}

	@Test
	public void selectedPartsTakeTheSelectedColour() {
		Bitmap bitmap = draw();
		// Four ranges with no setIndex call start at index 2.
		assertEquals(2, mView.getIndex());
		// The track's row: selected up to the thumb at 200, normal after it.
		int track = -1;
		// Scans rows from the top and stops at the first with red at x 150 and blue at x 250,
		// which is the track's row.
		for (int y = 0; y < 60 && track < 0; y++) {
			if (is(bitmap, 150, y, RED) && is(bitmap, 250, y, BLUE)) {
				track = y;
			}
		}
		assertTrue("no track drawn", track > 0);
		// Four pixels below the track row, at the thumb's centre x 200.
		assertTrue("thumb", is(bitmap, 200, track + 4, RED));
		// Three pixels above the track: the mark at 100, before the thumb, is red, and the one at
		// 291, past it, is blue.
		assertTrue("mark reached", is(bitmap, 100, track - 3, RED));
		assertTrue("mark not reached", is(bitmap, 291, track - 3, BLUE));
		// Label areas end 5 pixels above the track; only the selected label at 200 is red, while
		// the label at 100 stays blue even though its mark is reached.
		int[] selectedLabel = count(bitmap, 185, 0, 215, track - 5);
		int[] otherLabel = count(bitmap, 85, 0, 115, track - 5);
		assertTrue(selectedLabel[0] > 0 && selectedLabel[1] == 0);
		assertTrue(otherLabel[1] > 0 && otherLabel[0] == 0);

		mView.setColorSelected(Color.GREEN);
		// The new colour shows up on the next draw, with no other call.
		assertEquals(Color.GREEN, draw().getPixel(200, track + 4));
	}
}
