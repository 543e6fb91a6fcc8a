package com.calvalio.CTPM.util;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Gesture detector for touches that a child such as a pager consumes on behalf of the view: the
 * view looks pressed while the finger is down, a tap clicks it, and a swipe leaves it unpressed.
 */
public class PressStateGestureDetector extends GestureDetector {
    private final View view;

    public PressStateGestureDetector(final View view) {
        super(view.getContext(), new SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                view.setPressed(true);
                // Must return true, or the detector ignores the rest of the gesture and never
                // reports the tap.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                view.setPressed(false);
                // Unpressed first, then the click, as a view does on release.
                view.performClick();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                view.setPressed(false);
                // Returns false so the move is not claimed here and can still be handled
                // elsewhere.
                return false;
            }
        });
        this.view = view;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Runs first so a tap has clicked before the press is cleared below.
        boolean handled = super.onTouchEvent(ev);
        int action = ev.getActionMasked();
        // The detector reports no end of gesture other than a tap, so the press is cleared here.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            view.setPressed(false);
        }
        return handled;
    }
}
