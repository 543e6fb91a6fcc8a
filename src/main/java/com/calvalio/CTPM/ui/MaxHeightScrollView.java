/*
 * Nested scroll view whose height never exceeds a limit read from XML: every measure pass swaps
 * the parent's height spec for an at-most spec of that limit.
 */
package com.calvalio.CTPM.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;

import com.calvalio.CTPM.resources.StyleableAttrs;

public class MaxHeightScrollView extends NestedScrollView {
    /**
     * Limit in pixels; 200 px when the attribute is absent, and 0 when the view is created without
     * attributes.
     */
    private int maxHeight;

    public MaxHeightScrollView(Context context) {
        super(context);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs);
    }

    private void loadAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.MaxHeightScrollView);
            maxHeight = a.getDimensionPixelSize(0, 200);
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Even an exact height from the parent is replaced, so this bound always applies.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
