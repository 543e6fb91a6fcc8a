package com.calvalio.CTPM.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Horizontal scroll view that reports every scroll change to a listener, so that other views can
 * follow its scroll position.
 */
public class HorizontalScrollView extends android.widget.HorizontalScrollView {
    /**
     * One listener; setting another replaces it, null removes it.
     */
    private OnScrollChangedListener listener;

    public HorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Same as setOnScrollChangedListener.
     */
    public void setScrollListener(OnScrollChangedListener listener) {
        setOnScrollChangedListener(listener);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Called first so the view's scroll position is already updated when the listener reads
        // it.
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener != null) {
            listener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    public interface OnScrollChangedListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }
}
