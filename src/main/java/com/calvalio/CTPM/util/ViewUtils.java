/*
 * Looks up drawables by resource name and sets two-colour vertical gradients as view backgrounds.
 */
package com.calvalio.CTPM.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.view.View;

public class ViewUtils {
    public static Drawable getDrawableByName(Context context, String name) {
        // Hyphens become underscores because resource names cannot contain hyphens, so "bus-stop"
        // looks up bus_stop. getIdentifier returns 0 when nothing matches, which yields null.
        int resId = context.getResources().getIdentifier(name.replace("-", "_"), "drawable", context.getPackageName());
        if (resId > 0) {
            return ContextCompat.getDrawable(context, resId);
        }
        return null;
    }

    public static void setGradientBackground(View v, int topColor, int bottomColor) {
        GradientDrawable gradient = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {topColor, bottomColor});
        // The gradient replaces any background the view already had.
        ViewCompat.setBackground(v, gradient);
    }
}
