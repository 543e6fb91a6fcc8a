/*
 * Draws an icon at its intrinsic size with an optional pill-shaped text badge near its top-right
 * corner, and reports the icon's size as its own. setText works out the pill rectangle once per
 * text change. setColors tints the icon and sets the pill and text colours. The draw step paints
 * the icon, then an outlined pill and the centred text.
 */
package com.calvalio.CTPM.ui.drawables;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.util.NumberFormatUtils;

public class TextBadgeDrawable extends Drawable {
    private Paint textPaint;
    private Drawable icon;
    private String text;
    private float density;
    private RectF bounds;
    private int backgroundColor;
    private int textColor;

    public TextBadgeDrawable(Context context, int drawableId) {
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        textPaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.smallest));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
        icon = ResourcesCompat.getDrawable(context.getResources(), drawableId, null);
        density = context.getResources().getDisplayMetrics().density;
        bounds = new RectF();
    }

    /**
     * Setting the same text again does nothing, and null clears the text with a redraw only if
     * text was set. The pill is 13dp tall, 2dp below the top, and starts 11dp left of the icon's
     * right edge. It is 9dp wider than the measured text, so long text reaches past the icon.
     */
    public void setText(String newText) {
        if (newText != null && !newText.equals(text)) {
            text = newText;

            bounds.top = density * 2;
            bounds.bottom = bounds.top + density * 13;
            bounds.left = icon.getIntrinsicWidth() - density * 11;
            bounds.right = bounds.left + textPaint.measureText(newText) + density * 9;

            super.invalidateSelf();
        } else if (newText == null && text != null) {
            text = newText;
            super.invalidateSelf();
        }
    }

    public void setColors(int background, int textColor) {
        if (this.backgroundColor != background || this.textColor != textColor) {
            // The icon is mutated before tinting so the tint does not affect other users of the
            // same resource. The icon is recoloured with the badge background colour, and no
            // redraw is requested.
            icon.mutate().setColorFilter(background, PorterDuff.Mode.SRC_ATOP);
            this.backgroundColor = background;
            this.textColor = textColor;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        icon.setBounds(0, 0, getIntrinsicWidth(), getIntrinsicHeight());
        icon.draw(canvas);

        if (!NumberFormatUtils.isEmpty(text)) {
            textPaint.setColor(textColor);
            // The rectangle grows by one density unit per side so an outline ring can be drawn in
            // the text colour. It then shrinks back, which keeps the stored bounds the same for
            // the next draw.
            bounds.inset(-density, -density);
            canvas.drawRoundRect(bounds, bounds.height() / 2, bounds.height() / 2, textPaint);
            bounds.inset(density, density);

            textPaint.setColor(backgroundColor);
            canvas.drawRoundRect(bounds, bounds.height() / 2, bounds.height() / 2, textPaint);

            // The baseline comes from the pill's bottom and the paint's font metrics. Ascent is
            // negative, so subtracting it moves the baseline down.
            float y = bounds.bottom - textPaint.getTextSize() - textPaint.descent() - textPaint.ascent() - density;

            textPaint.setColor(textColor);
            canvas.drawText(text + "", bounds.left + bounds.width() / 2, y, textPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        textPaint.setAlpha(alpha);
        icon.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return icon.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return icon.getIntrinsicHeight();
    }
}
