/*
 * A pager whose height is fixed to that of its first page and whose page margin is negative, so
 * neighbouring pages overlap. maxWidth exposes the widest first-page width measured.
 */
package com.calvalio.CTPM.ui.pbsc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.calvalio.CTPM.ui.ViewPager;

public class UnlockCodesPager extends ViewPager {
    private int childHeight = 0;
    private int maxWidth = 0;

    public int getMaxWidth() {
        return maxWidth;
    }

    public UnlockCodesPager(Context context) {
        super(context);
    }

    public UnlockCodesPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Size the pager to its first page and let neighbouring pages overlap
        if (getChildCount() > 0 && (childHeight == 0 || maxWidth == 0)) {
            View child = getChildAt(0);
            child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            childHeight = child.getMeasuredHeight();

            int width = child.getMeasuredWidth();
            if (width > maxWidth) {
                maxWidth = width;
                // A width of 400 gives a margin of -120, so adjacent pages overlap by 30% of the
                // page width.
                setPageMargin((int) (-0.3 * width));
            }
        }

        // Before any child is measured, childHeight is 0 and the pager is forced to height 0.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
