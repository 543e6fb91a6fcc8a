/*
 * Draws a horizontally centred row of equal dots in one colour, with the selected dot fully opaque
 * and the rest dimmed. setSelection stores the count, index and colour and requests a redraw. The
 * draw step lays the row out from the canvas size each time. Press state from each new state set
 * is reported to an optional listener.
 */
package com.calvalio.CTPM.ui.drawables;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.StateListDrawable;

import com.calvalio.CTPM.util.DimensionUtils;

public class SelectionDotsDrawable extends StateListDrawable {
    private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private float radius;
    private float spacing;
    private int count;
    private int selectedIndex;
    private boolean pressed;
    private DotsPressListener listener;

    public SelectionDotsDrawable(Context context) {
        radius = DimensionUtils.dpToPx(2, context);
        spacing = radius * 2;
    }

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

    public void update(int count, int selected, int color) { setSelection(count, selected, color); }

    public void setSelection(int count, int selected, int color) {
        this.count = count;
        // An index at or past the count falls back to 0. A negative index is kept and matches no
        // dot, so none is highlighted.
        this.selectedIndex = selected >= count ? 0 : selected;

        this.paint.setColor(color);

        super.invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        float leftWhiteX = 0;
        // For radius r, the row width is 2r + 5r(count - 1), which matches the 5r step between
        // centres below. With r = 2 and three dots the width is 24, and the centres sit at 2, 12
        // and 22 from the row's left edge.
        float width = (float) (spacing * count) + (3 * (count - 1f) * radius);

        leftWhiteX = (canvas.getWidth() - width) / 2;

        // This reduces to half the canvas height, so the dots sit on the vertical centre.
        float y = (canvas.getHeight() - spacing) / 2 + radius;

        for (int i = 0; i < count; i++) {
            float x = leftWhiteX + radius;

            paint.setAlpha(i == selectedIndex ? 255 : 76);
            canvas.drawCircle(x, y, radius, paint);

            leftWhiteX = x + spacing + spacing;
        }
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

    public interface DotsPressListener {
        void onPressedChanged(boolean pressed);
    }
}
