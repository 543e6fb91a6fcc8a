/*
 * Converts density-independent and scale-independent sizes to pixels from the device's display
 * metrics, and reports the default display's size in pixels. Each Context overload hands its
 * Resources to the matching Resources overload.
 */
package com.calvalio.CTPM.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public final class DimensionUtils {

    public static float dpToPx(float dp, Context context){
        return dpToPx(dp, context.getResources());
    }

    public static float dpToPx(float dp, Resources resources){
        // Multiplies dp by the display's logical density, so 10 dp at density 2.0 gives 20.0 px.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
        return px;
    }
    
    public static float spToPx(float sp, Context context){
        return spToPx(sp, context.getResources());
    }
    
    public static float spToPx(float sp, Resources resources){
        // Sp uses the scaled density, which follows the user's font size setting, so the result
        // can differ from dpToPx for the same number.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, resources.getDisplayMetrics());
        return px;
    }
    
    public static int dpToPxInt(int dp, Context context) {

    	 // based on the physical horizontal dpi rather than the logical density
    	 DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    	 // Divides xdpi by the 160 dpi baseline and truncates the product: with xdpi 320, 10 dp
    	 // gives 20, and with xdpi 240, 3 dp gives 4.5, cut to 4.
    	 return (int)(dp*(metrics.xdpi/DisplayMetrics.DENSITY_DEFAULT));
    }

    public static int getScreenHeight(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        return displayMetrics.heightPixels;
    }

    public static int getScreenWidth(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }
}
