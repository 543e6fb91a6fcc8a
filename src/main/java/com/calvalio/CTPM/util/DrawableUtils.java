package com.calvalio.CTPM.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;

/**
 * Builds tinted backgrounds for wearable views.
 */
public final class DrawableUtils {

    private DrawableUtils() {
    }

    /**
     * Returns a tinted copy of the shape, so other users of the same drawable resource keep their
     * own colour. A null shape gives null, which leaves a view without background.
     */
    public static Drawable createBackground(int color, Drawable shape, Context context) {
        if (shape == null)
            return null;

        // mutate() comes first so the tint lands on this drawable alone and not on the state
        // shared by all drawables from the resource.
        Drawable background = DrawableCompat.wrap(shape.mutate());
        DrawableCompat.setTint(background, color);
        return background;
    }
}
