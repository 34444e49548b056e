/*
 * Checks that TintableImageView turns its tint, from a layout attribute or from setTint, into a
 * colour filter. The filter's colour is the one the tint gives for the view's current drawable
 * state, and a null tint removes the filter.
 */
package com.mivorio.dev804224.app991452;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffColorFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TintableImageViewTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/** The view as a layout builds it, with its tint attribute. */
	private TintableImageView view(String tint) {
		// The tint is given as attribute text, either a colour resource reference or an inline
		// colour.
		return new TintableImageView(context, Robolectric.buildAttributeSet().addAttribute(R.attr.tint, tint).build());
	}

	@Test
	public void tintFromXmlResourceOrInlineColour() {
		// With no mode given, the expected filter uses SRC_IN; filters are compared by value.
		assertEquals(new PorterDuffColorFilter(context.getColor(android.R.color.holo_red_dark), Mode.SRC_IN),
				view("@android:color/holo_red_dark").getColorFilter());
		assertEquals(new PorterDuffColorFilter(Color.GREEN, Mode.SRC_IN), view("#00FF00").getColorFilter());
	}

	@Test
	public void statefulTintFollowsDrawableState() {
		TintableImageView view = view("@android:color/primary_text_dark");
		view.setEnabled(false);
		// The expected colour is the list's colour for the view's state after disabling, so the
		// filter must have been rebuilt when the state changed.
		int disabled = context.getColorStateList(android.R.color.primary_text_dark).getColorForState(view.getDrawableState(), 0);
		assertEquals(new PorterDuffColorFilter(disabled, Mode.SRC_IN), view.getColorFilter());
	}

	@Test
	public void setTintAppliesAListAndNullClears() {
		TintableImageView view = view("#00FF00");
		view.setTint(ColorStateList.valueOf(Color.BLUE), Mode.MULTIPLY);
		assertEquals(new PorterDuffColorFilter(Color.BLUE, Mode.MULTIPLY), view.getColorFilter());
		view.setTint(null, Mode.MULTIPLY);
		assertNull(view.getColorFilter());
	}

}
