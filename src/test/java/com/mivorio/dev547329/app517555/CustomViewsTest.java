/*
 * Builds the three custom views from attribute sets made with Robolectric, and checks aspect-ratio
 * measurement, tint filters that follow the pressed state, and a duration attribute with its
 * default.
 */
package com.mivorio.dev547329.app517555;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * The 600 by 400 drawable gives a 3:2 ratio, which the view is expected to keep on the side it
	 * derives.
	 */
	private AspectRatioImageView imageFitting(String fit) {
		AspectRatioImageView view = new AspectRatioImageView(context,
				Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fit).build());
		ShapeDrawable image = new ShapeDrawable();
		image.setIntrinsicWidth(600);
		image.setIntrinsicHeight(400);
		view.setImageDrawable(image);
		return view;
	}

	@Test
	public void aspectRatioImageViewDerivesTheOtherSideFromTheImage() {
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		AspectRatioImageView width = imageFitting("width");
		// With the width fixed at 300, the height is expected to be 300 * 400 / 600 = 200.
		width.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), unspecified);
		assertEquals(300, width.getMeasuredWidth());
		assertEquals(200, width.getMeasuredHeight());

		AspectRatioImageView height = imageFitting("height");
		// With the height fixed at 200, the width is expected to be 200 * 600 / 400 = 300.
		height.measure(unspecified, MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
		assertEquals(300, height.getMeasuredWidth());
		assertEquals(200, height.getMeasuredHeight());
	}

	@Test
	public void tintableImageViewTintsFromAttributeAndFollowsState() {
		TintableImageView view = new TintableImageView(context,
				Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#ff0000").build());
		// A tint attribute alone is expected to give a SRC_IN color filter in that color.
		assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), view.getColorFilter());

		// The color state list uses the first state set that matches: pressed gives blue, and the
		// empty set catches every other state, giving green.
		view.setTint(new ColorStateList(new int[][] {{android.R.attr.state_pressed}, {}},
				new int[] {Color.BLUE, Color.GREEN}), PorterDuff.Mode.MULTIPLY);
		view.setPressed(true);
		assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.MULTIPLY), view.getColorFilter());
		view.setPressed(false);
		assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY), view.getColorFilter());

		// A null tint is expected to remove the filter entirely.
		view.setTint(null, PorterDuff.Mode.SRC_IN);
		assertNull(view.getColorFilter());
	}

	@Test
	public void slidingPanelReadsDurationOrKeepsDefault() {
		SlidingPanel set = new SlidingPanel(context,
				Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build());
		SlidingPanel unset = new SlidingPanel(context, Robolectric.buildAttributeSet().build());
		// duration is read by reflection because it is a private field; without the attribute it
		// is expected to keep 300.
		assertEquals(500, (int) ReflectionHelpers.getField(set, "duration"));
		assertEquals(300, (int) ReflectionHelpers.getField(unset, "duration"));
	}
}
