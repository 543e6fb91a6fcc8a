package com.calvalio.CTPM.util;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Typeface of route numbers and departure times: a condensed bold face, so that long route
 * numbers and minutes fit their cells.
 */
public class FontUtility {
    private static Typeface typeface;

    public static Typeface getTypeface(Context context) {
        // Built on the first call and then shared for the whole process; the context is not read.
        if (typeface == null) {
            typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD);
        }
        return typeface;
    }
}
