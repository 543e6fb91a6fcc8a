/*
 * Strokes one outline path that is rebuilt each time the bounds change. The path is an open
 * rectangle from a fixed dp inset down to the bottom, plus two crossing slanted strokes at a
 * horizontal position given as a fraction of the width. Press state is read from each new state
 * set and reported to an optional listener. Stroke width, corner rounding and slant sizes are
 * converted from dp once, in the constructor.
 */
package com.calvalio.CTPM.ui.drawables;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;

import com.calvalio.CTPM.util.DimensionUtils;

public class PathHighlightDrawable extends StateListDrawable {
    private TabPressListener listener;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private Path path;
    private boolean pressed;
    private float slantWidth;
    private float height;
    private float position;

    public PathHighlightDrawable(Context context) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(DimensionUtils.dpToPx(1, context));
        paint.setPathEffect(new CornerPathEffect(DimensionUtils.dpToPx(4, context)));
        slantWidth = DimensionUtils.dpToPx(8, context);
        height = DimensionUtils.dpToPx(10, context);
        path = new Path();
    }

    /**
     * Sets pressed only if the new state set holds the pressed state, and treats a null set as not
     * pressed. It then requests a redraw, notifies the listener, and returns what the state list
     * logic returns.
     */
    @Override
    protected boolean onStateChange(int[] stateSet) {
        pressed = false;
        if (stateSet != null)
            for (int state: stateSet) {
                if (state == android.R.attr.state_pressed) {
                    pressed = true;
                }
            }

        super.invalidateSelf();

        if (listener != null)
            listener.onPressedChanged(pressed);

        return super.onStateChange(stateSet);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        // The two diagonals cross at y = 0 and x = width times position. Left is one slant width
        // before that point, so each diagonal spans two slant widths horizontally.
        float left = bounds.width() * position - slantWidth;

        // The path is cleared and rebuilt only here, so draw reuses it until the next bounds
        // change.
        path.reset();
        path.moveTo(left, -height);
        path.lineTo(left + 2 * slantWidth, height);
        path.lineTo(bounds.width(), height);
        path.lineTo(bounds.width(), bounds.height());
        path.lineTo(0, bounds.height());
        path.lineTo(0, height);
        path.lineTo(left, height);
        path.lineTo(left + 2 * slantWidth, -height);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSPARENT;
    }

    public interface TabPressListener {
        void onPressedChanged(boolean pressed);
    }
}
