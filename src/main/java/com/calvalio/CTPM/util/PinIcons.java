/*
 * Draws a circular map pin into a new ARGB bitmap: a white disc with a soft shadow cast downward,
 * then a disc of the caller's color inset by the one-dp offset, which leaves a thin white ring
 * around the color.
 */
package com.calvalio.CTPM.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;

import com.calvalio.resources.AppResources;

public class PinIcons {
    public static Bitmap createMarkerBitmap(int color, Context context) {
        int sizeInPx = context.getResources().getDimensionPixelSize(AppResources.Dimens.me_pin_size);
        int radius = sizeInPx >> 1;
        int offset = context.getResources().getDimensionPixelSize(AppResources.Dimens.one_dp);
        // Height is the pin size plus two offsets, which gives the shadow room below the circle;
        // width stays the pin size.
        Bitmap bitmap = Bitmap.createBitmap(sizeInPx, (offset << 1) + sizeInPx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(5);
        paint.setShadowLayer(0.1f, 0.0f, 4.0f, ContextCompat.getColor(context, AppResources.Colors.shadow_color));
        paint.setColor(-1);
        canvas.drawCircle((float) radius, (float) radius, (float) radius, paint);
        paint.setShadowLayer(0.0f, 0.0f, 0.0f, 0);
        paint.setColor(color);
        canvas.drawCircle((float) radius, (float) radius, (float) (radius - offset), paint);
        return bitmap;
    }
}
