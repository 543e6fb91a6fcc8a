package com.calvalio.CTPM.ui.drawables;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

/**
 * Indeterminate spinner: an arc in one colour that turns around the centre of the bounds while
 * its length grows and shrinks. It only moves between start() and stop().
 */
public class ProgressDrawable extends Drawable implements Animatable {
    /**
     * One full turn of the arc, in ms.
     */
    private static final long TURN_DURATION = 1000L;
    /**
     * The arc grows from MIN_SWEEP to MAX_SWEEP degrees and back once per turn.
     */
    private static final float MIN_SWEEP = 20f;
    private static final float MAX_SWEEP = 270f;

    private final Paint paint;
    private final float strokeWidth;
    private final RectF arcBounds = new RectF();
    private ValueAnimator animator;
    private float progress;

    public ProgressDrawable(int color, float strokeWidth) {
        this.strokeWidth = strokeWidth;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(color);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // The arc is the largest circle inside the bounds, inset by half the stroke so the stroke
        // is not clipped.
        float size = Math.min(bounds.width(), bounds.height());
        float inset = strokeWidth / 2f;
        float left = bounds.exactCenterX() - size / 2f + inset;
        float top = bounds.exactCenterY() - size / 2f + inset;
        // E.g. 100 x 60 bounds and a stroke of 4: size 60, inset 2, a 56 x 56 box centred in the
        // bounds.
        arcBounds.set(left, top, left + size - strokeWidth, top + size - strokeWidth);
    }

    @Override
    public void draw(Canvas canvas) {
        // Empty before any bounds are set, and when the bounds are smaller than the stroke.
        if (arcBounds.isEmpty()) {
            return;
        }
        // Grows during the first half of a turn and shrinks during the second.
        float phase = progress < 0.5f ? progress * 2f : (1f - progress) * 2f;
        // E.g. progress 0.25 gives phase 0.5 and a sweep of 20 + 250 * 0.5 = 145 degrees.
        float sweep = MIN_SWEEP + (MAX_SWEEP - MIN_SWEEP) * phase;
        // The -90 puts the arc's start at the top when progress is 0; it then turns clockwise once
        // per turn.
        float start = progress * 360f - 90f;
        canvas.drawArc(arcBounds, start, sweep, false, paint);
    }

    @Override
    public void start() {
        // A second start() keeps the running animator instead of adding another one.
        if (isRunning()) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(TURN_DURATION);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                invalidateSelf();
            }
        });
        animator.start();
    }

    @Override
    public void stop() {
        if (animator != null) {
            animator.cancel();
            // Nulled so isRunning() reports false and start() builds a new animator; progress
            // keeps its last value, so the arc stays where it stopped.
            animator = null;
        }
    }

    @Override
    public boolean isRunning() {
        return animator != null;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent, as the arc covers only part of the bounds.
        return PixelFormat.TRANSLUCENT;
    }
}
