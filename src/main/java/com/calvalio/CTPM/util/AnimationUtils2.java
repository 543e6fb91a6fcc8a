package com.calvalio.CTPM.util;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;

/**
 * Small view animations used across screens: fades and a background colour pulse.
 */
public class AnimationUtils2 {
    /**
     * Length of each fade in fadeInAndOut, in ms.
     */
    private static final long SHORT_FADE = 200L;
    /**
     * Length of a background colour pulse, in ms.
     */
    private static final long PULSE_DURATION = 2000L;

    /**
     * Makes the view visible and fades it in.
     */
    public static Animation fadeIn(View view, int duration) {
        AlphaAnimation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(duration);
        // Made visible first, or the fade would run on a view that is not drawn.
        view.setVisibility(View.VISIBLE);
        view.startAnimation(animation);
        return animation;
    }

    /**
     * Fades the view out and leaves it invisible, still taking its place. A caller that sets its
     * own listener on the returned animation replaces that last step and decides what the view
     * becomes when the fade ends.
     */
    public static Animation fadeOut(View view, int duration) {
        return fadeOutToVisibility(view, duration, View.INVISIBLE);
    }

    /**
     * Fades the view out, then gives it the visibility, GONE or INVISIBLE.
     */
    public static Animation fadeOutToVisibility(final View view, int duration, final int visibility) {
        AlphaAnimation animation = new AlphaAnimation(1f, 0f);
        animation.setDuration(duration);
        animation.setAnimationListener(visibilityAtEnd(view, visibility));
        view.startAnimation(animation);
        return animation;
    }

    /**
     * Gives the view the visibility when the animation ends.
     */
    private static Animation.AnimationListener visibilityAtEnd(final View view, final int visibility) {
        return new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Needed because an alpha animation changes only how the view is drawn, not its
                // visibility.
                view.setVisibility(visibility);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };
    }

    /**
     * Shows the view for the duration, fading it in at the start and out at the end. A view that
     * was hidden goes back to its visibility, and a visible one ends invisible.
     */
    public static Animation fadeInAndOut(final View view, long duration) {
        // A visible view ends INVISIBLE; a view that was GONE or INVISIBLE gets that value back.
        final int endVisibility = view.getVisibility() == View.VISIBLE ? View.INVISIBLE : view.getVisibility();
        // Each fade is at most 200 ms and at most half the duration: 1000 ms gives 200 ms fades,
        // 300 ms gives 150 ms.
        long fade = Math.min(SHORT_FADE, duration / 2);

        AlphaAnimation in = new AlphaAnimation(0f, 1f);
        in.setDuration(fade);
        AlphaAnimation out = new AlphaAnimation(1f, 0f);
        // Starts late enough to end with the whole set: 1000 ms with 200 ms fades gives an offset
        // of 800.
        out.setStartOffset(duration - fade);
        out.setDuration(fade);

        // false, so each fade keeps its own interpolator.
        AnimationSet set = new AnimationSet(false);
        set.addAnimation(in);
        set.addAnimation(out);
        set.setAnimationListener(visibilityAtEnd(view, endVisibility));
        view.setVisibility(View.VISIBLE);
        view.startAnimation(set);
        return set;
    }

    /**
     * Builds, without starting it, an animator that tints the view's background from one colour
     * to the other.
     */
    public static ValueAnimator animateBackgroundColor(final View view, int fromColor, int toColor) {
        // ArgbEvaluator blends each colour channel on its own, where plain int interpolation would
        // pass through unrelated colours.
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
        animator.setDuration(PULSE_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Drawable background = view.getBackground();
                if (background != null) {
                    // SRC_ATOP tints only where the background is drawn, keeping its shape; the
                    // filter stays after the animator ends.
                    background.setColorFilter((Integer) animation.getAnimatedValue(), PorterDuff.Mode.SRC_ATOP);
                }
            }
        });
        return animator;
    }
}
