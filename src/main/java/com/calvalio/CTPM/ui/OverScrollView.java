/*
 * Scroll view that lets content be pulled down past its top and uses that over-scroll to slide a
 * header view into sight. setHeader must be called before any touch or scroll, since the header is
 * used without a null check. onScrollChanged moves the header with the scroll position, and
 * releasing a touch or ending a fling scrolls back to the top, where the header is hidden above
 * again.
 */
package com.calvalio.CTPM.ui;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ScrollView;

public class OverScrollView extends ScrollView {

    private ViewGroup header;
    /**
     * Read from the header on the first scroll after it is laid out; also becomes the over-scroll
     * limit.
     */
    private int headerHeight;
    /**
     * Set by fling and cleared in onScrollChanged once the fling slows or reaches an edge.
     */
    private boolean flingPending;
    private boolean touching;
    /**
     * Maximum pixels past the top; 100 until the header height is known.
     */
    private int overScrollLimit = 100;
    private boolean stretchEnabled = true;

    public OverScrollView(Context context) {
        this(context, null, 0);
    }

    public OverScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OverScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public OverScrollView(Context context, AttributeSet attrs, int defStyle1, int defStyle2) {
        super(context, attrs, defStyle1, defStyle2);
        init();
    }

    private void init() {
        if (super.getContext() != null) {
            setSmoothScrollingEnabled(true);
            setVerticalFadingEdgeEnabled(false);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int ol, int ot) {
        super.onScrollChanged(l, t, ol, ot);
        stretchHeader(t, t == 0);
        // A fling counts as finished when a step moves fewer than 4 px, the position reaches the
        // measured height, or the top is reached; the view then scrolls back to the top.
        if (flingPending && (Math.abs(t - ot) < 4 || t >= getMeasuredHeight() || t == 0)) {
            flingPending = false;
            resetScroll();
        }
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // Positive scroll positions reach the superclass as 0, and the vertical over-scroll range
        // is overScrollLimit instead of the value passed in.
        scrollY = scrollY > 0? 0: scrollY;
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, overScrollLimit, isTouchEvent);
    }

    private void stretchHeader(int y, boolean force) {
        // While the header is not laid out its height is 0, so this check repeats on later calls.
        if (headerHeight == 0) {
            headerHeight = header.getHeight();
            overScrollLimit = headerHeight;
            init();
        }
        // With header height H and position y the header is translated by -H - y; e.g. H 300 and y
        // -120 give -180, revealing 120 px. Only pulls shallower than 1.1 H move it, and y == 0
        // forces it back to -H.
        if (stretchEnabled && (y < 0 && Math.abs(y) < headerHeight * 1.1f || force)) {
            ViewCompat.setTranslationY(header, -headerHeight - y);
        }
    }

    private void resetScroll() {
        smoothScrollTo(0, 0);
        // With y 0 and no force the header does not move here; it is reset when onScrollChanged
        // reports position 0.
        stretchHeader(0, false);
    }

    public void setHeader(ViewGroup header, boolean allowStretch) {
        this.header = header;
        stretchEnabled = allowStretch;
    }

    @Override
    public void fling(int velocityY) {
        super.fling(velocityY);
        // Flagged after starting the fling so onScrollChanged can snap back once it ends.
        flingPending = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // A hidden header is shifted upward before it is made visible.
                if (header.getVisibility() == GONE) {
                    if (stretchEnabled)
                        ViewCompat.setTranslationY(header, -headerHeight - 16842963);
                    header.setVisibility(VISIBLE);
                }
                touching = true;
                break;
            }
            case MotionEvent.ACTION_UP: {
                touching = false;
                resetScroll();
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE: {
                touching = false;
                // During a fling the reset is left to onScrollChanged.
                if (!flingPending) resetScroll();
                break;
            }
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Repeats onTouchEvent's state handling so the header and reset logic also run for
        // gestures seen here first.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                if (header.getVisibility() == GONE) {
                    if (stretchEnabled)
                        ViewCompat.setTranslationY(header, -headerHeight - 16842963);
                    header.setVisibility(VISIBLE);
                }
                touching = true;
                break;
            }
            case MotionEvent.ACTION_UP: {
                touching = false;
                resetScroll();
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE: {
                touching = false;
                if (!flingPending) resetScroll();
                break;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }
}
