/*
 * Base LinearLayout for the pbsc flow steps. It holds the PbscViewData that subclasses read for
 * their service, station, signup and flow dialog, and it offers a background tint helper.
 */
package com.calvalio.CTPM.ui.pbsc;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.calvalio.CTPM.util.MapIconRenderer;

public class ViewDataLayout extends LinearLayout {

    protected PbscViewData viewData;

    public void setViewData(PbscViewData viewData) {
        this.viewData = viewData;
    }

    public ViewDataLayout(Context context) {
        super(context);
    }

    public ViewDataLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(11)
    public ViewDataLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public ViewDataLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    protected void applyBackgroundTint(View view, int color) {
        // Views without a background are left untouched. Otherwise MapIconRenderer.tintBackground
        // applies the colour with its flag set to true.
        if (view.getBackground() != null)
             MapIconRenderer.tintBackground(view, color, true);
    }
}
