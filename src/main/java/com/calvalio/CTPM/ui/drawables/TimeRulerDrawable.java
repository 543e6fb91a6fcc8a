/*
 * Draws a horizontal time ruler whose x axis counts minutes from an offset time, with vertical
 * ticks on 15-minute boundaries and a time label above each tick. setOffset and setScale store the
 * start time in whole minutes and the pixels per minute, clear the label cache and ask for a
 * redraw. draw formats labels with the context's time format and caches them in the order they
 * appear in the pass. That cache stays valid until the next setter call. getPadding reserves space
 * at the top for the labels.
 */
package com.calvalio.CTPM.ui.drawables;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.util.DimensionUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TimeRulerDrawable extends Drawable {
    private Paint paint;
    private int unitPx;
    private float scale;
    private List<String> labelCache = new ArrayList<>();
    private long offsetMinutes;
    private DateFormat timeFormat;
    private Date date;

    public TimeRulerDrawable(Context context) {
        this.unitPx = (int) DimensionUtils.dpToPx(1.0F, context);
        this.paint = new Paint(5);
        this.paint.setTextSize(context.getResources().getDimension(R.dimen.small));
        this.paint.setTextAlign(Paint.Align.CENTER);
        this.timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        this.date = new Date();
    }

    public void setScale(float scale) {
        this.scale = scale;
        this.labelCache.clear();
        super.invalidateSelf();
    }

    public void setOffset(long offset) {
        // The offset is in milliseconds and is truncated to whole minutes.
        this.offsetMinutes = offset / 60000L;
        this.labelCache.clear();
        super.invalidateSelf();
    }

    @Override
    public void draw(Canvas out) {
        int height = out.getHeight();
        // The first tick falls on a 15-minute boundary. Offset 127 gives 127 % 15 = 7, so i starts
        // at 8 and the first tick is minute 135. An offset already on a boundary still starts 15
        // minutes later.
        int countStartOffset = 15 - (int) (this.offsetMinutes % 15L);
        int y = this.unitPx * 25;
        int countIndex = 0;

        out.save();
        // Everything is shifted right by 14 unitPx. save and restore keep that shift out of the
        // canvas state after drawing.
        out.translate((float) (this.unitPx * 14), 0.0F);

        // One tick every 15 minutes; full hours are drawn thicker.
        for (int i = countStartOffset; i < out.getWidth(); i += 15) {
            // Full hours get a different color and four times the stroke width of other ticks.
            if ((this.offsetMinutes + i) % 60L == 0L) {
                this.paint.setColor(-855310);
                this.paint.setStrokeWidth((float) this.unitPx * 2.0F);
            } else {
                this.paint.setColor(-1710619);
                this.paint.setStrokeWidth((float) this.unitPx * 0.5F);
            }

            // A tick and its label are drawn together. Above scale 10 this happens at every
            // 15-minute mark; below 10 it happens only at half-hour marks.
            if (this.scale > 10.0F || this.scale < 10.0F && (this.offsetMinutes + i) % 30L == 0L) {
                out.drawLine(this.scale * (float) i, (float) y, this.scale * (float) i, (float) height, this.paint);
                this.paint.setColor(-8947849);
                this.date.setTime((this.offsetMinutes + i) * 60000L);
                String label;
                // Cache entries are matched by countIndex, the position of the label within this
                // pass. That stays aligned while the offset and scale are unchanged.
                if (this.labelCache.size() > countIndex) {
                    label = this.labelCache.get(countIndex);
                } else {
                    label = this.timeFormat.format(this.date);
                    this.labelCache.add(label);
                }
                // Subtracting the negative ascent puts the top of the text 5 unitPx down, above
                // the ticks, which start at 25 unitPx.
                out.drawText(label, this.scale * (float) i, this.unitPx * 5 - this.paint.ascent(), this.paint);
                ++countIndex;
            }
        }

        out.restore();
    }

    @Override
    public boolean getPadding(Rect padding) {
        padding.bottom = 0;
        padding.right = 0;
        padding.left = 0;
        // Reserves 30 unitPx at the top so content below does not overlap the labels.
        padding.top = this.unitPx * 30;
        return true;
    }

    @Override
    public void setAlpha(int alpha) {
        this.paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        this.paint.setColorFilter(cf);
        super.invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
