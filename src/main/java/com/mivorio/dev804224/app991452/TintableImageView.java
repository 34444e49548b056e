/*
 * Draws its image through a color filter taken from a tint color state list, which is read from
 * the tint XML attribute at construction or set later through setTint. The color for the current
 * drawable state is applied with the stored PorterDuff mode. It is picked again whenever the
 * drawable state changes, so pressed or focused states can recolor the image.
 */
package com.mivorio.dev804224.app991452;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

	private ColorStateList tintList;
	/**
	 * SRC_IN is kept until setTint replaces it, because the XML path reads no mode attribute.
	 */
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs, defStyleAttr);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
		if (context != null) {
			try {
				TintTypedArray tintTypedArray = TintTypedArray.obtainStyledAttributes(
						context, attrs, R.styleable.TintableImageView, defStyle, 0);

				// The tint attribute is the only one read. A resource id is tried first so
				// AppCompatResources can resolve it, and an inline color value is the fallback.
				int tintResourceId = tintTypedArray.getResourceId(R.styleable.TintableImageView_tint, 0);
				if (tintResourceId != 0) {
					tintList = android.support.v7.content.res.AppCompatResources.getColorStateList(context, tintResourceId);
				} else {
					tintList = tintTypedArray.getColorStateList(R.styleable.TintableImageView_tint);
				}
				tintTypedArray.recycle();

				applyTint();
			} catch (Resources.NotFoundException e) {
				// Tint resource missing: leave the view untinted.
			}
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();

		// Only a stateful list can give a different color on a state change, so a plain color is
		// not applied again.
		if (tintList != null && tintList.isStateful()) {
			applyTint();
		}
	}

	private void applyTint() {
		if (tintList != null) {
			// A state with no matching entry falls back to 0, which is a fully transparent color.
			setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
		}
	}

	public final void setTint(ColorStateList tint, PorterDuff.Mode tintMode) {
		tintList = tint;
		this.tintMode = tintMode;

		// A null tint removes the filter instead of applying one, so the image draws with its own
		// colors.
		if (tint != null) {
			super.setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
			invalidate();
		} else {
			super.clearColorFilter();
		}
	}

}
