/*
 * Draws a horizontally scrolling row of time labels, one per stepMillis between minDate and
 * maxDate; the item under a rounded highlight in the centre slot is the selected value. The value
 * is minDate plus selectedIndex steps, and scrollX equals selectedIndex times the item span (item
 * width plus spacing), so scrolling, snapping and setIndex all convert between the two by that
 * span. Drags move the view through overScrollBy, while flings and snaps run on two OverScrollers
 * that computeScroll advances each frame. After a fling or drag ends, snapToNearest settles on the
 * closest item and the listener receives the old and new values. updateDates rebuilds the label
 * list when the range or sideItems changes, and an ExploreByTouchHelper exposes the items to
 * accessibility services.
 */
package com.calvalio.CTPM.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.support.v4.widget.ExploreByTouchHelper;
import android.text.TextPaint;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.OverScroller;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.res.StyleableAttrs;
import com.calvalio.CTPM.util.DimensionUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class HorizontalDatePicker extends View {

    /**
     * Shared by drawLabel and drawItem. drawLabel changes its size temporarily and restores it,
     * and drawItem resets alpha after each item.
     */
    TextPaint textPaint;
    private ColorStateList textColor;

    /**
     * Ratio of the label text size to the item text size; onMeasure reserves the same 0.8 of the
     * text height for the label.
     */
    private static final float DEFAULT_HEIGHT_PROPORTION = 0.8f;

    // The number of items to show on each side of the currently selected item.
    private int sideItems = 1;

    /**
     * Step index counted from minDate. getValue turns it back into a time, and the matching
     * scrollX is this index times the item span.
     */
    private int selectedIndex;

    /**
     * The paint and gradient shader fade items at both edges; the matrix stretches the
     * one-pixel-wide gradient to the side area.
     */
    private Paint paint;
    private Shader shader;
    private Matrix matrix;

    private VelocityTracker velocityTracker;
    /**
     * flingScroller runs flings and item-by-item scrolls, and snapScroller runs the slower
     * decelerating snap. advanceScroll drives whichever is running, checking the fling first.
     */
    private OverScroller flingScroller;
    private OverScroller snapScroller;
    /**
     * Last x passed to overScrollBy from a scroller. Integer.MIN_VALUE marks a newly started
     * scroll, whose start x is used on the next frame.
     */
    private int lastFlingX;
    private float lastTouchX;
    private boolean dragging;

    private int minFlingVelocity;
    private int maxFlingVelocity;

    private int touchSlop;
    private int overscrollDistance;

    /**
     * Range in epoch milliseconds; the constructor replaces these with attribute values.
     */
    private long minDate = 0L;
    private long maxDate = 1L;

    long stepMillis = 15 * 60 * 1000; // 15 min by default

    private OnValueChangedListener listener;

    /**
     * Gap in pixels between neighbouring items; it is part of every span calculation.
     */
    private float spacing = 0;

    private final DateFormat timeFormat;

    /**
     * Rectangle of one item at the left edge, rebuilt in layoutItems. onDraw shifts it to the
     * centre slot to draw the highlight and clip.
     */
    RectF bounds;
    private float cornerRadius;
    /**
     * Text drawn above the selected item, built by updateLabel from the selected time.
     */
    String label;
    private int selectedColor;

    /**
     * Width of one item, chosen so that 1 + 2 × sideItems items and the gaps between them fill the
     * view.
     */
    private int itemWidth;

    private final AccessibilityHelper accessibilityHelper;
    /**
     * One formatted label per drawn item, including 3 × sideItems padding labels on each side of
     * the range. onDraw draws every entry.
     */
    List<String> dates;

    /**
     * Creates a new HorizontalPicker using the given context.
     */
    public HorizontalDatePicker(Context context) {
        this(context, null);
    }

    /**
     * Inflates a new HorizontalPicker using the given context and set of XML attributes.
     * @param context The Context to inflate from.
     * @param attrs The attribute set to apply to the view.
     */
    public HorizontalDatePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalDatePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The locale's time format, used both for the drawn labels and for the accessibility text.
        timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        cornerRadius = DimensionUtils.dpToPx(4.0F, context);

        // On API levels from Honeycomb up to, but not including, Jelly Bean MR2, the view draws on
        // a software layer.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            ViewCompat.setLayerType(this, ViewCompat.LAYER_TYPE_SOFTWARE, null);

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);

        int startColor = Color.WHITE; // content background color
        float textSize = -1;
        long initialMaxDate;
        long initialMinDate;
        long initialValue;
        int initialSideItems;

        // Attribute indices follow StyleableAttrs.HorizontalNumberPicker. The range and the
        // initial value are read as ints and taken as milliseconds.
        TypedArray array = context.getTheme().obtainStyledAttributes(
                attrs, StyleableAttrs.HorizontalNumberPicker, defStyle, 0);

        try {
            textColor = array.getColorStateList(1);
            if (textColor == null) {
                textColor = ColorStateList.valueOf(textPaint.getColor());
            }
            startColor = array.getColor(3, startColor);
            selectedColor = ContextCompat.getColor(context, R.color.primary);
            initialMaxDate = array.getInt(4, 5);
            initialMinDate = array.getInt(5, 0);
            initialValue = array.getInt(6, 3);
            spacing = array.getDimension(7, spacing);
            initialSideItems = array.getInt(8, sideItems);

            // With no size attribute, textSize stays -1 and the paint keeps its default size.
            textSize = array.getDimension(0, textSize);

            if (textSize > -1) {
                setTextSize(textSize);
            }
        } finally {
            array.recycle();
        }

        setWillNotDraw(false);

        flingScroller = new OverScroller(context);
        snapScroller = new OverScroller(context, new DecelerateInterpolator(2.5f));

        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
        minFlingVelocity = vc.getScaledMinimumFlingVelocity();
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity() / 4;
        overscrollDistance = vc.getScaledOverscrollDistance();
        // Marks that no scroller frame has been applied yet.
        lastFlingX = Integer.MIN_VALUE;

        // Order matters: setMaxDate first, then setMinDate, which keeps the value inside the
        // range, then setValue with both bounds set. Each of these calls updateDates, so dates
        // exists before setSideItems and onDraw use it.
        setMaxDate(initialMaxDate);
        setMinDate(initialMinDate);
        setValue(initialValue);

        // This rebuilds dates and the layout only when the count differs from the default.
        setSideItems(initialSideItems);

        // Fades from the background colour to the same colour with zero alpha, so the edge items
        // fade out.
        int[] colors = new int[] {startColor, 0x00FFFFFF & startColor};

        matrix = new Matrix();
        // The gradient spans x from 0 to 1; drawIndicator scales it through the matrix.
        shader = new LinearGradient(0, 0, 1, 0,
                colors, null, Shader.TileMode.CLAMP);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setShader(shader);

        accessibilityHelper = new AccessibilityHelper(this);
        ViewCompat.setAccessibilityDelegate(this, accessibilityHelper);

        // With OVER_SCROLL_ALWAYS, overScrollBy lets the view move past either end by up to
        // overscrollDistance.
        super.setOverScrollMode(OVER_SCROLL_ALWAYS);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = View.MeasureSpec.getSize(heightMeasureSpec);

        // Unless the height is exact, it is capped at the item text height, plus 0.8 of it for the
        // label, plus spacing and padding. E.g. text height 40px, spacing 8 and no padding give
        // min(available, 40 + 32 + 8) = 80. The width is always the spec size.
        if (View.MeasureSpec.getMode(heightMeasureSpec) != View.MeasureSpec.EXACTLY) {
            // Room for the item text plus the smaller label above it
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            int textHeight = (int) (Math.abs(fm.descent) + Math.abs(fm.ascent));
            measuredHeight = Math.min(measuredHeight,
                    (int) (textHeight + (textHeight * 0.8 + spacing)) + getPaddingTop() + getPaddingBottom());
        }

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Distance between the starts of neighbouring items.
        float itemSpan = itemWidth + spacing;

        canvas.save();
        textPaint.setColor(textColor.getDefaultColor());
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        // The first pass draws every label in the normal colour. The shift of 2 × sideItems spans
        // puts entry 3 × sideItems (minDate) in the centre slot when scrollX is 0, and entry 3 ×
        // sideItems + k when scrollX is k spans.
        canvas.translate(sideItems * itemSpan * -2f, 0);
        for (int i = 0; i < dates.size(); i++) {
            drawItem(canvas, i);
            canvas.translate(itemSpan, 0);
        }
        canvas.restore();

        // The second pass clips to the centre slot, whose on-screen position is found by undoing
        // the view's scroll translation. It draws the highlight and label there, then redraws all
        // items in white, so only the part inside the highlight shows white.
        canvas.save();
        canvas.translate(getScrollX() + sideItems * itemSpan, 0);
        canvas.clipRect(bounds);
        drawLabel(canvas);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        canvas.translate(-getScrollX() - sideItems * itemSpan, 0);
        canvas.translate(sideItems * itemSpan * -2f, 0);
        for (int i = 0; i < dates.size(); i++) {
            drawItem(canvas, i);
            canvas.translate(itemSpan, 0);
        }
        canvas.restore();

        // Draw the vignette on top of it.
        drawIndicator(canvas);
    }

    private void drawIndicator(Canvas canvas) {
        // Scales the gradient to sideItems item widths, so the fade covers the side items.
        // Translating by scrollX keeps the left rectangle fixed on screen.
        matrix.reset();
        matrix.setScale(itemWidth * sideItems, 1);
        shader.setLocalMatrix(matrix);

        canvas.translate(getScrollX(), 0);
        canvas.drawRect(0, 0,
                Math.round(itemWidth * sideItems),
                canvas.getHeight(),
                paint);

        // Rotating 180° about the canvas centre mirrors the same rectangle and fade onto the
        // opposite side.
        canvas.rotate(180.0f, canvas.getWidth() / 2.0f, canvas.getHeight() / 2.0f);
        canvas.drawRect(0, 0, Math.round(itemWidth * sideItems),
                canvas.getHeight(),
                paint);
    }

    /**
     * Fills the centre item rectangle with selectedColor. The label is drawn at 0.8 of the item
     * text size, e.g. size 40 gives label size 32 with its baseline at paddingTop + 32. The size
     * is restored afterwards for drawItem.
     */
    private void drawLabel(Canvas canvas) {
        textPaint.setColor(selectedColor);
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, textPaint);

        float height = textPaint.getTextSize();

        textPaint.setTextSize(height * DEFAULT_HEIGHT_PROPORTION);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.DEFAULT);
        canvas.drawText(label,
                bounds.width() / 2,
                super.getPaddingTop() + height * DEFAULT_HEIGHT_PROPORTION,
                textPaint);
        textPaint.setTextSize(height);
    }

    void drawItem(Canvas canvas, int index) {
        // Places the baseline near the bottom: height minus text size minus descent minus ascent
        // (ascent is negative). Bottom padding is subtracted when drawing.
        float y = (canvas.getHeight()
                - textPaint.getTextSize()
                - textPaint.descent()
                - textPaint.ascent());

        String text = dates.get(index);
        // Padding labels before minDate, and those past the last step, are drawn faint at alpha
        // 50. Alpha goes back to 255 afterwards because the paint is shared.
        if (index < sideItems * 3 || index > dates.size() - sideItems * 3) {
            textPaint.setAlpha(50);
        }

        // x is the centre of one item; the canvas translation moves each item into place.
        canvas.drawText(text,
                bounds.centerX(),
                y - super.getPaddingBottom(),
                textPaint);
        textPaint.setAlpha(255);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Recomputes the item width for the new size and scrolls back to selectedIndex. Overscroll
        // is then widened to three item spans.
        layoutItems(w, h);

        overscrollDistance = (int) ((itemWidth + spacing) * 3);
    }

    /**
     * Set the color that will be placed behind the currently selected item text. This will take into account
     * transparency of the color.
     * @param color The color the background behind the selected item should be
     */
    public void setSelectedBackgroundColor(int color) {
        this.selectedColor = color;
        super.invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        // The tracker lives from the first event until ACTION_UP recycles it.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A touch stops a running snap or fling. dragging is cleared only when nothing was
                // animating.
                if (!snapScroller.isFinished()) {
                    snapScroller.forceFinished(true);
                } else if (!flingScroller.isFinished()) {
                    flingScroller.forceFinished(true);
                } else {
                    // There must be no animating, don't abort
                    dragging = false;
                }

                lastTouchX = event.getX();

                invalidate();
                break;

            case MotionEvent.ACTION_MOVE:
                final float x = event.getX();
                // Positive when the finger moves left, which scrolls toward later items.
                int deltaX = (int) (lastTouchX - x);

                // Movement must pass touchSlop before dragging starts. The move that crosses it is
                // zeroed so the content does not jump by the slop distance.
                if (dragging || (Math.abs(deltaX) > touchSlop)) {
                    if (!dragging) {
                        deltaX = 0;
                        dragging = true;
                    }

                    final int range = getScrollRange();

                    // Limits the scroll to [0, range], plus overscroll. Clearing the tracker at a
                    // barrier keeps a following fling from using speed gathered before the stop.
                    if (overScrollBy(deltaX, 0, getScrollX(), 0, range, 0,
                            overscrollDistance, 0, true)) {
                        // Break our velocity if we hit a scroll barrier.
                        velocityTracker.clear();
                    }

                    lastTouchX = x;
                    invalidate();
                }
                break;

            case MotionEvent.ACTION_UP:
                final VelocityTracker velocityTracker = this.velocityTracker;

                // Pixels per second, capped at a quarter of the system maximum.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                final int initialVelocity = (int) velocityTracker.getXVelocity();

                // Only a drag with enough speed flings; anything else is treated as a tap or a
                // slow release.
                if (dragging && (Math.abs(initialVelocity) > minFlingVelocity)) {
                    fling(initialVelocity);
                } else {
                    final float tx = event.getX();

                    if (!dragging) {
                        // A tap picks the slot under the finger relative to the centre slot. E.g.
                        // with sideItems 1 and a 100px span, a tap at x 250 gives 2 − 1 = 1, so
                        // the view scrolls one item right; a tap on the centre gives 0.
                        int index = indexAt(tx) - sideItems;
                        if (index == 0) {
                            // Only fire onItemTapped when the item is already centered
                            onItemTapped();
                        } else {
                            scrollByItems(index);
                        }
                    } else if (dragging) {
                        // A slow release after a drag snaps to the nearest item and notifies the
                        // listener.
                        settleAndNotify();
                    }
                }


                // The next gesture obtains a new tracker at its first event.
                this.velocityTracker.recycle();
                this.velocityTracker = null;
                invalidate();
                break;

            case MotionEvent.ACTION_CANCEL:
                invalidate();
                break;
        }


        // While enabled, the view consumes every touch event.
        return true;
    }

    private void onItemTapped() {
        snapToNearest();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Enter and D-pad centre snap to the nearest item, and left and right scroll by one item.
        // Other keys, and any key while disabled, go to super.
        boolean handled = true;
        if (!isEnabled()) {
            handled = super.onKeyDown(keyCode, event);
        } else {
            switch (keyCode) {
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    onItemTapped();
                    break;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                    scrollByItems(-1);
                    break;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    scrollByItems(1);
                    break;

                default:
                    handled = super.onKeyDown(keyCode, event);
            }
        }

        return handled;
    }

    @Override
    protected boolean dispatchHoverEvent(MotionEvent event) {
        // Hover events reach the accessibility helper first, so touch exploration can report
        // virtual items.
        return accessibilityHelper.dispatchHoverEvent(event) || super.dispatchHoverEvent(event);
    }

    @Override
    public void computeScroll() {
        // Runs during drawing. It advances the active scroller, then derives selectedIndex from
        // scrollX, e.g. scrollX 230 with a 100px span rounds to index 2.
        advanceScroll();

        int i = indexToScroll(getScrollX());
        int prev = selectedIndex;
        selectedIndex = i;
        updateLabel();
        // The listener is called on every index change while scrolling. The old value is rebuilt
        // from prev with the same formula as getValue.
        if (prev != selectedIndex && listener != null) {
            listener.onValueChanged(
                    HorizontalDatePicker.this,
                    prev * stepMillis + minDate,
                    getValue());
        }
    }

    void updateLabel() {
        long timeStamp = getValue();
        // The relative day text is cut at its first space, a trailing comma is dropped, and the
        // result is lowercased; e.g. text "Monday, 3:00 PM" yields "monday".
        String label = DateUtils.getRelativeDateTimeString(super.getContext(), timeStamp, DateUtils.DAY_IN_MILLIS, DateUtils.DAY_IN_MILLIS * 2, DateUtils.FORMAT_SHOW_WEEKDAY).toString();
        int index = label.indexOf(" ");
        if (index != -1) {
            label = label.substring(0, index);
            if (label.charAt(label.length() - 1) == ',') {
                label = label.substring(0, label.length() - 1);
            }
        }
        this.label = label.toLowerCase();
    }

    /**
     * Apply listener to be notified of new values being selected
     * @param listener the new listener
     */
    public void setOnValueChangedListener(OnValueChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Set text color from a StateList object
     * @param colorStateList the color state list
     */
    public void setTextColor(ColorStateList colorStateList) {
        // Compares by reference, so an equal but distinct list still replaces the old one and
        // redraws.
        if (colorStateList != this.textColor) {
            this.textColor = colorStateList;
            invalidate();
        }
    }

    /**
     * @return the StateList object of the text color
     */
    public ColorStateList getTextColor() {
        return textColor;
    }

    /**
     * E.g. minDate T, index 3 and 15 min steps give T + 45 min.
     */
    public long getValue() {
        return minDate + selectedIndex * stepMillis;
    }

    public void setValue(long value) {
        // Clamps to [minDate, maxDate], converts to a step index, refreshes the label and scrolls
        // there. E.g. T + 50 min with 15 min steps gives 50 / 15 = 3 in long division, so index 3
        // (T + 45 min). The listener is not called.
        long news = Math.min(Math.max(value, minDate), maxDate);
        long empty = news - minDate;
        selectedIndex = (int) Math.ceil(empty / stepMillis);
        updateLabel();
        setIndex(selectedIndex);
    }

    public int getSideItems() {
        return sideItems;
    }

    public void setSideItems(int sideItems) {
        if (this.sideItems < 0) {
            throw new IllegalArgumentException("Number of items on each side must be grater or equal to 0.");
        }

        // Only a different count rebuilds the labels and the item widths, since both depend on
        // sideItems.
        if (this.sideItems != sideItems) {
            this.sideItems = sideItems;
            updateDates();
            layoutItems(getWidth(), getHeight());
        }
    }


    /**
     * Scroll by an x number of pixels
     * @param x number of pixels to scroll by on the X axis
     * @param y ignored, the list only scrolls horizontally
     */
    @Override
    public void scrollBy(int x, int y) {
        super.scrollBy(x, 0);
    }

    /**
     * Scroll to an x position
     * @param x position to scroll to on the X axis
     * @param y ignored, the list only scrolls horizontally
     */
    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, 0);
    }

    public long getMaxDate() {
        return maxDate;
    }

    public void setMaxDate(long maxDate) {
        this.maxDate = maxDate;
        // A maximum below the current minimum pulls the minimum down too, so minDate never exceeds
        // maxDate.
        if (minDate > this.maxDate) {
            minDate = this.maxDate;
        }
        if (itemWidth < 0) {
            itemWidth = 0;
        }
        invalidate();
        updateDates();
    }

    public long getMinDate() {
        return minDate;
    }

    public void setMinDate(long minDate) {
        // Read before minDate changes, because getValue depends on it. It is put back if it is
        // later than the new minimum; otherwise the new minimum is selected.
        long oldDate = getValue();
        this.minDate = minDate;
        // Mirrors setMaxDate: a minimum above the maximum raises the maximum.
        if (maxDate < this.minDate) {
            maxDate = this.minDate;
        }
        if (itemWidth < 0) {
            itemWidth = 0;
        }
        invalidate();
        updateDates();
        if (oldDate > minDate) {
            setValue(oldDate);
        } else {
            setValue(minDate);
        }
    }

    /**
     * The text accessibility services read for the item of the given value.
     */
    String formatValue(long value) {
        return timeFormat.format(value);
    }

    /**
     * Builds the formatted labels: the number of steps plus 6 × sideItems, starting 3 × sideItems
     * steps before minDate. E.g. a 2 hour range with 15 min steps and sideItems 1 gives 8 + 6 = 14
     * labels, starting 45 min before minDate.
     */
    void updateDates() {
        long dateRange = (long) Math.ceil((maxDate - minDate) / stepMillis);
        long count = dateRange + sideItems * 2 * 3;
        long first = minDate - stepMillis * 3 * sideItems;
        String start = timeFormat.format(first);
        String end = timeFormat.format(first + stepMillis * (count - 1));
        // If the new first and last labels already appear at the right distance apart, the list is
        // narrowed with subList, a view backed by the old list. Otherwise every label is formatted
        // again.
        int from = dates == null ? -1 : dates.indexOf(start);
        if (from < 0 || from + count > dates.size() || !dates.get((int) (from + count - 1)).equals(end)) {
            dates = new ArrayList<String>((int)count);
            for (int i = 0; i < count; i++) {
                dates.add(timeFormat.format(first + i * stepMillis));
            }
        } else {
            dates = dates.subList(from, (int) (from + count));
        }
    }

    /**
     * Dispatch reload data when a new state is to be restored
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        // Only the index is restored and the label refreshed; scrollX is not changed here.
        selectedIndex = ss.selectedIndex;
        updateLabel();
    }

    /**
     * Dispatch reload data when next state is to be saved
     * @return newState The saved state instance state
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        final SavedState newState = new SavedState(superState);
        newState.selectedIndex = selectedIndex;

        return newState;
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        // During a fling, a clamped x starts springBack toward [0, scroll range]. In every case
        // the view scrolls to the proposed x, which may lie in the overscroll zone.
        if (!flingScroller.isFinished()) {
            super.scrollTo(scrollX, scrollY);
            if (clampedX) {
                flingScroller.springBack(scrollX, scrollY, 0, getScrollRange(), 0, 0);
            }
        } else {
            super.scrollTo(scrollX, scrollY);
        }
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // Replaces the caller's overscroll limit with the field, so every path uses the distance
        // set in onSizeChanged.
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, overscrollDistance, maxOverScrollY, isTouchEvent);
    }

    private void advanceScroll() {
        // The fling scroller has priority. The snap scroller runs only when no fling is active,
        // and nothing happens when both are finished.
        OverScroller scroller = flingScroller;

        if (scroller.isFinished()) {
            scroller = snapScroller;
            if (scroller.isFinished()) {
                return;
            }
        }

        if (scroller.computeScrollOffset()) {
            final int x = scroller.getCurrX();

            // On the first frame of a new scroll, the movement is measured from the scroller's
            // start x.
            if (lastFlingX == Integer.MIN_VALUE) {
                lastFlingX = scroller.getStartX();
            }

            // Applies the movement since the last frame through overScrollBy, so the range and
            // overscroll limits apply.
            overScrollBy(x - lastFlingX, 0, lastFlingX, getScrollY(), getScrollRange(), 0, overscrollDistance, 0, false);
            lastFlingX = x;

            // Only a finished fling settles and notifies; a finished snap simply stops.
            if (scroller.isFinished()) {
                onScrollerFinished(scroller);
            }

            // Requests another frame so computeScroll keeps advancing the scroller.
            postInvalidate();
        }
    }

    private void fling(int velocityX) {
        lastFlingX = Integer.MIN_VALUE;
        // The velocity is negated: a finger moving right (positive velocity) scrolls toward
        // earlier items. Overshoot of up to half the view width is allowed.
        flingScroller.fling(getScrollX(), getScrollY(), -velocityX, 0,
                0, (int) ((itemWidth + spacing) * (maxDate - minDate)),
                0, 0,
                getWidth() / 2, 0);
        invalidate();
    }

    /**
     * Snap to selected item
     */
    private void snapToNearest() {
        final int curX = getScrollX();
        // Rounds scrollX to the nearest item, clamps the index to the range and animates there
        // over 800 ms. E.g. scrollX 260 with a 100px span gives index 3 and a 40px scroll. The
        // listener is not called here.
        int index = Math.round(curX / (itemWidth + spacing * 1.0f));
        if (index < 0) {
            index = 0;
        } else if (index > (maxDate - minDate) / stepMillis) {
            index = (int) Math.ceil((maxDate - minDate) / stepMillis);
        }
        selectedIndex = index;
        updateLabel();
        int destX = index * (itemWidth + (int) spacing);
        final int delta = destX - curX;
        snapScroller.startScroll(curX, 0, delta, 0, 800);
        invalidate();
    }

    /**
     * Init list item positions and width
     * @param width width of the list
     * @param height height of the list
     */
    private void layoutItems(int width, int height) {
        int itemWidth = width;

        // Splits the width among 1 + 2 × sideItems items and the gaps between them, e.g. width
        // 300, sideItems 1 and spacing 0 give 100px items.
        int count = 1 + sideItems * 2;
        itemWidth = (itemWidth - (int)spacing * (count - 1)) / count;

        this.itemWidth = itemWidth;

        this.bounds = new RectF(0, 0, itemWidth, height);

        // Scrolls again so the selected index stays centred at the new item width.
        setIndex(selectedIndex);
    }

    private void onScrollerFinished(OverScroller scroller) {
        if (scroller == flingScroller) {
            settleAndNotify();
        }
    }

    private void settleAndNotify() {
        // The index is captured before snapping, so the listener receives both the old and the new
        // value.
        final int prev = selectedIndex;
        snapToNearest();
        dragging = false;

        if (prev != selectedIndex && listener != null) {
            listener.onValueChanged(
                    HorizontalDatePicker.this,
                    prev * stepMillis + minDate,
                    getValue());
        }
    }

    private int indexAt(float x) {
        // x is in view coordinates; truncation gives the slot number counted from the left edge.
        int index = (int) (x / (itemWidth + spacing));
        return index;
    }

    private void scrollByItems(int items) {
        // Clamps the target before starting it on the fling scroller. When that scroll ends,
        // advanceScroll calls settleAndNotify.
        int deltaX = (itemWidth + (int) spacing) * items;
        int delta = clampedDelta(deltaX);
        flingScroller.startScroll(getScrollX(), 0, delta, 0);
        invalidate();
    }


    private void setTextSize(float px) {
        // Redraws and remeasures only on a real change, since onMeasure depends on the text
        // height.
        if (px != textPaint.getTextSize()) {
            textPaint.setTextSize(px);
            requestLayout();
            invalidate();
        }
    }


    int indexToScroll(int scroll) {
        // Rounds to the nearest item, e.g. scroll 150 with a 100px span gives 2.
        return Math.round(scroll / (itemWidth + spacing));
    }

    /**
     * Set the list to the given item position.
     * @param index The position to display in the middle of the view
     */
    public void setIndex(int index) {
        // Only scrolls. computeScroll later derives selectedIndex from the new scroll position.
        scrollTo(index * (itemWidth + (int) spacing), 0);
        invalidate();
    }

    private int clampedDelta(int delta) {
        final int origX = getScrollX();
        return clampScrollX(origX + delta) - origX;
    }

    private int clampScrollX(int scrollX) {
        // Keeps the target x between 0 and the bound derived from the range.
        if (scrollX < 0) {
            scrollX = 0;
        } else if (scrollX > (itemWidth + (int) spacing) * (maxDate - minDate)) {
            scrollX = (int) ((itemWidth + (int) spacing) * (maxDate - minDate));
        }
        return scrollX;
    }

    private int getScrollRange() {
        // Span times the number of steps, e.g. a 100px span over a 2 h range with 15 min steps
        // gives 800px.
        return (int) Math.max(0, (itemWidth + spacing) * ((int) Math.ceil((maxDate - minDate) / stepMillis)));
    }

    /**
     * Virtual view ids are step indices from minDate, so id 0 is minDate. Positions use the same
     * span and centre-slot offset as the drawing.
     */
    private static class AccessibilityHelper extends ExploreByTouchHelper {

        public AccessibilityHelper(HorizontalDatePicker view) {
            super(view);
            picker = view;
        }

        private HorizontalDatePicker picker;


        @Override
        protected int getVirtualViewAt(float x, float y) {
            float itemWidth = picker.itemWidth + picker.spacing;
            // Converts a touch x to a step index by adding scrollX and removing the side slots.
            // E.g. scrollX 200, x 150, sideItems 1 and a 100px span give (200 + 150 − 100) / 100 =
            // 2.5, so id 2.
            float index = (picker.getScrollX() + x - picker.sideItems * itemWidth) / itemWidth;
            int itemCount = (int) (Math.ceil((picker.maxDate - picker.minDate) / picker.stepMillis) + 1);
            if (index < 0 || index > itemCount) {
                return ExploreByTouchHelper.INVALID_ID;
            } else {
                return (int) index;
            }
        }

        @Override
        protected void getVisibleVirtualViews(List<Integer> virtualIds) {
            final float itemWidth = picker.itemWidth + picker.spacing;
            final float scroll = picker.getScrollX() - picker.sideItems * itemWidth;

            // Starts at the item in the leftmost slot. A partial scroll shows one more item, and
            // the count is trimmed at both ends of the range.
            int startIndex = (int) (scroll / itemWidth);
            int itemCount = (int) (Math.ceil((picker.maxDate - picker.minDate) / picker.stepMillis) + 1);

            int visibleItemCount = 1 + picker.sideItems * 2;

            if (scroll % itemWidth != 0) {
                visibleItemCount++;
            }

            if (startIndex < 0) {
                visibleItemCount += startIndex;
                startIndex = 0;
            } else if (startIndex + visibleItemCount > itemCount) {
                visibleItemCount = itemCount - startIndex;
            }

            for(int i = 0; i < visibleItemCount; i++) {
                virtualIds.add(startIndex + i);
            }
        }

        @Override
        protected void onPopulateEventForVirtualView(int virtualViewId, AccessibilityEvent event) {
            // The spoken text is the formatted time of that step.
            event.setContentDescription(picker.formatValue(picker.minDate + virtualViewId * picker.stepMillis));
        }

        @Override
        protected void onPopulateNodeForVirtualView(int virtualViewId, AccessibilityNodeInfoCompat node) {
            final float itemWidth = picker.itemWidth + picker.spacing;
            // Left edge in view coordinates, e.g. id 3, a 100px span, scrollX 200 and sideItems 1
            // give 300 − 100 = 200.
            int left = (int) (virtualViewId * itemWidth - (picker.getScrollX() - picker.sideItems * itemWidth));
            int right = left + picker.itemWidth;

            node.setBoundsInParent(new Rect(left, 0, right, picker.getHeight()));
            node.setText(picker.formatValue(picker.minDate + virtualViewId * picker.stepMillis));
            node.addAction(AccessibilityNodeInfoCompat.ACTION_CLICK);
        }

        @Override
        protected boolean onPerformActionForVirtualView(int virtualViewId, int action, Bundle arguments) {
            return false;
        }
    }


    /**
     * A callback to be invoked when the selected item is changed
     */
    public interface OnValueChangedListener {

        /**
         * Callback fired on selection
         * @param picker The picker
         * @param oldValue The old value
         * @param newValue The new value
         */
        void onValueChanged(HorizontalDatePicker picker, long oldValue, long newValue);
    }


    public static class SavedState extends BaseSavedState {
        /**
         * Only selectedIndex is written after the superclass state; writeToParcel and the Parcel
         * constructor must keep the same order.
         */
        private int selectedIndex;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            selectedIndex = in.readInt();
        }

        /**
         * Parcelable requires this creator to rebuild the state from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);

            dest.writeInt(selectedIndex);
        }

        @Override
        public String toString() {
            return "HorizontalPicker.SavedState{"
                    + Integer.toHexString(System.identityHashCode(this))
                    + " selItem=" + selectedIndex
                    + "}";
        }
    }


}
