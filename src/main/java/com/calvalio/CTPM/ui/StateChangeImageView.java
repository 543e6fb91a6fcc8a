/*
 * Image view that tints its drawable from a ColorStateList matching the current drawable state,
 * and applies it again on each state change. States with no matching color fall back to 0.
 */
package com.calvalio.CTPM.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.ImageView;

public class StateChangeImageView extends ImageView {
    private ColorStateList tintColors;

    public StateChangeImageView(Context context) {
        super(context);
    }

    public StateChangeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StateChangeImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // A list that is not stateful keeps the filter applied in setColorStateList.
        if (tintColors == null || !tintColors.isStateful())
            return;

        setColorFilter(tintColors.getColorForState(getDrawableState(), 0));
    }

    public void setColorStateList(ColorStateList list) {
        tintColors = list;

        // The list must be non-null; its color is applied immediately for the current state.
        super.setColorFilter(list.getColorForState(getDrawableState(), 0));
    }
}
