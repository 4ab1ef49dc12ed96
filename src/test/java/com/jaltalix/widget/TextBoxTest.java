/*
 * Robolectric tests for TextBox's clear icon, read as compound drawable 2, the right one. Each box
 * is placed in a 200x50 window and receives lone ACTION_UP events at y 25: x 195 falls on the icon
 * at the right edge, and x 100 does not.
 */
package com.jaltalix.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextBoxTest {
	private Activity mActivity;

	@Before
	public void setUp() {
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private void layout(TextBox box) {
		mActivity.setContentView(box, new ViewGroup.LayoutParams(200, 50));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void release(TextBox box, float x) {
		long now = SystemClock.uptimeMillis();
		box.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 25, 0));
	}

	@Test
	public void clearIconShowsWithTextAndAReleaseOnItClears() {
		TextBox box = new TextBox(mActivity);
		layout(box);
		// Empty text shows no icon.
		assertNull(box.getCompoundDrawables()[2]);

		box.setText("hello");
		Drawable icon = box.getCompoundDrawables()[2];
		assertNotNull(icon);
		// The built-in icon is 24 px wide.
		assertEquals(24, icon.getIntrinsicWidth());

		// A release away from the icon leaves the text as it is.
		release(box, 100);
		assertEquals("hello", box.getText().toString());
		release(box, 195);
		assertEquals("", box.getText().toString());
		assertNull(box.getCompoundDrawables()[2]);
	}

	@Test
	public void disablingPutsTheOriginalDrawableBackAndStopsClearing() {
		TextBox box = new TextBox(mActivity);
		layout(box);
		box.setText("hello");
		// Disabling takes the icon off and stops a release at its place from clearing.
		box.setEnabled(false);
		assertNull(box.getCompoundDrawables()[2]);
		release(box, 195);
		assertEquals("hello", box.getText().toString());
	}

	@Test
	public void rightDrawableFromXmlServesAsTheIcon() {
		// The right drawable given in XML serves as the icon itself.
		TextBox box = new TextBox(mActivity, Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.drawableRight, "@mipmap/ic_edit_clear").build());
		Drawable given = box.getCompoundDrawables()[2];
		assertNotNull(given);
		layout(box);
		box.setText("hello");
		assertSame(given, box.getCompoundDrawables()[2]);
		release(box, 195);
		assertEquals("", box.getText().toString());
		// After clearing, the XML drawable stays in place, while the built-in icon is removed.
		assertSame(given, box.getCompoundDrawables()[2]);
	}
}
