/*
 * Draws one trip plan as a horizontal timeline button, with leave and arrive times below it. Each
 * leg becomes a rounded bar whose width is its duration in minutes times pixelsPerMinute; waits
 * are drawn as grey clock segments, and transit bars are coloured by service and labelled with
 * icons and short names. setPlan starts asynchronous image loads whose bitmaps go into a cache
 * shared by every instance and trigger a redraw, and it sets routesTop, which onMeasure and onDraw
 * both depend on. onDraw walks the legs left to right, translating the canvas after each segment,
 * while each helper in turn reconfigures one shared paint object.
 */
package com.calvalio.CTPM.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.Loader;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.model.cpp.NearbyService;
import com.calvalio.CTPM.model.cpp.NearbyUber;
import com.calvalio.CTPM.model.cpp.RouteRepresentation;
import com.calvalio.CTPM.model.cpp.riding.Leg;
import com.calvalio.CTPM.model.cpp.riding.TripPlan;
import com.calvalio.CTPM.ui.drawables.SurgeBadgeDrawable;
import com.calvalio.CTPM.util.NumberFormatUtils;
import com.calvalio.CTPM.util.RouteImageUtility;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Timebar extends AppCompatButton {
    /**
     * Static and keyed by service, so bitmaps loaded for one row are drawn by any row showing the
     * same service; entries are only added or replaced here.
     */
    private static Map<NearbyService, List<Bitmap>> routeImageCache = new HashMap<>();

    private Drawable selectableBackground;
    private TripPlan plan;
    private Paint paint;
    private Drawable clockBar;
    private Drawable walkerBar;
    private Rect textBounds;
    private RectF barRect;
    private Drawable alertIcon;
    private Drawable realTimeWaveSmall;
    private Drawable realTimeWaveBig;
    private float density;
    private float badgeSize;
    /**
     * Horizontal scale: a leg of d milliseconds spans d / 60000 * pixelsPerMinute pixels.
     */
    private float pixelsPerMinute;
    private float smallPadding;
    /**
     * Vertical offset of the bars, set in setPlan; it leaves a badge row above the bars when the
     * plan has alternative routes.
     */
    private float routesTop;
    private float barHeight;
    private float timeTextTop;
    private boolean arriveBy;

    private float contentTextSize;
    private float mediumTextSize;
    private SurgeBadgeDrawable surgeBadge;
    private String orText;

    public TripPlan getPlan() {
        return plan;
    }

    public void setArriveBy(boolean arriveBy) {
        this.arriveBy = arriveBy;
    }

    public Timebar(Context context) {
        super(context);
        initResources();
    }

    public Timebar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initResources();
    }

    public Timebar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initResources();
    }

    private void initResources() {
        super.setBackgroundColor(Color.TRANSPARENT);

        // selectableBackground is drawn last in onDraw, over the bars, and its callback lets its
        // state changes invalidate this view.
        TypedArray typedArray = super.getContext().obtainStyledAttributes(new int[]{R.attr.selectableItemBackground});
        selectableBackground = typedArray.getDrawable(0);
        if (selectableBackground != null) selectableBackground.setCallback(this);
        typedArray.recycle();

        contentTextSize = super.getResources().getDimension(R.dimen.content);
        mediumTextSize = super.getResources().getDimension(R.dimen.medium);

        clockBar = android.support.v4.content.res.ResourcesCompat.getDrawable(super.getResources(), R.drawable.clock_bar, null);
        walkerBar = android.support.v4.content.res.ResourcesCompat.getDrawable(super.getResources(), R.drawable.walker_bar, null);
        alertIcon = android.support.v4.content.res.ResourcesCompat.getDrawable(super.getResources(), R.drawable.timebar_alert, null);
        realTimeWaveSmall = android.support.v4.content.res.ResourcesCompat.getDrawable(super.getResources(), R.drawable.real_time_wave_medium_small, null);
        realTimeWaveBig = android.support.v4.content.res.ResourcesCompat.getDrawable(super.getResources(), R.drawable.real_time_wave_medium_big, null);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

        density = super.getResources().getDisplayMetrics().density;
        textBounds = new Rect();
        barRect = new RectF(0, 0, 0, 0);

        // Sizes are given in dp and scaled to pixels by the display density.
        badgeSize = 14 * density;
        smallPadding = 3 * density;
        barHeight = 35 * density;
        timeTextTop = 28 * density;

        orText = super.getContext().getString(R.string.or);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Forwards press and focus states to the overlay drawable so touches show on top of the
        // bars.
        if (selectableBackground.isStateful())
            selectableBackground.setState(getDrawableState());
        super.invalidate();
    }

    public void setPlan(TripPlan plan) {
        this.plan = plan;
        surgeBadge = null;

        // Starts an image load for each leg's service; the callback fills routeImageCache and
        // redraws, so an earlier draw may show bars without icons.
        for (Leg leg : this.plan.legs) {
            final NearbyService service = leg.service;
            if (service != null) {
                RouteImageUtility.RouteImageType routeImageType = RouteImageUtility.RouteImageType.PLANNER;
                if (service instanceof NearbyUber) {
                    NearbyUber nearbyUber = (NearbyUber) service;
                    // Only a multiplier above 1.0 gets a badge, and with several surged legs the
                    // last one wins.
                    if (nearbyUber.getCurrentDirection().getSurge() > 1.0) {
                        // surgeBadge is cleared at the start of setPlan, so a later plan with no
                        // surge shows no badge.
                        surgeBadge = new SurgeBadgeDrawable(super.getContext(), nearbyUber.getCurrentDirection().getSurge(), true);
                    }
                    // Uber legs use the very small image size instead of the planner size.
                    routeImageType = RouteImageUtility.RouteImageType.VERY_SMALL;
                }

                RouteImageUtility.loadServiceImages(super.getContext(), service, routeImageType, 1, new Loader.OnLoadCompleteListener<List<Bitmap>>() {
                    @Override
                    public void onLoadComplete(Loader<List<Bitmap>> loader, List<Bitmap> bitmaps) {
                        if (bitmaps != null) {
                            routeImageCache.put(service, bitmaps);
                            invalidate();
                        }
                    }
                });
            }
        }

        if (this.plan.hasAlternativeRoutes) {
            // Example: at density 2, routesTop is 6 + 28 + 6 = 40 px, room for the badges drawn by
            // drawOtherServices; otherwise it is 30 px.
            routesTop = smallPadding + badgeSize + smallPadding;
        } else {
            routesTop = 15 * density;
        }

        super.invalidate();
    }

    public void setPixelsPerMinute(float newPixelsPerMinute) {
        if (pixelsPerMinute != newPixelsPerMinute) {
            pixelsPerMinute = newPixelsPerMinute;
            super.invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width comes straight from the parent's spec, and height stacks the badge row, the bar
        // and the time labels. Example at density 2 without alternatives: 30 + 70 + 56 = 156 px.
        // Before setPlan, routesTop is 0.
        super.setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (int) (routesTop + barHeight + timeTextTop));
    }

    /**
     * Requires setPlan first. Example: a 30 minute plan (1,800,000 ms) at 10 pixels per minute
     * with 3 legs gives 300 px plus padding plus 6, the 2 px per leg matching the gap onDraw
     * leaves after each leg. A price adds its text width plus 10, and the result is never narrower
     * than the leave and arrive text.
     */
    public int getPreferredWidth() {
        long duration = plan.getDuration();
        float horizontalPadding = 28 * density + super.getPaddingLeft();
        int width = (int) (duration * pixelsPerMinute / 60000f + horizontalPadding + plan.legs.length * 2);

        paint.setTextSize(mediumTextSize);
        String priceString = plan.getPrice();
        if (priceString != null) {
            paint.getTextBounds(priceString, 0, priceString.length(), textBounds);
            width += (textBounds.width() + 10);
        }

        return Math.max(width, getLeaveArriveTextSize());
    }

    @Override
    public CharSequence getContentDescription() {
        // Builds the spoken description from leave time, arrival time and a comma-separated list
        // of route names, using the headsign for Uber legs.
        String leaving = plan.getLeaveString(super.getContext(), false);
        String arriving = plan.getArriveString(super.getContext(), true, true);
        StringBuilder routes = new StringBuilder();
        for (Leg leg : plan.legs) {
            if (leg.service != null) {
                if (routes.length() > 0) routes.append(", ");
                if (leg.service instanceof NearbyRoute) {
                    routes.append(((NearbyRoute) leg.service).getName());
                } else if (leg.service instanceof NearbyUber) {
                    routes.append(((NearbyUber) leg.service).getCurrentDirection().getHeadsign());
                }
            }
        }
        return super.getContext().getString(R.string.trip_description_accessibility, leaving, arriving, routes.toString());
    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (plan != null) {
            float duration = plan.getDuration();
            // Full bar length in pixels; each leg takes its share of it by duration.
            float barHLength = duration / 60000f * pixelsPerMinute;

            float barPadding = 14 * density;
            // This outer save is popped by the restore at the end of drawTimeLabels, not in this
            // method.
            canvas.save();
            canvas.translate(barPadding + super.getPaddingLeft(), routesTop);

            int totalWidth = 0;
            // Inner save, restored after drawPrice, so the time labels start again from the bar's
            // left edge.
            canvas.save();
            Leg lastTransit = null;
            for (Leg leg : plan.legs) {
                if (leg.type != Leg.Type.WALK) {
                    // wait time
                    int waitLength = drawWaitSegment(canvas, lastTransit, leg);
                    // Any nonzero wait, even one too short to draw, draws the previous leg's alert
                    // here at that leg's end and clears lastTransit so the alert is not drawn
                    // again below.
                    if (waitLength > 0) {
                        drawAlertIcon(canvas, lastTransit);
                        lastTransit = null;
                    }
                    canvas.translate(waitLength, 0);
                    totalWidth += waitLength;
                }

                // leg
                int legLength = Math.round(leg.getDuration() / duration * barHLength);

                // Alternative-service badges are drawn in the row above this leg. The leg width is
                // its share of the bar: a 10 minute leg of a 30 minute plan with a 300 px bar gets
                // round(10 / 30 * 300) = 100 px.
                if (leg.otherSerivces != null && leg.otherSerivces.length > 1) {
                    drawOtherServices(canvas, legLength, leg);
                }

                barRect.left = 0;
                barRect.top = 0;
                barRect.right = legLength;
                barRect.bottom = barHeight;

                NearbyService service = leg.service;
                // Transit legs with a service take the service colour; walks and any other legs
                // are light grey.
                if (leg.type == Leg.Type.TRANSIT && service != null) {
                    paint.setColor(service.getColor());
                } else {
                    paint.setColor(0xFFD4D4D4);
                }
                paint.setTextSize(contentTextSize);
                paint.setTypeface(Typeface.DEFAULT_BOLD);
                paint.setTextAlign(Paint.Align.LEFT);

                if (leg.type == Leg.Type.TRANSIT && service != null) {
                    canvas.drawRoundRect(barRect, 2 * density, 2 * density, paint);
                    drawServiceLabel(canvas, legLength, leg);
                } else if (leg.type == Leg.Type.WALK && legLength > 8) {
                    canvas.drawRoundRect(barRect, 2 * density, 2 * density, paint);
                    drawWalkIcon(canvas, legLength, lastTransit, leg);
                }

                // lastTransit still holds the previous leg here, so its alert lands at that leg's
                // right end, which is the current origin.
                drawAlertIcon(canvas, lastTransit);

                // Each leg is followed by a 2 px gap; totalWidth tracks the same advance so the
                // arrival label can be placed later.
                canvas.translate(legLength + 2, 0);
                totalWidth += legLength + 2;

                lastTransit = leg;
            }
            // Draws the alert for the final leg at the end of the bar.
            drawAlertIcon(canvas, lastTransit);

            paint.setTextSize(mediumTextSize);
            paint.setColor(0xFFA1A1A1);
            paint.setTypeface(Typeface.DEFAULT);
            // The price is drawn after the last leg, where the canvas origin now sits.
            drawPrice(canvas);
            canvas.restore();

            drawTimeLabels(canvas, totalWidth);

            selectableBackground.setBounds(0, 0, super.getWidth(), super.getHeight());
            selectableBackground.draw(canvas);
        }
    }

    /**
     * Fits as many alternative-service badges as the leg width allows, right-aligned to the leg's
     * end. When some are left out, a "+" badge is added, and orText goes to the left of the
     * badges.
     */
    private void drawOtherServices(Canvas canvas, int legLength, Leg leg) {
        float orTextSize = mediumTextSize * 10 / 12;
        float maxWidth = legLength;
        paint.setTextSize(orTextSize);
        paint.setTypeface(Typeface.DEFAULT_BOLD);

        canvas.save();
        // Undoes routesTop so drawing happens in the badge row, between smallPadding and
        // smallPadding + badgeSize from the view's top.
        canvas.translate(0, -routesTop);
        barRect.left = maxWidth;
        barRect.top = smallPadding;
        barRect.right = maxWidth;
        barRect.bottom = smallPadding + badgeSize;

        paint.getTextBounds(orText, 0, orText.length(), textBounds);
        // start1 accumulates the width needed: the orText width and a padding, then for each badge
        // the larger of badgeSize and its name width, plus three paddings.
        int start1 = (int) (textBounds.width() + smallPadding);
        int maxRoutes;

        for (maxRoutes = 0; maxRoutes < leg.otherSerivces.length; maxRoutes++) {
            RouteRepresentation serivce = leg.otherSerivces[maxRoutes];
            if (serivce != null && serivce.name != null) {
                paint.getTextBounds(serivce.name, 0, serivce.name.length(), textBounds);
                start1 = (int) (start1 + ((int) Math.max(badgeSize, textBounds.width()) + smallPadding * 3));
            }

            // The badge that overflows is dropped, so maxRoutes ends as the count that fit, or as
            // the full length when all fit.
            if (start1 > maxWidth) {
                maxRoutes--;
                break;
            }
        }

        if (maxRoutes > 0) {
            // Only when some badges are left out, a grey "+" badge takes the rightmost slot and
            // the named badges move left of it.
            if (maxRoutes < leg.otherSerivces.length) {
                barRect.left = barRect.right - badgeSize;
                paint.setColor(0xFFB1B1B1);
                canvas.drawRoundRect(barRect, 2 * density, 2 * density, paint);

                paint.setColor(Color.WHITE);
                paint.setTextAlign(Paint.Align.CENTER);
                // ascent is negative, so (bottom - ascent) / 2 places the baseline near the middle
                // of the badge row.
                canvas.drawText("+", barRect.centerX(), (barRect.bottom - paint.ascent()) / 2, paint);
                barRect.right -= badgeSize + smallPadding;
            }

            // Walks backwards from the last badge that fit, placing each left of the one before,
            // so the badges read in list order from left to right.
            for (; maxRoutes > 0; maxRoutes--) {
                RouteRepresentation serivce = leg.otherSerivces[maxRoutes - 1];
                if (serivce != null && serivce.name != null) {
                    paint.getTextBounds(serivce.name, 0, serivce.name.length(), textBounds);
                    int barWidth = (int) Math.max(badgeSize, textBounds.width());
                    barRect.left = barRect.right - barWidth - smallPadding * 2;
                    paint.setColor(serivce.color);
                    canvas.drawRoundRect(barRect, 2 * density, 2 * density, paint);

                    paint.setColor(serivce.textColor);
                    paint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(serivce.name, barRect.centerX(), (barRect.bottom - paint.ascent()) / 2, paint);
                    barRect.right -= barWidth + smallPadding * 3;
                }
            }

            paint.setTypeface(Typeface.DEFAULT);
            paint.getTextBounds(orText, 0, orText.length(), textBounds);
            // orText is placed just left of the leftmost badge.
            barRect.left = barRect.right - textBounds.width();
            paint.setColor(0xffaaaaaa);
            canvas.drawText(orText, barRect.left + smallPadding, (barRect.bottom - paint.ascent()) / 2 + density, paint);
        }
        canvas.restore();
    }

    /**
     * Returns the wait's width in pixels: 0 with no wait, the raw width when under 8 px (nothing
     * is drawn), or the drawn width plus a 2 px gap.
     */
    private int drawWaitSegment(Canvas canvas, Leg lastTransit, Leg leg) {
        long waitTime = leg.getWaitDuration(lastTransit);
        float duration = plan.getDuration();
        float barHLength = duration / 60000f * pixelsPerMinute;
        int waitLength = Math.round(waitTime / duration * barHLength);
        if (waitLength >= 8) {
            barRect.left = 0;
            barRect.top = 0;
            barRect.right = waitLength;
            barRect.bottom = barHeight;
            paint.setColor(0xFFD4D4D4);
            canvas.drawRoundRect(barRect, 2 * density, 2 * density, paint);

            Drawable bar = clockBar;
            // The clock is centred in the segment and drawn only when the segment is wider than
            // the clock.
            if (bar != null && waitLength > bar.getIntrinsicWidth()) {
                bar.setColorFilter(0xFF7F7F7F, PorterDuff.Mode.SRC_ATOP);
                bar.setBounds(
                        (waitLength - bar.getIntrinsicWidth()) / 2,
                        ((int) (barHeight - bar.getIntrinsicHeight())) / 2,
                        (waitLength - bar.getIntrinsicWidth()) / 2 + bar.getIntrinsicWidth(),
                        ((int) (barHeight - bar.getIntrinsicHeight())) / 2 + bar.getIntrinsicHeight()
                );
                bar.draw(canvas);
            }

            waitLength += 2;
        }
        return waitLength;
    }

    private void drawWalkIcon(Canvas canvas, int legLength, Leg lastTransit, Leg leg) {
        Drawable bar = walkerBar;
        // A walk preceded by a wait longer than half the walk shows the clock instead of the
        // walker.
        if (lastTransit != null && leg.getWaitDuration(lastTransit) > leg.getDuration() * 0.5) {
            bar = clockBar;
        }
        if (bar != null && legLength > bar.getIntrinsicWidth()) {
            bar.setColorFilter(0xFF7F7F7F, PorterDuff.Mode.SRC_ATOP);
            bar.setBounds(
                    (legLength - bar.getIntrinsicWidth()) / 2,
                    ((int) (barHeight - bar.getIntrinsicHeight())) / 2,
                    (legLength - bar.getIntrinsicWidth()) / 2 + bar.getIntrinsicWidth(),
                    ((int) (barHeight - bar.getIntrinsicHeight())) / 2 + bar.getIntrinsicHeight()
            );
            bar.draw(canvas);
        }
    }

    private void drawServiceLabel(Canvas canvas, int legLength, Leg leg) {
        // Null until the asynchronous load for this service has finished.
        List<Bitmap> imageWrappers = routeImageCache.get(leg.service);

        Bitmap leftIcon = null;
        Bitmap rightIcon = null;
        int routeLabelWidth = 0;
        int padding = (int) (4 * density);
        if (imageWrappers != null) {
            boolean expectLeftIcon = false;
            // Routes have a left icon only when they declare one; Uber services always expect one.
            if (leg.service instanceof NearbyRoute) {
                expectLeftIcon = ((NearbyRoute) leg.service).getImageLeft() != null;
            } else if (leg.service instanceof NearbyUber) {
                expectLeftIcon = true;
            }

            for (Bitmap wrapper : imageWrappers) {
                if (wrapper != null) {
                    // Label width sums the bitmaps with padding between them. The first bitmap
                    // becomes the left icon when one is expected, and each later one replaces
                    // rightIcon, so only the last is drawn on the right.
                    routeLabelWidth += (routeLabelWidth == 0 ? 0 : padding) + wrapper.getWidth();

                    if (leftIcon == null && expectLeftIcon) {
                        leftIcon = wrapper;
                    } else {
                        rightIcon = wrapper;
                    }
                }
            }
        }

        String content = null;
        if (leg.service instanceof NearbyRoute) {
            content = ((NearbyRoute) leg.service).getShortName();
        }

        if (!NumberFormatUtils.isEmpty(content)) {
            paint.getTextBounds(content, 0, content.length(), textBounds);
            routeLabelWidth += (routeLabelWidth == 0 ? 0 : padding) + textBounds.width();
        }

        // Shrinks the label until it fits the leg: first the right icon goes, then the text, then
        // the left icon, which empties the label.
        while (legLength < routeLabelWidth) {
            if (rightIcon != null) {
                routeLabelWidth -= rightIcon.getWidth() + padding;
                rightIcon = null;
            } else if (!TextUtils.isEmpty(content)) {
                routeLabelWidth -= textBounds.width() + padding;
                content = null;
            } else if (leftIcon != null) {
                leftIcon = null;
                routeLabelWidth = 0;
                break;
            } else {
                break;
            }
        }

        // Centres whatever is left of the label inside the leg.
        float left = (legLength - routeLabelWidth) / 2f;
        boolean hasContent = false;

        if (leftIcon != null) {
            // Bitmaps are tinted with the service's text colour, and the filter is cleared
            // afterwards so later fills with the shared paint are not tinted.
            paint.setColorFilter(new PorterDuffColorFilter(leg.service.getTextColor(), PorterDuff.Mode.SRC_ATOP));
            canvas.drawBitmap(leftIcon, left, (barHeight - leftIcon.getHeight()) / 2, paint);
            paint.setColorFilter(null);
            left += leftIcon.getWidth() + padding;
            hasContent = true;
        }

        if (!TextUtils.isEmpty(content)) {
            paint.setColor(leg.service.getTextColor());
            canvas.drawText(content, left, (barHeight - paint.ascent()) / 2 - density, paint);
            left += textBounds.width() + padding;
            hasContent = true;
        }

        if (rightIcon != null) {
            paint.setColorFilter(new PorterDuffColorFilter(leg.service.getTextColor(), PorterDuff.Mode.SRC_ATOP));
            canvas.drawBitmap(rightIcon, left, (barHeight - rightIcon.getHeight()) / 2, paint);
            paint.setColorFilter(null);
            left += rightIcon.getWidth();
            hasContent = true;
        }

        // The real-time wave follows the label. It is drawn only when some label was drawn and the
        // wave still fits inside the leg, and both wave drawables share one origin.
        if (leg.hasRealTime && hasContent) {
            float startX = left - density;
            if (startX + realTimeWaveBig.getIntrinsicWidth() < legLength) {
                int top = Math.round(8 * density);
                realTimeWaveBig.setColorFilter(new PorterDuffColorFilter(leg.service.getTextColor(), PorterDuff.Mode.SRC_ATOP));
                realTimeWaveBig.setBounds((int) startX, top, (int) startX + realTimeWaveBig.getIntrinsicWidth(), top + realTimeWaveBig.getIntrinsicHeight());
                realTimeWaveBig.draw(canvas);

                realTimeWaveSmall.setColorFilter(new PorterDuffColorFilter(leg.service.getTextColor(), PorterDuff.Mode.SRC_ATOP));
                realTimeWaveSmall.setBounds((int) startX, top, (int) startX + realTimeWaveSmall.getIntrinsicWidth(), top + realTimeWaveSmall.getIntrinsicHeight());
                realTimeWaveSmall.draw(canvas);
            }
        }
    }

    private void drawAlertIcon(Canvas canvas, Leg leg) {
        // The bounds end 3 dp right of the current origin and reach 4 dp below the bar, so the
        // icon overlaps the bottom right corner of the leg that just ended.
        if (leg != null && leg.service instanceof NearbyRoute && alertIcon != null && ((NearbyRoute) leg.service).isWarningAlerts()) {
            int right = Math.round(3 * density);
            int top = Math.round(4 * density);
            alertIcon.setBounds(
                    -alertIcon.getIntrinsicWidth() + right,
                    (int) barHeight - alertIcon.getIntrinsicHeight() + top,
                    right,
                    top + (int) barHeight
            );
            alertIcon.draw(canvas);
        }
    }

    private void drawPrice(Canvas canvas) {
        String priceString = plan.getPrice();
        // With a surge badge, the badge takes the lower half of the bar and the price baseline
        // moves into the upper half.
        if (priceString != null) {
            float baseline = barHeight;
            if (surgeBadge != null) {
                canvas.save();
                canvas.translate(8, barHeight / 2 + 3);
                surgeBadge.draw(canvas);
                canvas.restore();
                baseline = barHeight / 2;
            }

            canvas.drawText(priceString, 8, (baseline - paint.ascent()) / 2 - 3, paint);
        }
    }

    private void drawTimeLabels(Canvas canvas, int totalWidth) {
        // Moves below the bar. The arrival text is right-aligned to the wider of the drawn bars
        // and the combined leave and arrive text, and the leave text is left-aligned in bold
        // black.
        float baseLine = timeTextTop + paint.ascent() + density;
        canvas.translate(0, barHeight);

        String arrivalTime = plan.getArriveString(super.getContext(), true, arriveBy);
        if (!NumberFormatUtils.isEmpty(arrivalTime)) {
            int textWidth = getLeaveArriveTextSize();
            paint.getTextBounds(arrivalTime, 0, arrivalTime.length(), textBounds);
            canvas.drawText(arrivalTime, Math.max(totalWidth, textWidth) - textBounds.width(), baseLine, paint);
        }

        paint.setColor(0xFF000000);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        String leaveFor = plan.getLeaveString(super.getContext(), false);
        if (!NumberFormatUtils.isEmpty(leaveFor)) {
            canvas.drawText(leaveFor, 0, baseLine, paint);
        }
        // Pops the outer save made in onDraw's plan branch, so this must run exactly once per
        // draw.
        canvas.restore();
    }

    /**
     * Measures the leave time, two spaces and the arrival time at the medium size, then restores
     * the paint's previous size so the caller's drawing is unaffected.
     */
    private int getLeaveArriveTextSize() {
        float textSize = paint.getTextSize();
        paint.setTextSize(mediumTextSize);
        String text = plan.getLeaveString(super.getContext(), false) + "  " + plan.getArriveString(super.getContext(), true, arriveBy);
        paint.getTextBounds(text, 0, text.length(), textBounds);
        paint.setTextSize(textSize);
        return textBounds.width();
    }
}
