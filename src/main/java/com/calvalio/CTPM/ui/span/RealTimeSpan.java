/*
 * Renders a time value in place of its text, either as a clock time or as a countdown to a target
 * moment, optionally with a larger leading number and a small wave icon. getSize and draw both
 * rebuild the text from the current clock through getDisplayText, and they apply the same font
 * switching so the measured width matches what is painted. getSize stores the text it measured,
 * and draw compares against it: a change triggers a new layout of the attached TextView, otherwise
 * the view is redrawn a second later, which keeps the countdown ticking.
 */
package com.calvalio.CTPM.ui.span;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.style.ReplacementSpan;
import android.widget.TextView;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.util.DimensionUtils;
import com.calvalio.CTPM.util.FontUtility;

import java.text.DateFormat;

public class RealTimeSpan extends ReplacementSpan {
    private String timeType;
    private String negativeMode;
    private long time;
    private Context context;
    private TextView textView;
    /**
     * Only set for the "hour_min_time" type; when present, getDisplayText shows the time as a
     * clock time instead of a countdown.
     */
    private DateFormat timeFormat;
    private boolean boldNumber;
    private boolean compact;
    private boolean showWave;
    private Drawable waveSmall, waveBig;
    private int wavePadding;
    private float smallTextSize, compactTextSize, largeTextSize;
    private Typeface boldTypeface;
    /**
     * Text measured by the last getSize call; draw uses it to tell whether the width may have
     * changed.
     */
    private String lastText;

    public RealTimeSpan(Context context, String timeType, long time, String negativeMode) {
        this(context, null, timeType, time, negativeMode, false);
    }

    public RealTimeSpan(TextView view, String timeType, long time, String negativeMode, boolean showWave) {
        this(view.getContext(), view, timeType, time, negativeMode, showWave);
    }

    /**
     * The view may be null; without one, the span never schedules its own refresh. Wave bounds are
     * fixed at intrinsic size here, so draw only needs to translate the canvas before painting
     * them.
     */
    public RealTimeSpan(Context context, TextView view, String timeType, long time, String negativeMode, boolean showWave) {
        this.context = context;
        this.textView = view;
        this.time = time;
        if ("hour_min_time".equals(timeType)) {
            timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        }
        this.timeType = timeType;
        this.negativeMode = negativeMode;
        this.showWave = showWave;
        waveSmall = ContextCompat.getDrawable(context, R.drawable.real_time_wave_small_small);
        waveSmall.setBounds(0, 0, waveSmall.getIntrinsicWidth(), waveSmall.getIntrinsicHeight());
        waveBig = ContextCompat.getDrawable(context, R.drawable.real_time_wave_small_big);
        waveBig.setBounds(0, 0, waveBig.getIntrinsicWidth(), waveBig.getIntrinsicHeight());
        wavePadding = DimensionUtils.dpToPxInt(2, context);
        smallTextSize = DimensionUtils.spToPx(10, context);
        compactTextSize = DimensionUtils.spToPx(14, context);
        largeTextSize = DimensionUtils.spToPx(32, context);
        boldTypeface = FontUtility.getTypeface(context);
    }

    /**
     * Returns this for chaining; set it before layout, because getSize reads the flag when
     * measuring.
     */
    public RealTimeSpan setBoldNumber(boolean boldNumber) {
        if (this.boldNumber != boldNumber) {
            this.boldNumber = boldNumber;
        }
        return this;
    }

    public RealTimeSpan setCompact(boolean compact) {
        if (this.compact != compact) {
            this.compact = compact;
        }
        return this;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        int size;

        String realTimeText = getDisplayText();

        if (fm == null) {
            fm = paint.getFontMetricsInt();
        }
        // In bold or compact mode, text up to the first space is measured at a larger size and the
        // rest at the small size. Text with no space is measured whole with the paint as it is.
        if (boldNumber || compact) {
            int indexOf = realTimeText.indexOf(" ");
            if (indexOf != -1) {
                if (compact) {
                    paint.setTextSize(compactTextSize);
                } else {
                    paint.setTextSize(largeTextSize);
                    paint.setTypeface(boldTypeface);
                }
                size = Math.round(paint.measureText(realTimeText.substring(0, indexOf)));
                // Read before the size drops back to small, because the ascent of the large number
                // sets how tall the line must be.
                float numberAscent = paint.ascent();
                paint.setTextSize(smallTextSize);
                paint.setTypeface(Typeface.DEFAULT);
                size += Math.round(paint.measureText(realTimeText.substring(indexOf)));
                if (fm != null) {
                    // make room for the larger number part
                    fm.top = (int) numberAscent - fm.top + fm.ascent;
                    fm.ascent = (int) numberAscent;
                }
            } else {
                size = Math.round(paint.measureText(realTimeText));
            }
        } else {
            size = Math.round(paint.measureText(realTimeText));
        }

        // Wave width is only reserved in plain mode. In bold or compact mode the wave is drawn
        // over the end of the text instead.
        if (showWave && !boldNumber && !compact) {
            size += waveBig.getIntrinsicWidth() + wavePadding;
            if (fm != null && !boldNumber && !compact) {
                // The wave sits above the text's ascent, so the line top is raised by the wave's
                // height.
                fm.top -= waveBig.getIntrinsicHeight();
            }
        }
        lastText = realTimeText;
        return size;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        String realTimeText = getDisplayText();
        int size;
        if (boldNumber || compact) {
            int indexOf = realTimeText.indexOf(" ");
            int originalColor = paint.getColor();
            if (indexOf != -1) {
                if (compact) {
                    paint.setTextSize(compactTextSize);
                } else {
                    paint.setTextSize(largeTextSize);
                    paint.setTypeface(boldTypeface);
                    // In bold mode the number is always black; the caller's color is restored once
                    // both parts are drawn.
                    paint.setColor(Color.BLACK);
                }
                canvas.drawText(realTimeText.substring(0, indexOf), x, y, paint);
                size = Math.round(paint.measureText(realTimeText.substring(0, indexOf)));
                paint.setTextSize(smallTextSize);
                paint.setTypeface(Typeface.DEFAULT);
                canvas.drawText(realTimeText.substring(indexOf), x + size, y, paint);
                size += Math.round(paint.measureText(realTimeText.substring(indexOf)));
            } else {
                canvas.drawText(realTimeText, x, y, paint);
                size = Math.round(paint.measureText(realTimeText));
            }
            paint.setColor(originalColor);
        } else {
            canvas.drawText(realTimeText, x, y, paint);
            size = Math.round(paint.measureText(realTimeText));
        }

        if (showWave) {
            canvas.save();
            if (boldNumber || compact) {
                // In bold or compact mode the wave's right edge lines up with the end of the text.
                // Otherwise it starts just past the text, after the padding. Either way its bottom
                // rests on the ascent line.
                canvas.translate(size + x - waveBig.getIntrinsicWidth(), y + paint.ascent() - waveBig.getIntrinsicHeight());
            } else {
                canvas.translate(size + x + wavePadding, y + paint.ascent() - waveBig.getIntrinsicHeight());
            }
            // Both wave drawables take the paint's current color, so they match the text drawn
            // just before.
            waveBig.setColorFilter(paint.getColor(), PorterDuff.Mode.SRC_ATOP);
            waveSmall.setColorFilter(paint.getColor(), PorterDuff.Mode.SRC_ATOP);
            waveSmall.draw(canvas);
            waveBig.draw(canvas);
            canvas.restore();
        }
        if (textView != null) {
            // A different text may have a different width, so a full layout is needed to call
            // getSize again. If the text is unchanged, a redraw one second later is enough.
            if (!realTimeText.equals(lastText)) {
                textView.requestLayout();
            } else {
                textView.postInvalidateDelayed(1000);
            }
        }
    }

    public String getDisplayText() {
        String realTimeText = "";
        if (timeFormat != null) {
            realTimeText = timeFormat.format(time);
        } else {
            // Whole seconds until the target time. A past target gives a negative value, which
            // "absolute" flips, "default" clamps to 0, and any other mode leaves negative.
            long timeLeft = (time - System.currentTimeMillis()) / 1000;
            if (timeLeft < 0) {
                if ("absolute".equals(negativeMode)) {
                    timeLeft = -timeLeft;
                } else if ("default".equals(negativeMode)) {
                    timeLeft = 0;
                }
            }
            int minuteTimeLeft = Math.round(timeLeft / 60L);
            int secondTimeLeft = Math.round(timeLeft % 60);
            String longMinuteLabel, shortMinuteLabel, secondLabel;
            longMinuteLabel = shortMinuteLabel = secondLabel = null;
            // The seconds part is kept for "second" types, but "fsecond" types only keep it once
            // under a minute remains. For example, at 150 s, "n_min_fsecond" gives 2 minutes and
            // no seconds; at 45 s it gives 0 minutes plus 45 seconds.
            if (timeType.contains("second") && (!timeType.contains("fsecond") || minuteTimeLeft <= 0)) {
                minuteTimeLeft = (int) Math.floor(timeLeft / 60L);
                secondLabel = secondTimeLeft > 1 ? context.getString(R.string.seconds) : context.getString(R.string.seconds);
            }
            switch (timeType) {
                case "minute":
                    realTimeText = context.getString(R.string.one_minute);
                    break;
                case "second":
                    realTimeText = context.getString(R.string.seconds);
                    break;
                case "n_second":
                    // Seconds are formatted with the same n_min pattern as minutes, with the
                    // seconds label as the unit.
                    realTimeText = context.getString(R.string.n_min, secondTimeLeft, secondLabel);
                    break;
                case "n_min":
                case "n_min_fsecond":
                    // Picks the abbreviated minute label for 0, 1 or more minutes, then falls
                    // through to the shared formatting below.
                    shortMinuteLabel = minuteTimeLeft == 0 ? context.getString(R.string.zero_abbreviated_minute) : context.getString(R.string.one_abbreviated_minute);
                    if (minuteTimeLeft > 1) {
                        shortMinuteLabel = context.getString(R.string.multiple_abbreviated_minute);
                    }
                case "n_minute":
                case "n_minute_fsecond":
                    // the long minute part is left out when seconds are shown
                    if (shortMinuteLabel == null && secondLabel == null) {
                        longMinuteLabel = minuteTimeLeft == 0 ? context.getString(R.string.zero_minute) : context.getString(R.string.one_minute);
                        if (minuteTimeLeft > 1) {
                            longMinuteLabel = context.getString(R.string.multiple_minute);
                        }
                    }
                    realTimeText = "";
                    if (longMinuteLabel != null) {
                        realTimeText = context.getString(R.string.n_min, minuteTimeLeft, longMinuteLabel);
                    } else if (shortMinuteLabel != null) {
                        realTimeText = context.getString(R.string.n_min, minuteTimeLeft, shortMinuteLabel);
                    }

                    if (secondLabel != null) {
                        realTimeText += " " + context.getString(R.string.n_min, secondTimeLeft, secondLabel);
                    }
                    break;
            }
        }
        return realTimeText;
    }
}
