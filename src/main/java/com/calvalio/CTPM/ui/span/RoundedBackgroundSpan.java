/*
 * Draws text on a rounded rectangle, a second rounded rectangle inset one pixel over it in the
 * border color, and the text in its own color on top, padded on both sides. The single-color
 * constructor uses that color for both the text and the background.
 */
package com.calvalio.CTPM.ui.span;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

public class RoundedBackgroundSpan extends ReplacementSpan {

    private RectF bounds;
    private int textColor, borderColor;
    private float horizontalPadding;
    private int cornerRadius, backgroundColor;
    private float verticalOffset;

    public RoundedBackgroundSpan(int color, int borderColor, float horizontalPadding, int cornerRadius) {
        this(color, color, borderColor, horizontalPadding, cornerRadius);
    }

    public RoundedBackgroundSpan(int textColor, int backgroundColor, int borderColor, float horizontalPadding, int cornerRadius) {
        super();
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
        this.borderColor = borderColor;
        this.horizontalPadding = horizontalPadding;
        this.cornerRadius = cornerRadius;
        bounds = new RectF();
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // Text width plus padding on both sides, e.g. 40 px of text with 6 px padding gives 52.
        return Math.round(paint.measureText(text, start, end) + horizontalPadding * 2);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, android.graphics.Paint paint) {
        // The rectangle's top is lowered by the horizontal padding, and its bottom reaches the
        // line bottom.
        float newTop = top + horizontalPadding;
        if (verticalOffset > 0 && bottom - newTop > verticalOffset) {
            newTop = bottom - verticalOffset;
        }
        bounds.set(x, newTop, paint.measureText(text, start, end) + x + horizontalPadding * 2, bottom);

        paint.setColor(backgroundColor);
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);

        // The border-colored rectangle is drawn one pixel inside the background one.
        bounds.inset(1, 1);
        paint.setColor(borderColor);
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);

        paint.setColor(textColor);
        canvas.drawText(text, start, end, x + horizontalPadding, y, paint);
    }
}
