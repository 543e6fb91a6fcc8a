package com.calvalio.CTPM.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.OverScroller;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.res.StyleableAttrs;
import com.calvalio.CTPM.util.DimensionUtils;

/**
 * Horizontally scrolling picker of whole numbers from minValue to maxValue, the number picker
 * twin of HorizontalDatePicker. The item in the middle slot is the selected one; numbers past
 * maxValue, up to numberOfValues of them, are drawn dimmed and cannot be selected. A dot marks the
 * default value when there is one.
 */
public class HorizontalNumberPicker extends View {

    private static final float DEFAULT_HEIGHT_PROPORTION = 0.8f;

    private TextPaint textPaint;
    private ColorStateList textColor;

    // The number of items to show on each side of the currently selected item.
    private int sideItems = 1;

    private int selectedIndex;

    private Paint paint;
    private Shader shader;
    private Matrix matrix;

    private VelocityTracker velocityTracker;
    private OverScroller flingScroller;
    private OverScroller snapScroller;
    private int lastFlingX;
    private float lastTouchX;
    private boolean dragging;

    private int minFlingVelocity;
    private int maxFlingVelocity;

    private int touchSlop;
    private int overscrollDistance;

    private int minValue = 0;
    private int maxValue = 1;
    /**
     * How many numbers are drawn, counted from minValue; never fewer than the selectable ones.
     */
    private int numberOfValues = 0;
    /**
     * -1 means no value is marked.
     */
    private int defaultValue = -1;

    private OnValueChangedListener listener;

    private float spacing = 0;

    private RectF bounds = new RectF();
    private float cornerRadius;
    private float dotRadius;
    private String label;
    private int selectedColor;

    private int itemWidth;

    public HorizontalNumberPicker(Context context) {
        this(context, null);
    }

    public HorizontalNumberPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalNumberPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        cornerRadius = DimensionUtils.dpToPx(4.0F, context);
        dotRadius = DimensionUtils.dpToPx(2.0F, context);
        label = context.getString(R.string.multiple_abbreviated_minute);

        if (Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT < 18)
            ViewCompat.setLayerType(this, ViewCompat.LAYER_TYPE_SOFTWARE, null);

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);

        int startColor = Color.WHITE; // content background color
        float textSize = -1;
        int initialMaxValue;
        int initialMinValue;
        int initialValue;
        int initialSideItems;

        // Indices: 0 text size, 1 text color, 3 fade color, 4 max value, 5 min value, 6 value, 7
        // spacing, 8 side items.
        TypedArray array = context.getTheme().obtainStyledAttributes(
                attrs, StyleableAttrs.HorizontalNumberPicker, defStyle, 0);

        try {
            textColor = array.getColorStateList(1);
            startColor = array.getColor(3, startColor);
            selectedColor = ContextCompat.getColor(context, R.color.primary);
            initialMaxValue = array.getInt(4, 5);
            initialMinValue = array.getInt(5, 0);
            initialValue = array.getInt(6, 3);
            spacing = array.getDimension(7, spacing);
            initialSideItems = array.getInt(8, sideItems);

            textSize = array.getDimension(0, textSize);
            if (textSize > -1) {
                setTextSize(textSize);
            }
        } finally {
            array.recycle();
        }

        if (textColor == null) {
            textColor = ColorStateList.valueOf(Color.BLACK);
        }

        setWillNotDraw(false);

        flingScroller = new OverScroller(context);
        snapScroller = new OverScroller(context, new DecelerateInterpolator(2.5f));

        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
        minFlingVelocity = vc.getScaledMinimumFlingVelocity();
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity() / 4;
        overscrollDistance = vc.getScaledOverscrollDistance();
        lastFlingX = Integer.MIN_VALUE;

        // Max first, then min, then value, so the value is clamped to the final range.
        setMaxValue(initialMaxValue);
        setMinValue(initialMinValue);
        setValue(initialValue);

        setSideItems(initialSideItems);

        // The fade goes from the opaque background color to the same color with alpha 0.
        int[] colors = new int[] {startColor, 0x00FFFFFF & startColor};

        matrix = new Matrix();
        shader = new LinearGradient(0, 0, 1, 0, colors, null, Shader.TileMode.CLAMP);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setShader(shader);

        super.setOverScrollMode(OVER_SCROLL_ALWAYS);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Without an exact height: text + label (0.8 × text) + spacing + padding, capped by the
        // spec size when there is one.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            int textHeight = (int) (Math.abs(fm.descent) + Math.abs(fm.ascent));
            int wanted = (int) (textHeight + (textHeight * DEFAULT_HEIGHT_PROPORTION + spacing)) + getPaddingTop() + getPaddingBottom();
            measuredHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? wanted : Math.min(measuredHeight, wanted);
        }

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float itemSpan = itemWidth + spacing;

        // First pass: every number in the text colour, the middle slot showing minValue at scroll
        // 0.
        canvas.save();
        textPaint.setColor(textColor.getColorForState(getDrawableState(), textColor.getDefaultColor()));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        canvas.translate(sideItems * itemSpan, 0);
        for (int i = 0; i < getDrawnCount(); i++) {
            drawItem(canvas, i);
            canvas.translate(itemSpan, 0);
        }
        canvas.restore();

        // Second pass: the selection box in the middle slot with its label, and the numbers again
        // in white clipped to the box.
        canvas.save();
        canvas.translate(getScrollX() + sideItems * itemSpan, 0);
        canvas.clipRect(bounds);
        drawLabel(canvas);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        canvas.translate(-getScrollX(), 0);
        for (int i = 0; i < getDrawnCount(); i++) {
            drawItem(canvas, i);
            canvas.translate(itemSpan, 0);
        }
        canvas.restore();

        drawIndicator(canvas);
    }

    /**
     * Fades the side slots on both edges; the translate keeps both fades fixed on screen while
     * scrolling.
     */
    private void drawIndicator(Canvas canvas) {
        matrix.reset();
        matrix.setScale(itemWidth * sideItems, 1);
        shader.setLocalMatrix(matrix);

        canvas.translate(getScrollX(), 0);
        canvas.drawRect(0, 0, Math.round(itemWidth * sideItems), canvas.getHeight(), paint);

        canvas.rotate(180.0f, canvas.getWidth() / 2.0f, canvas.getHeight() / 2.0f);
        canvas.drawRect(0, 0, Math.round(itemWidth * sideItems), canvas.getHeight(), paint);
    }

    private void drawLabel(Canvas canvas) {
        textPaint.setColor(selectedColor);
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, textPaint);

        float height = textPaint.getTextSize();

        textPaint.setTextSize(height * DEFAULT_HEIGHT_PROPORTION);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.DEFAULT);
        canvas.drawText(label, bounds.width() / 2, super.getPaddingTop() + height * DEFAULT_HEIGHT_PROPORTION, textPaint);
        textPaint.setTextSize(height);
    }

    private void drawItem(Canvas canvas, int index) {
        float y = (canvas.getHeight() - textPaint.getTextSize() - textPaint.descent() - textPaint.ascent());
        int value = minValue + index;

        // Numbers past the maximum cannot be picked, so they are dimmed.
        if (value > maxValue) {
            textPaint.setAlpha(50);
        }
        canvas.drawText(String.valueOf(value), bounds.centerX(), y - super.getPaddingBottom(), textPaint);
        if (value == defaultValue) {
            canvas.drawCircle(bounds.centerX(), canvas.getHeight() - super.getPaddingBottom() - dotRadius, dotRadius, textPaint);
        }
        textPaint.setAlpha(255);
    }

    private int getDrawnCount() {
        return Math.max(numberOfValues, maxValue - minValue + 1);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutItems(w, h);
        overscrollDistance = (int) ((itemWidth + spacing) * 3);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!snapScroller.isFinished()) {
                    snapScroller.forceFinished(true);
                } else if (!flingScroller.isFinished()) {
                    flingScroller.forceFinished(true);
                } else {
                    dragging = false;
                }
                lastTouchX = event.getX();
                invalidate();
                break;

            case MotionEvent.ACTION_MOVE:
                final float x = event.getX();
                // Positive when the finger moves left, which raises the value.
                int deltaX = (int) (lastTouchX - x);

                if (dragging || (Math.abs(deltaX) > touchSlop)) {
                    if (!dragging) {
                        // The first move past the slop is dropped, so the list does not jump.
                        deltaX = 0;
                        dragging = true;
                    }

                    if (overScrollBy(deltaX, 0, getScrollX(), 0, getScrollRange(), 0, overscrollDistance, 0, true)) {
                        velocityTracker.clear();
                    }

                    lastTouchX = x;
                    invalidate();
                }
                break;

            case MotionEvent.ACTION_UP:
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                final int initialVelocity = (int) velocityTracker.getXVelocity();

                if (dragging && (Math.abs(initialVelocity) > minFlingVelocity)) {
                    fling(initialVelocity);
                } else if (!dragging) {
                    // Slot under the finger relative to the middle: a tap on a side slot steps
                    // towards it, a tap on the middle snaps it into place.
                    int index = indexAt(event.getX()) - sideItems;
                    if (index == 0) {
                        snapToNearest();
                    } else {
                        scrollByItems(index);
                    }
                } else {
                    settleAndNotify();
                }

                velocityTracker.recycle();
                velocityTracker = null;
                invalidate();
                break;

            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    settleAndNotify();
                }
                invalidate();
                break;
        }

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!isEnabled()) {
            return super.onKeyDown(keyCode, event);
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                snapToNearest();
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                scrollByItems(-1);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                scrollByItems(1);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * The selected index follows the scroll, so the listener fires for every number passed while
     * dragging or flinging.
     */
    @Override
    public void computeScroll() {
        advanceScroll();

        int index = clampIndex(indexToScroll(getScrollX()));
        int prev = selectedIndex;
        selectedIndex = index;
        if (prev != selectedIndex && listener != null) {
            listener.onValueChanged(this, prev + minValue, getValue());
        }
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        this.listener = listener;
    }

    public void setTextColor(ColorStateList colorStateList) {
        if (colorStateList != null && colorStateList != this.textColor) {
            this.textColor = colorStateList;
            invalidate();
        }
    }

    public ColorStateList getTextColor() {
        return textColor;
    }

    public int getValue() {
        return minValue + selectedIndex;
    }

    /**
     * Jumps to the value, clamped to minValue..maxValue, without telling the listener.
     */
    public void setValue(int value) {
        int clamped = Math.min(Math.max(value, minValue), maxValue);
        selectedIndex = clamped - minValue;
        setIndex(selectedIndex);
    }

    public int getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        // Keeps minValue <= maxValue.
        if (minValue > this.maxValue) {
            minValue = this.maxValue;
        }
        // A selection past the new maximum moves back to it.
        if (getValue() > this.maxValue) {
            setValue(this.maxValue);
        }
        invalidate();
    }

    public int getMinValue() {
        return minValue;
    }

    public void setMinValue(int minValue) {
        // Read before minValue changes, so the same value stays selected when it is still in range.
        int oldValue = getValue();
        this.minValue = minValue;
        if (maxValue < this.minValue) {
            maxValue = this.minValue;
        }
        setValue(oldValue);
        invalidate();
    }

    public void setNumberOfValues(int numberOfValues) {
        this.numberOfValues = numberOfValues;
        invalidate();
    }

    /**
     * Marks the value with a dot; -1 clears the mark.
     */
    public void setDefaultValue(int defaultValue) {
        this.defaultValue = defaultValue;
        invalidate();
    }

    public void setSideItems(int sideItems) {
        if (sideItems < 0) {
            throw new IllegalArgumentException("Number of items on each side must be grater or equal to 0.");
        }
        if (this.sideItems != sideItems) {
            this.sideItems = sideItems;
            layoutItems(getWidth(), getHeight());
        }
    }

    @Override
    public void scrollBy(int x, int y) {
        super.scrollBy(x, 0);
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, 0);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        selectedIndex = ss.selectedIndex;
        setIndex(selectedIndex);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final SavedState newState = new SavedState(super.onSaveInstanceState());
        newState.selectedIndex = selectedIndex;
        return newState;
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.scrollTo(scrollX, scrollY);
        // During a fling, hitting the edge springs back into the scroll range.
        if (!flingScroller.isFinished() && clampedX) {
            flingScroller.springBack(scrollX, scrollY, 0, getScrollRange(), 0, 0);
        }
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, overscrollDistance, maxOverScrollY, isTouchEvent);
    }

    private void advanceScroll() {
        // A running fling takes precedence over a snap.
        OverScroller scroller = flingScroller;
        if (scroller.isFinished()) {
            scroller = snapScroller;
            if (scroller.isFinished()) {
                return;
            }
        }

        if (scroller.computeScrollOffset()) {
            final int x = scroller.getCurrX();
            if (lastFlingX == Integer.MIN_VALUE) {
                lastFlingX = scroller.getStartX();
            }
            overScrollBy(x - lastFlingX, 0, lastFlingX, getScrollY(), getScrollRange(), 0, overscrollDistance, 0, false);
            lastFlingX = x;

            if (scroller.isFinished() && scroller == flingScroller) {
                settleAndNotify();
            }
            postInvalidate();
        }
    }

    private void fling(int velocityX) {
        lastFlingX = Integer.MIN_VALUE;
        // Negated because a rightward swipe brings smaller numbers in.
        flingScroller.fling(getScrollX(), getScrollY(), -velocityX, 0, 0, getScrollRange(), 0, 0, getWidth() / 2, 0);
        invalidate();
    }

    private void snapToNearest() {
        final int curX = getScrollX();
        int index = clampIndex(indexToScroll(curX));
        selectedIndex = index;
        int destX = index * (itemWidth + (int) spacing);
        lastFlingX = Integer.MIN_VALUE;
        snapScroller.startScroll(curX, 0, destX - curX, 0, 800);
        invalidate();
    }

    private void settleAndNotify() {
        final int prev = selectedIndex;
        snapToNearest();
        dragging = false;
        if (prev != selectedIndex && listener != null) {
            listener.onValueChanged(this, prev + minValue, getValue());
        }
    }

    /**
     * Splits the width into 1 + 2 × sideItems slots with spacing between them.
     */
    private void layoutItems(int width, int height) {
        int count = 1 + sideItems * 2;
        itemWidth = Math.max(0, (width - (int) spacing * (count - 1)) / count);
        bounds = new RectF(0, 0, itemWidth, height);
        setIndex(selectedIndex);
    }

    private int indexAt(float x) {
        return (int) (x / (itemWidth + spacing));
    }

    private void scrollByItems(int items) {
        int deltaX = (itemWidth + (int) spacing) * items;
        int target = Math.min(Math.max(getScrollX() + deltaX, 0), getScrollRange());
        lastFlingX = Integer.MIN_VALUE;
        flingScroller.startScroll(getScrollX(), 0, target - getScrollX(), 0);
        invalidate();
    }

    private void setTextSize(float px) {
        if (px != textPaint.getTextSize()) {
            textPaint.setTextSize(px);
            requestLayout();
            invalidate();
        }
    }

    private int indexToScroll(int scroll) {
        float span = itemWidth + spacing;
        return span <= 0 ? selectedIndex : Math.round(scroll / span);
    }

    private int clampIndex(int index) {
        return Math.min(Math.max(index, 0), Math.max(0, maxValue - minValue));
    }

    /**
     * Puts the given index in the middle slot, without animation and without the listener.
     */
    private void setIndex(int index) {
        scrollTo(index * (itemWidth + (int) spacing), 0);
        invalidate();
    }

    private int getScrollRange() {
        return (int) Math.max(0, (itemWidth + spacing) * (maxValue - minValue));
    }

    /**
     * A callback to be invoked when the selected number changes.
     */
    public interface OnValueChangedListener {
        void onValueChanged(HorizontalNumberPicker picker, int oldValue, int newValue);
    }

    /**
     * Only the selected index is saved.
     */
    public static class SavedState extends BaseSavedState {
        private int selectedIndex;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(selectedIndex);
        }
    }
}
