package com.calvalio.CTPM.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.calvalio.CTPM.util.DimensionUtils;

/**
 * Pager of the nearby cells. Besides the support pager it can nudge its pages to hint that more
 * pages follow, and rebuild its pages when the adapter's items change in place.
 */
public class ViewPager extends android.support.v4.view.ViewPager {
    /**
     * How far, in dp, the current page is pulled aside by the pagination hint.
     */
    private static final float HINT_DISTANCE_DP = 24f;
    /**
     * The first nudge comes HINT_DELAY ms after the start; each repeat then takes HINT_DURATION
     * ms.
     */
    private static final long HINT_DURATION = 600L;
    private static final long HINT_DELAY = 1400L;

    private ValueAnimator paginationHint;

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Builds every page again from the adapter while keeping the current item, for items that
     * changed without changing their positions.
     */
    public void refreshPages() {
        if (getAdapter() == null) {
            return;
        }
        int current = getCurrentItem();
        // Each page is then asked for a new layout so it measures again with its changed content.
        getAdapter().notifyDataSetChanged();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).requestLayout();
        }
        // The item is only restored while it still exists in the adapter's new count.
        if (current < getAdapter().getCount()) {
            setCurrentItem(current, false);
        }
    }

    /**
     * Repeatedly pulls the pages a little towards the next page and lets them fall back, until
     * stopPaginationHint. Does nothing when there is no other page to hint at.
     */
    public void startPaginationHint() {
        stopPaginationHint();
        if (getAdapter() == null || getAdapter().getCount() < 2) {
            return;
        }

        final float distance = DimensionUtils.dpToPx(HINT_DISTANCE_DP, getContext());
        // Goes 0 to 1 to 0 within one run, so each repeat pulls the pages out and lets them come
        // back.
        paginationHint = ValueAnimator.ofFloat(0f, 1f, 0f);
        paginationHint.setDuration(HINT_DURATION);
        paginationHint.setStartDelay(HINT_DELAY);
        paginationHint.setRepeatCount(ValueAnimator.INFINITE);
        paginationHint.setInterpolator(new AccelerateDecelerateInterpolator());
        paginationHint.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Negative, so the pages move left towards the next page; at the peak the shift is
                // the full HINT_DISTANCE_DP.
                float shift = -distance * (Float) animation.getAnimatedValue();
                for (int i = 0; i < getChildCount(); i++) {
                    getChildAt(i).setTranslationX(shift);
                }
            }
        });
        paginationHint.start();
    }

    public void stopPaginationHint() {
        if (paginationHint != null) {
            paginationHint.cancel();
            paginationHint = null;
        }
        // Runs even without an animator, since cancelling leaves the pages at their last shift.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setTranslationX(0f);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The animator repeats without end, so it is stopped before the view leaves the window.
        stopPaginationHint();
        super.onDetachedFromWindow();
    }
}
