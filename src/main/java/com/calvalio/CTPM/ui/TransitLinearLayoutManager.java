/*
 * LinearLayoutManager with a switch that blocks scrolling: while scrollEnabled is false, both
 * can-scroll checks return false, so the RecyclerView does not scroll in either direction.
 */
package com.calvalio.CTPM.ui;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;

public class TransitLinearLayoutManager extends LinearLayoutManager {
    private boolean scrollEnabled = true;

    public TransitLinearLayoutManager(Context context) {
        super(context);
    }

    public TransitLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public TransitLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Enabling only lifts the block, so scrolling still depends on orientation; a vertical manager
     * stays unable to scroll horizontally.
     */
    public boolean canScrollVertically() {
        return this.scrollEnabled && super.canScrollVertically();
    }

    public boolean canScrollHorizontally() {
        return this.scrollEnabled && super.canScrollHorizontally();
    }

    public void setScrollEnabled(boolean enabled) {
        this.scrollEnabled = enabled;
    }
}
