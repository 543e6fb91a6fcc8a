/*
 * Replaces a view's background with the rounded background drawable, tinted to a given color.
 */
package com.calvalio.CTPM.util;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;

import com.calvalio.CTPM.R;

public final class ViewBackgroundUtil {

	public static void tintBackground(View view, int color) {
		final Drawable backGroundDrawable = ResourcesCompat.getDrawable(view.getResources(), R.drawable.rounded_background, null);
		if (backGroundDrawable != null) {
			// SRC_ATOP tints only the drawable's opaque pixels, keeping its rounded shape. If the
			// drawable cannot be loaded, the background is left unchanged.
			backGroundDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
			android.support.v4.view.ViewCompat.setBackground(view, backGroundDrawable);
		}
	}
}
