/*
 * Animates a view's layout width and height linearly between start and end values, optionally
 * fading its alpha up to the midpoint and back down. Each frame writes new sizes into the view's
 * LayoutParams, requests a layout and reports progress to an optional ResizeListener. The
 * animation registers itself as its own AnimationListener so that start and end events are
 * forwarded to that listener too.
 */
package com.calvalio.CTPM.animation;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ResizeAnimation extends Animation implements Animation.AnimationListener {
    private ResizeListener listener;

    private View view;
    private float startWidth;
    private float endWidth;
    private float startHeight;
    private float endHeight;
    private float progress;

    /**
     * Alpha bounds and the switch point used by the fade in applyTransformation.
     */
    private float peakAlpha = 0.3f;
    private float minAlpha = 0.01f;
    private float midpoint = 0.5f;

    private boolean fadeEnabled;

    public interface ResizeListener {
        void onAnimationStart(Animation animation);
        void onAnimationEnd(Animation animation);
        void onProgress(float progress);
    }

    public ResizeAnimation(View view, float startWidth, float endWidth, float startHeight, float endHeight) {
        this(view, startWidth, endWidth, startHeight, endHeight, true);
    }

    public ResizeAnimation(View view, float startWidth, float endWidth, float startHeight, float endHeight, boolean fadeEnabled) {
        this.view = view;
        this.startWidth = startWidth;
        this.endWidth = endWidth;
        this.startHeight = startHeight;
        this.endHeight = endHeight;
        this.fadeEnabled = fadeEnabled;

        // Calling setAnimationListener again later would replace this and stop start and end
        // events from reaching the ResizeListener.
        setAnimationListener(this);
    }

    public void setListener(ResizeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // With a null view, no frame changes anything or reports progress.
        if (view != null) {
            // Example: width 100 to 300 at interpolatedTime 0.25 gives 150; the int cast below
            // drops any fraction.
            float widthToSet = startWidth + (endWidth - startWidth) * interpolatedTime;
            float heightToSet = startHeight + (endHeight - startHeight) * interpolatedTime;

            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = (int) widthToSet;
            params.height = (int) heightToSet;

            if (fadeEnabled) {
                // Both branches scale by the full interpolatedTime, so alpha climbs from 0.01 to
                // 0.155 at the 0.5 midpoint and falls back to 0.01 at 1.
                if (interpolatedTime <= midpoint) {
                    // Fade-In
                    setViewAlpha(minAlpha + (peakAlpha - minAlpha) * interpolatedTime);
                } else {
                    // Fade-Out
                    setViewAlpha(peakAlpha + (minAlpha - peakAlpha) * interpolatedTime);
                }
            }

            // Editing the params object alone doesn't resize the view; the layout request makes
            // the new size take effect.
            view.requestLayout();

            this.progress = interpolatedTime;

            if (listener != null) {
                listener.onProgress(interpolatedTime);
            }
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

    }

    public void setViewAlpha(float alpha) {
        // On JELLY_BEAN and newer the alpha is set directly; older versions apply it with a 10 ms
        // AlphaAnimation whose start and end alpha are equal. Unlike applyTransformation, this
        // doesn't check view for null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setAlpha(alpha);
        } else {
            AlphaAnimation anim = new AlphaAnimation(alpha, alpha);
            anim.setDuration(10);
            view.startAnimation(anim);
        }
    }
}
