/*
 * Builds a small rounded badge that shows an icon bitmap next to a multiplier label such as 1.5x.
 * The constructor formats and measures the label, measures the bitmap and fixes the badge size,
 * which getIntrinsicWidth and getIntrinsicHeight report. draw then paints the background, icon and
 * text at offsets that match that layout. The dark flag picks the background color and alpha.
 */
package com.calvalio.CTPM.ui.drawables;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.StateListDrawable;

import com.calvalio.CTPM.R;

import java.util.Locale;

public class SurgeBadgeDrawable extends StateListDrawable {
    private Paint paint;
    private Rect textBounds;
    private Bitmap icon;
    private RectF bounds;
    private String label;

    private float density;
    private boolean pressed;
    private boolean dark;

    public SurgeBadgeDrawable(Context context, double multiplier) {
        this(context, multiplier, false);
    }

    public SurgeBadgeDrawable(Context context, double multiplier, boolean dark) {
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        this.density = context.getResources().getDisplayMetrics().density;
        this.dark = dark;

        this.icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.uber_surge_icon);
        // Formats two decimals, then removes a trailing 0 or .00 before the x: 1.50 becomes 1.5x,
        // 2.00 becomes 2x, and 1.25 stays 1.25x.
        this.label = String.format(Locale.ENGLISH, "%.2fx", multiplier).replaceAll("(\\.0)?0x", "x");

        this.textBounds = new Rect();
        this.paint.setTextSize(context.getResources().getDimension(R.dimen.small));
        this.paint.getTextBounds(this.label, 0, this.label.length(), this.textBounds);

        // The width holds three paddings (left, between icon and text, right), and the height is
        // the taller of text and icon plus two paddings. At density 2 each padding is 4 px.
        float padding = 2 * this.density;
        this.bounds = new RectF(0,
                                0,
                                this.textBounds.width() + this.icon.getWidth() + padding * 3,
                                Math.max(this.textBounds.height(), this.icon.getHeight()) + 2 * padding);
    }

    @Override
    protected boolean onStateChange(int[] states) {
        // pressed is worked out afresh on every state change. It is true only when state_pressed
        // is among the given states.
        this.pressed = false;
        if (states != null) {
            for (int state : states) {
                if (state == android.R.attr.state_pressed) {
                    this.pressed = true;
                }
            }
        }

        super.invalidateSelf();

        return super.onStateChange(states);
    }

    @Override
    public void draw(Canvas out) {
        // radius equals the layout padding, so the icon sits one padding in from the corner and
        // the text starts after the icon plus a second padding.
        float radius = 2 * this.density;

        // Draw the background.
        this.paint.setColor(this.dark ? 0xFF000000 : 0xFFFFFFFF);
        this.paint.setAlpha(this.dark ? 25 : 153);
        out.drawRoundRect(this.bounds, radius, radius, this.paint);

        // Draw the icon.
        this.paint.setColor(0xFF1F1F2A);
        out.drawBitmap(this.icon, radius, radius, this.paint);

        // Draw the label.
        out.drawText(this.label, radius * 2 + this.icon.getWidth(), -this.textBounds.top + 3 * this.density, this.paint);
    }

    @Override
    public void setAlpha(int alpha) {
        this.paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        this.paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSPARENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return (int) Math.ceil(this.bounds.width());
    }

    @Override
    public int getIntrinsicHeight() {
        return (int) Math.ceil(this.bounds.height());
    }
}
