/*
 * Slides a view horizontally by animating its left margin from startMargin to endMargin, and can
 * pause midway and later resume from the margin reached. scheduleAction arms a one-shot trigger:
 * once progress reaches the given percent, the animation pauses itself and passes the stored
 * action string to the listener's onTrigger. The view must have MarginLayoutParams. A listener
 * must be set before a trigger is armed, because onTrigger is called without a null check.
 */
package com.calvalio.CTPM.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class SlideAnimation extends Animation implements Animation.AnimationListener {
    private SlideListener listener;

    private View view;
    private float startMargin;
    private float endMargin;
    private float progress;

    private float remainingTime;

    private int currentMargin;
    private int savedMargin;

    private boolean suspended;

    /**
     * Trigger state, set by scheduleAction and consumed in applyTransformation.
     */
    private boolean triggerArmed = false;
    private int triggerPercent;
    private String pendingAction;

    public interface SlideListener {
        void onAnimationStart(Animation animation);
        void onAnimationRepeat(Animation animation);
        void onAnimationEnd(Animation animation);
        void onProgress(float progress);
        void onTrigger(final String action);
    }

    public SlideAnimation(View view, float startMargin, float endMargin) {
        this.view = view;
        this.startMargin = startMargin;
        this.endMargin = endMargin;

        // The animation is its own listener so that start, repeat and end can be forwarded to the
        // SlideListener.
        setAnimationListener(this);
    }

    public void setListener(SlideListener listener) {
        this.listener = listener;
    }

    public void pause() {
        this.suspended = true;

        long duration = getDuration();
        // Example: duration 1000 ms at progress 0.4 gives durationShown 40 and remainingTime 1000
        // - 40 * 1000 / 100 = 600; progress is rounded to a whole percent first.
        long durationShown = Math.round(progress * 100);
        this.remainingTime = duration - durationShown * getDuration() / 100;

        // The margin actually reached is saved before cancel so that resume can start from it.
        savedMargin = ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).leftMargin;
        cancel();
    }

    public void resume() {
        suspended = false;
        // Interpolation restarts from 0 over the remaining time, so progress and trigger percents
        // after a resume are measured against this shorter leg, not the whole slide.
        startMargin = savedMargin;
        setDuration((int) remainingTime);
        view.startAnimation(this);
    }

    public void scheduleAction(int triggerPercent, String pendingAction) {
        this.triggerPercent = triggerPercent;
        this.pendingAction = pendingAction;

        triggerArmed = true;
    }

    public int getCurrentMargin() {
        return currentMargin;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Example: margins 0 to 200 at interpolatedTime 0.25 give 50; the int cast truncates
        // fractions.
        currentMargin = (int) (startMargin + (endMargin - startMargin) * interpolatedTime);

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.leftMargin = currentMargin;

        view.requestLayout();

        this.progress = interpolatedTime;

        if (triggerArmed) {
            // Progress is truncated to a whole percent, so a trigger at 50 fires on the first
            // frame at or past 0.5.
            int currentProgress = (int) (100 * interpolatedTime);

            if (currentProgress >= triggerPercent) {
                // Disarming before pause and onTrigger keeps the trigger from firing twice;
                // onProgress below still runs for this frame.
                triggerArmed = false;
                triggerPercent = 0;

                pause();
                listener.onTrigger(pendingAction);
            }
        }

        if (listener != null) {
            listener.onProgress(interpolatedTime);
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {
        if (listener != null) {
            listener.onAnimationStart(animation);
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (listener != null) {
            listener.onAnimationEnd(animation);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        if (listener != null) {
            listener.onAnimationRepeat(animation);
        }
    }
}
