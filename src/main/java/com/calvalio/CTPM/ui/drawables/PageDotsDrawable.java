/*
 * Draws a horizontal row of ring-shaped dots joined by a line across the vertical middle of the
 * clip area. Pixel sizes are read from dimension resources once, at construction. The colour
 * setters store a value and request a redraw. The draw step spaces the dots evenly across the
 * current clip width.
 */
package com.calvalio.CTPM.ui.drawables;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.calvalio.CTPM.R;

public class PageDotsDrawable extends Drawable {
    private Paint paint;
    private Rect bounds;
    private int innerColor;
    private int backgroundColor;
    private int dotColor;
    private int whiteDotSize;
    private int colorDotSize;
    private int lineWidth;
    private int dotCount = 4;

    public PageDotsDrawable(Context context) {
        paint = new Paint();
        paint.setAntiAlias(true);

        bounds = new Rect();

        Resources resources = context.getResources();

        whiteDotSize = resources.getDimensionPixelSize(R.dimen.white_dot_size);
        colorDotSize = resources.getDimensionPixelSize(R.dimen.color_dot_size);
        lineWidth = resources.getDimensionPixelSize(R.dimen.color_polyline_size);

        innerColor = Color.WHITE;
        backgroundColor = Color.WHITE;
        dotColor = Color.BLACK;
    }

    public void setDotColor(int dotColor) {
        this.dotColor = dotColor;

        super.invalidateSelf();
    }

    public void setInnerColor(int innerColor) {
        this.innerColor = innerColor;

        super.invalidateSelf();
    }

    /**
     * The count is only stored and no redraw is requested, so it appears on the next draw. It must
     * be at least 2, because draw divides by count minus one.
     */
    public void setDotCount(int count) {
        this.dotCount = count;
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

        float cy = height / 2f;

        paint.setColor(dotColor);
        paint.setStrokeWidth(lineWidth);
        // The line runs from the first dot's centre to the last possible centre, so its ends are
        // covered by the end dots.
        canvas.drawLine(colorDotSize / 2f, cy, width - colorDotSize / 2f, cy, paint);

        // Spacing between centres is an integer. A width of 300, dot size 20 and four dots give
        // 280 / 3 = 93, with centres at 10, 103, 196 and 289.
        int whiteDotSpacing = (width - colorDotSize) / (dotCount - 1);

        for (int i = 0; i < dotCount; i++) {
            paint.setColor(dotColor);
            canvas.drawCircle((float) (colorDotSize / 2f + whiteDotSpacing * i), cy, colorDotSize / 2f, paint);

            // The smaller inner circle drawn over the outer one leaves a ring of dotColor around
            // it.
            paint.setColor(innerColor);
            canvas.drawCircle((float) (colorDotSize / 2f + whiteDotSpacing * i), cy, whiteDotSize / 2f, paint);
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
