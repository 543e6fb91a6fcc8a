/*
 * Wraps an anonymous HorizontalDatePicker subclass and keeps its value range as that picker's min
 * and max dates. The subclass sets the label, formats numbers, builds its entry list from
 * numberOfValues, draws each number, and clamps the selected index. It reads numberOfValues and
 * defaultValue from this class at draw time, so their setters rebuild or redraw the inner picker.
 * Values cross as long inside and are cast to int outside.
 */
package com.calvalio.CTPM.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.util.DimensionUtils;

import java.util.Collections;

/**
 * Horizontally scrolling picker of whole numbers from minValue to maxValue: a HorizontalDatePicker
 * in steps of 1 that draws numbers instead of times, under the label "min". Numbers past maxValue,
 * up to numberOfValues of them, are drawn dimmed and cannot be selected. A dot marks the default
 * value when there is one. It holds the date picker rather than being one because its callers
 * read the value as an int.
 */
public class HorizontalNumberPicker extends FrameLayout {
    /**
     * A 2 dp dot radius, converted to pixels once when the view is built.
     */
    private final float dotRadius;
    /**
     * How many numbers are drawn, counted from minValue; never fewer than the selectable ones.
     */
    private int numberOfValues;
    /**
     * -1 means no value is marked.
     */
    private int defaultValue = -1;
    private final HorizontalDatePicker picker;

    public HorizontalNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotRadius = DimensionUtils.dpToPx(2.0F, context);
        // The anonymous subclass reads numberOfValues and defaultValue of the enclosing picker on
        // each call.
        picker = new HorizontalDatePicker(context, attrs) {
            {
                // The instance initializer makes each step of the date picker a single number.
                stepMillis = 1;
            }

            @Override
            void updateLabel() {
                label = getContext().getString(R.string.multiple_abbreviated_minute);
            }

            @Override
            String formatValue(long value) {
                return String.valueOf(value);
            }

            /**
             * The date picker draws one item an entry, the first three before minValue.
             */
            @Override
            void updateDates() {
                // Example: with range 0..10 and numberOfValues 15 there are 3 + max(15, 11) = 18
                // entries. With numberOfValues 0 there are 3 + 11 = 14.
                dates = Collections.nCopies(3 + Math.max(numberOfValues, (int) (getMaxDate() - getMinDate()) + 1), "");
            }

            @Override
            void drawItem(Canvas canvas, int index) {
                if (index < 3) {
                    return;
                }
                // Example: with minValue 5, index 3 draws 5 and index 7 draws 9.
                int value = (int) getMinDate() + index - 3;
                // Numbers past the maximum cannot be picked, so they are dimmed.
                if (value > getMaxDate()) {
                    // textPaint is shared by all items, so the alpha is set back to 255 after each
                    // draw.
                    textPaint.setAlpha(50);
                }
                // Places the number's baseline above the bottom padding, leaving room for the dot
                // below it.
                float y = canvas.getHeight() - textPaint.getTextSize() - textPaint.descent() - textPaint.ascent();
                canvas.drawText(String.valueOf(value), bounds.centerX(), y - getPaddingBottom(), textPaint);
                if (value == defaultValue) {
                    // The dot uses the same paint, so it gets the same colour and dimming as its
                    // number.
                    canvas.drawCircle(bounds.centerX(), canvas.getHeight() - getPaddingBottom() - dotRadius, dotRadius, textPaint);
                }
                textPaint.setAlpha(255);
            }

            /**
             * The value stays in range while the list is pulled past its ends.
             */
            @Override
            int indexToScroll(int scroll) {
                // Clamps the index to 0..(max − min). Example: with range 5..10, an index of 8
                // from the super call becomes 5.
                return Math.max(0, Math.min(super.indexToScroll(scroll), (int) (getMaxDate() - getMinDate())));
            }
        };
        // The inner picker is built from the same attributes and would otherwise carry this view's
        // id as well.
        picker.setId(NO_ID);
        addView(picker);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key presses are handled by the inner picker.
        return picker.onKeyDown(keyCode, event);
    }

    @Override
    public void computeScroll() {
        picker.computeScroll();
    }

    public void setOnValueChangedListener(final OnValueChangedListener listener) {
        // The listener gets this wrapper, not the inner picker, with values cast to int.
        picker.setOnValueChangedListener((p, oldValue, newValue) -> listener.onValueChanged(this, (int) oldValue, (int) newValue));
    }

    public void setTextColor(ColorStateList colorStateList) {
        picker.setTextColor(colorStateList);
    }

    public int getValue() {
        return (int) picker.getValue();
    }

    /**
     * Jumps to the value, clamped to minValue..maxValue, without telling the listener.
     */
    public void setValue(int value) {
        picker.setValue(value);
    }

    public int getMaxValue() {
        return (int) picker.getMaxDate();
    }

    public void setMaxValue(int maxValue) {
        // The maximum is set first, so the setValue below is checked against the new range.
        picker.setMaxDate(maxValue);
        // A selection past the new maximum moves back to it.
        if (getValue() > maxValue) {
            setValue(maxValue);
        }
    }

    public void setMinValue(int minValue) {
        // Read before minValue changes, so the same value stays selected when it is still in range.
        int value = getValue();
        // Example: with the selection at 7, changing minValue from 5 to 3 keeps 7; changing it to
        // 9 gives a value clamped into the new range.
        picker.setMinDate(minValue);
        setValue(value);
    }

    public void setNumberOfValues(int numberOfValues) {
        this.numberOfValues = numberOfValues;
        // The number of entries depends on numberOfValues, so the list is rebuilt before the
        // redraw.
        picker.updateDates();
        picker.invalidate();
    }

    /**
     * Marks the value with a dot; -1 clears the mark.
     */
    public void setDefaultValue(int defaultValue) {
        this.defaultValue = defaultValue;
        // Only a redraw is needed, since drawItem compares each value with defaultValue as it
        // draws.
        picker.invalidate();
    }

    /**
     * A callback to be invoked when the selected number changes.
     */
    public interface OnValueChangedListener {
        void onValueChanged(HorizontalNumberPicker picker, int oldValue, int newValue);
    }
}
