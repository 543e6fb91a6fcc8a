package com.calvalio.CTPM.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

/**
 * Layout that answers a tap with a ripple spreading from the touch point, and reports the tap to
 * its CompleteListener once the ripple has finished, so the next screen opens after the feedback.
 */
public class RippleView extends RelativeLayout {
    /**
     * The listener is told about this many ms after the finger lifts.
     */
    private static final long RIPPLE_DURATION = 250L;
    /**
     * Colour of the ripple: white at a quarter opacity, visible on both light and dark cells.
     */
    private static final int RIPPLE_COLOR = 0x40FFFFFF;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * How far in pixels a finger may move and still make a tap, scaled to the screen density.
     */
    private final int touchSlop;
    private CompleteListener listener;
    private ValueAnimator ripple;
    private float rippleX;
    private float rippleY;
    private float rippleRadius;
    private float downX;
    private float downY;
    /**
     * True from ACTION_DOWN until the finger lifts, moves past touchSlop or the gesture is
     * cancelled.
     */
    private boolean tapping;

    public RippleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RippleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(RIPPLE_COLOR);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The ripple is drawn over the children in draw(), which a layout skips by default.
        setWillNotDraw(false);
        setClickable(true);
    }

    public void setOnRippleCompleteListener(CompleteListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // A disabled view does not consume the touch, so the parent can handle it.
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                tapping = true;
                setPressed(true);
                // Consuming DOWN is needed to receive the MOVE and UP events of the same gesture.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moving further than a tap turns the gesture into a scroll of the parent.
                if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop) {
                    tapping = false;
                    setPressed(false);
                }
                return true;
            case MotionEvent.ACTION_UP:
                setPressed(false);
                if (tapping) {
                    tapping = false;
                    startRipple(event.getX(), event.getY());
                    // An OnClickListener runs at once, while the CompleteListener waits for the
                    // ripple to end.
                    performClick();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                tapping = false;
                setPressed(false);
                return true;
        }
        // Other actions, such as a second pointer, fall back to the layout's own handling.
        return super.onTouchEvent(event);
    }

    /**
     * A tap while a ripple runs is ignored, so the listener is told once per ripple.
     */
    private void startRipple(float x, float y) {
        if (ripple != null) {
            return;
        }
        rippleX = x;
        rippleY = y;
        // Large enough to reach the farthest corner from the touch point.
        float dx = Math.max(x, getWidth() - x);
        float dy = Math.max(y, getHeight() - y);
        // E.g. a 300 x 100 view touched at (50, 20): dx = 250, dy = 80, radius = sqrt(68900),
        // about 262.5 px.
        final float maxRadius = (float) Math.sqrt(dx * dx + dy * dy);

        ripple = ValueAnimator.ofFloat(0f, 1f);
        ripple.setDuration(RIPPLE_DURATION);
        ripple.setInterpolator(new DecelerateInterpolator());
        ripple.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (Float) animation.getAnimatedValue();
                rippleRadius = maxRadius * fraction;
                // The ripple fades as it grows: alpha goes from 0x40 (64) at the start to 32
                // halfway and 0 at the end.
                paint.setAlpha((int) (Color.alpha(RIPPLE_COLOR) * (1f - fraction)));
                invalidate();
            }
        });
        ripple.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Cleared before the listener runs, so a tap handled from the listener can start a
                // new ripple.
                ripple = null;
                rippleRadius = 0;
                invalidate();
                if (listener != null) {
                    listener.onComplete(RippleView.this);
                }
            }
        });
        ripple.start();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // A zero radius means the animator has not reported a value yet, so nothing is drawn.
        if (ripple != null && rippleRadius > 0) {
            canvas.drawCircle(rippleX, rippleY, rippleRadius, paint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Ending the ripple here still reports the tap that started it.
        if (ripple != null) {
            ripple.end();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Told when the ripple of a tap has finished.
     */
    public interface CompleteListener {
        void onComplete(RippleView rippleView);
    }
}
