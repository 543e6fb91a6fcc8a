/*
 * Vertical, non-reversed LinearLayoutManager whose smooth scrolls move at a fixed, slower pace.
 * scrollEnabled starts false and nothing in this class assigns it, so canScrollVertically returns
 * false here.
 */
package com.calvalio.CTPM.ui;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;

public class TransitVerticalLinearManager extends LinearLayoutManager {
    private boolean scrollEnabled;

    public TransitVerticalLinearManager(Context context) {
        super(context, VERTICAL, false);
    }

    public boolean canScrollVertically() {
        return this.scrollEnabled && super.canScrollVertically();
    }

    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State s, int pos) {
        LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
            public PointF computeScrollVectorForPosition(int targetPosition) {
                return TransitVerticalLinearManager.this.computeScrollVectorForPosition(targetPosition);
            }

            // Milliseconds per pixel equal 300 divided by densityDpi, so at 480 dpi each pixel
            // takes 0.625 ms and 1,000 pixels take about 0.6 s.
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                return 300f / displayMetrics.densityDpi;
            }
        };
        smoothScroller.setTargetPosition(pos);
        this.startSmoothScroll(smoothScroller);
    }
}
