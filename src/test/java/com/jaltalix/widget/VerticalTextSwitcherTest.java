/*
 * Robolectric tests for VerticalTextSwitcher, which rolls through its texts on a timer thread and
 * shows each new one through TextSwitcher. The tests start and stop the timer and poll the main
 * looper until a tick changes the text in child 1. They check the order and wrap-round of the
 * texts, the in-animation, the cases where start does nothing, and how attaching and detaching
 * affect the timer.
 */
package com.jaltalix.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VerticalTextSwitcherTest {
	private Activity mActivity;
	private VerticalTextSwitcher mSwitcher;

	@Before
	public void setUp() {
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		mSwitcher = new VerticalTextSwitcher(mActivity);
	}

	/**
	 * Robolectric's ViewAnimator keeps its own displayed index, so TextSwitcher.setText writes
	 * child 1 every time: the text that was set is read there.
	 */
	private String shown() {
		return ((TextView) mSwitcher.getChildAt(1)).getText().toString();
	}

	/** Waits for the timer's tick, which reaches the main looper from the timer thread. */
	private String tick(String before) throws InterruptedException {
		// Gives up after 200 rounds of 10 ms, about 2 s, and returns the unchanged text, so a
		// missing tick fails in the caller's assertion.
		for (int i = 0; i < 200 && shown().equals(before); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return shown();
	}

	/** A start moves on at once; the long period keeps a second tick away. */
	private String startAndStop() throws InterruptedException {
		mSwitcher.start(60000);
		String text = tick(shown());
		mSwitcher.stop();
		return text;
	}

	@Test
	public void startRollsThroughTheTextsAndWrapsRound() throws InterruptedException {
		// The first text added shows at once; later additions leave it on screen.
		mSwitcher.addText("a");
		assertEquals("a", shown());
		mSwitcher.addText("b");
		mSwitcher.addText("c");
		assertEquals("a", shown());

		// Each start ticks once, so the texts go b, c, then wrap back round to a.
		assertEquals("b", startAndStop());
		assertEquals("c", startAndStop());
		assertEquals("a", startAndStop());
		assertEquals("b", startAndStop());

		// The new text slides up in from below.
		Animation in = mSwitcher.getInAnimation();
		// A 100x40 view in a 100x40 parent; at the first frame the in-animation is translated by
		// the full 40 px height.
		in.initialize(100, 40, 100, 40);
		Transformation start = new Transformation();
		in.getTransformation(0, start);
		float[] values = new float[9];
		start.getMatrix().getValues(values);
		assertEquals(40f, values[android.graphics.Matrix.MTRANS_Y], 0.01f);
	}

	@Test
	public void addAllShowsNothingUntilTheFirstTickShowsTheSecond() throws InterruptedException {
		mSwitcher.addAllTexts(Arrays.asList("a", "b", "c"));
		// addAllTexts puts nothing on screen, so the first tick shows b, the second text.
		assertEquals("", shown());
		assertEquals("b", startAndStop());
	}

	@Test
	public void startDoesNothingWithoutTextsWhileRunningOrWhenHidden() throws InterruptedException {
		// With no texts nothing changes, even over several 10 ms periods.
		mSwitcher.start(10);
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", shown());

		mSwitcher.addAllTexts(Arrays.asList("a", "b", "c"));
		mSwitcher.setVisibility(View.INVISIBLE);
		mSwitcher.start(10);
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", shown());

		mSwitcher.setVisibility(View.VISIBLE);
		mSwitcher.start(60000);
		// The second start is ignored while the timer runs, so the 60000 ms period stays and b is
		// still shown 100 ms later.
		mSwitcher.start(10);
		assertEquals("b", tick(""));
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("b", shown());
		mSwitcher.stop();

		// clearText also empties the child that is on screen.
		mSwitcher.clearText();
		assertEquals("", shown());
	}

	@Test
	public void detachingStopsTheTimerAndAttachingRestartsIt() throws InterruptedException {
		mActivity.setContentView(mSwitcher);
		mSwitcher.addAllTexts(Arrays.asList("a", "b", "c"));
		mSwitcher.start(20);
		tick("");
		// Replacing the content view detaches the switcher.
		mActivity.setContentView(new View(mActivity));
		// The 50 ms wait lets a tick already on its way land before the baseline text is read.
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
		String detached = shown();
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(detached, shown());

		// Reattaching makes it tick again without another start call.
		mActivity.setContentView(mSwitcher);
		assertNotEquals(detached, tick(detached));
		mSwitcher.stop();
	}

	@Test
	public void xmlTextAttributesReachTheTextViews() {
		VerticalTextSwitcher switcher = new VerticalTextSwitcher(mActivity, Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.textSize, "21px")
				.addAttribute(android.R.attr.textColor, "#ff00ff00")
				.addAttribute(android.R.attr.gravity, "center").build());
		// Both children get the size, colour and gravity given in XML.
		for (int i = 0; i < 2; i++) {
			TextView child = (TextView) switcher.getChildAt(i);
			assertEquals(21f, child.getTextSize(), 0.01f);
			assertEquals(Color.GREEN, child.getCurrentTextColor());
			assertEquals(Gravity.CENTER, child.getGravity());
		}
	}
}
