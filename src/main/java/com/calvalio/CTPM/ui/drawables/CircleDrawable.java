/*
 * Paints a solid white, anti-aliased circle that fits the canvas clip area. The colour filter and
 * alpha are applied to the one Paint the circle is drawn with.
 */
package com.calvalio.CTPM.ui.drawables;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class CircleDrawable extends Drawable {
    private Paint paint;
    private Rect bounds;
    private int color;

    public CircleDrawable() {
        paint = new Paint();
        paint.setAntiAlias(true);

        bounds = new Rect();

        color = Color.WHITE;
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.getClipBounds(bounds);

        int width = bounds.width();
        int height = bounds.height();

        // The centre comes from the clip's own size. The radius is half the shorter side using
        // integer division, so a 100 by 61 clip gives centre (50, 30.5) and radius 30.
        float cx = width / 2f;
        float cy = height / 2f;

        paint.setColor(this.color);

        if (width >= height) {
            canvas.drawCircle(cx, cy, height / 2, paint);
        } else {
            canvas.drawCircle(cx, cy, width / 2, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
