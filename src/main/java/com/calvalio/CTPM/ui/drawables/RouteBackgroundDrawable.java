/*
 * Paints a rounded-rectangle background over the whole canvas in layers: an optional border, the
 * fill, thin top and bottom accent strips, and a dark overlay while pressed. Colours are set
 * either directly through setColors or from a service through setService. Each setter requests a
 * redraw only when a value actually changes. Press state is read from the state set and passed to
 * an optional listener.
 */
package com.calvalio.CTPM.ui.drawables;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.StateListDrawable;

import com.calvalio.CTPM.model.cpp.NearbyService;
import com.calvalio.CTPM.util.DimensionUtils;

public class RouteBackgroundDrawable extends StateListDrawable {
    private RectF bounds = new RectF();
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int borderColor;
    private int borderWidth;
    private int fillColor;
    private int topColor;
    private int bottomColor;
    private float cornerRadius;
    private float accentHeight;
    private boolean pressed;
    private RoutePressListener listener;

    public RouteBackgroundDrawable(Context context) {
        accentHeight = DimensionUtils.dpToPx(1, context);
    }

    @Override
    protected boolean onStateChange(int[] stateSet) {
        // Pressed becomes true only if the new state set holds the pressed state; a null set
        // counts as not pressed.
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

    public void setService(NearbyService service) {
        setService(service, null);
    }


    /**
     * When a comparison service is given and this service's HSV value is higher, the bottom accent
     * takes the comparison's gloss colour. On a tie or lower value, the service keeps its own. The
     * top accent is always set to 0, so it is not drawn.
     */
    public void setService(NearbyService service, NearbyService compareTo) {
        int bottomColor = service.getBottomGlossColor();
        if (compareTo != null) {
            float[] hsv1 = new float[3];
            float[] hsv2 = new float[3];
            Color.colorToHSV(compareTo.getColor(), hsv1);
            Color.colorToHSV(service.getColor(), hsv2);
            if (hsv2[2] > hsv1[2])
                bottomColor = compareTo.getBottomGlossColor();
        }
        setColors(service.getColor(), 0, bottomColor);
    }

    public void setColors(int fillColor, int topColor, int bottomColor) {
        // The fields start at 0, so a first call with all three colours 0 changes nothing and
        // requests no redraw.
        if (this.fillColor != fillColor || this.topColor != topColor || this.bottomColor != bottomColor) {
            this.fillColor = fillColor;
            this.topColor = topColor;
            this.bottomColor = bottomColor;

            super.invalidateSelf();
        }
    }

    public void setBorder(int color, int width) {
        if (borderColor != color || borderWidth != width) {
            this.borderColor = color;
            this.borderWidth = width;

            super.invalidateSelf();
        }
    }

    public void setCornerRadius(float cornerRadius) {
        if (this.cornerRadius != cornerRadius) {
            this.cornerRadius = cornerRadius;

            super.invalidateSelf();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // A zero fill colour skips all drawing, including the border.
        if (fillColor == 0)
            return;

        int width = canvas.getWidth();
        int height = canvas.getHeight();

        bounds.set(0, 0, width, height);

        if (borderWidth != 0) {
            paint.setColor(borderColor);
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);

            // The fill is drawn inset by half the border width on each side. A border width of 4
            // therefore leaves a 2 pixel ring of borderColor visible.
            bounds.inset(borderWidth / 2f, borderWidth / 2f);
        }

        paint.setColor(fillColor);
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);

        if (topColor != 0) {
            paint.setColor(topColor);
            // Accent strips start and end one corner radius in from each side, so they stay on the
            // straight edges. The top strip starts just below the border width and is 1dp tall.
            canvas.drawRect(cornerRadius, borderWidth, width - cornerRadius,
                    borderWidth + accentHeight, paint);
        }

        // The bottom strip is drawn only when there is no border.
        if (borderWidth == 0 && bottomColor != 0) {
            paint.setColor(bottomColor);
            canvas.drawRect(cornerRadius, height - accentHeight - borderWidth, width - cornerRadius,
                    height - borderWidth, paint);
        }

        if (pressed) {
            // The translucent black overlay covers the same inset area as the fill.
            paint.setColor(0x20000000);
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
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
        return PixelFormat.OPAQUE;
    }

    public interface RoutePressListener {
        void onPressedChanged(boolean pressed);
    }
}
