/*
 * Fills a circle that fits the canvas clip area with a top-to-bottom translucent white gradient.
 * The anti-aliased Paint it uses also carries the colour filter and alpha.
 */
package com.calvalio.CTPM.ui.drawables;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class GradientCircleDrawable extends Drawable {
    private Paint paint;
    private Rect bounds;
    private int color;

    public GradientCircleDrawable() {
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

        float cx = width / 2f;
        float cy = height / 2f;

        // A new gradient is built on every draw because it spans the current clip height, with the
        // first colour at the top edge and the second at the bottom. Since the gradient covers the
        // whole height, the mirror tiling never shows inside the circle.
        paint.setShader(new LinearGradient(0, 0, 0, height, 0x0dffffff, 0x26ffffff, Shader.TileMode.MIRROR));
        // The radius is the shorter side halved with integer division, so a 40 by 90 clip draws
        // radius 20 centred at (20, 45).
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
