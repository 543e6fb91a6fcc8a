/*
 * A full-size overlay that redraws a target view at its window position above its own content,
 * with a title, text and button. The setters fill the bound views and make them visible. onClick
 * sends button clicks to the stored listener, and any other click dismisses the overlay when that
 * is enabled. dismiss notifies its listener, then either shrinks a circular reveal into the target
 * (Lollipop and later) or fades out, and finally removes the overlay from its parent. The location
 * array is filled in onDraw and read again in dismiss.
 */
package com.calvalio.CTPM.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.calvalio.CTPM.R;

public class ShowcaseView extends FrameLayout implements View.OnClickListener {

    @BindView(R.id.showcase_content)
    protected View content;
    @BindView(R.id.showcase_title)
    protected TextView title;
    @BindView(R.id.showcase_text)
    protected TextView text;
    @BindView(R.id.showcase_button)
    protected Button button;

    private View target;
    /**
     * Reused buffer for the target's window position; dismiss relies on the value from the last
     * draw.
     */
    private int[] location = new int[2];
    /**
     * Subtracted from the target's y to move window coordinates into this view's coordinates.
     */
    private int offsetY;
    private View.OnClickListener clickListener;
    private boolean dismissOnClickOut;
    private DismissListener dismissListener;
    private ViewGroup parent;

    /**
     * The fields are expected to be filled by the binding and setters.
     */
    protected ShowcaseView(Context context) {
        super(context);
    }

    /**
     * Each text setter also makes its view visible.
     */
    public void setTitle(int str) {
        title.setText(str);
        title.setVisibility(VISIBLE);
    }

    public void setTitle(CharSequence str) {
        title.setText(str);
        title.setVisibility(VISIBLE);
    }

    public void setText(int str) {
        text.setText(str);
        text.setVisibility(VISIBLE);
    }

    public void setText(CharSequence str) {
        text.setText(str);
        text.setVisibility(VISIBLE);
    }

    public void setButtonText(int str) {
        button.setText(str);
        button.setVisibility(VISIBLE);
    }

    public void setButtonText(CharSequence str) {
        button.setText(str);
        button.setVisibility(VISIBLE);
    }

    public void setTextColor(int color) {
        title.setTextColor(color);
        text.setTextColor(color);
        button.setTextColor(color);
    }

    @Override
    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.clickListener = onClickListener;
    }

    public void setOnDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public void setDismissOnClickOut(boolean dismissOnClickOut) {
        this.dismissOnClickOut = dismissOnClickOut;
    }

    public void setParent(ViewGroup parent) {
        this.parent = parent;
    }

    public void setTarget(View target) {
        this.target = target;
    }

    @Override
    public void onClick(View v) {
        // The button goes to the listener only when one is set; any other click, or the button
        // without a listener, dismisses only if dismissOnClickOut is on.
        if (v.getId() == R.id.showcase_button && clickListener != null) {
            clickListener.onClick(v);
        } else if (dismissOnClickOut) {
            dismiss();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (target != null) {
            canvas.save();
            // location is read from the target on each draw (dismiss reuses it); offsetY shifts it
            // up into this view's coordinates.
            target.getLocationInWindow(location);
            canvas.translate(location[0], location[1] - offsetY);
            // Draws the target's own content into this canvas so it appears above the overlay.
            target.draw(canvas);
            canvas.restore();
        }
    }

    public void dismiss() {
        if (dismissListener != null) {
            // Called before any animation, while the overlay is still attached.
            dismissListener.onDismiss(this);
        }

        if (target != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The circle starts at half the larger side and closes onto the target's centre,
                // e.g. a target at (100, 400) sized 80×40 with offset 0 on a 1080×1920 overlay
                // closes from radius 960 onto (140, 420).
                Animator reveal = ViewAnimationUtils.createCircularReveal(this, location[0] + target.getMeasuredWidth() / 2,
                                                                          location[1] + target.getMeasuredHeight() / 2 -
                                                                                  offsetY,
                                                                          Math.max(super.getWidth(), super.getHeight()) / 2, 0);
                reveal.setDuration(200);
                reveal.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // Hidden first, then removed from its parent, which is assumed to be a
                        // ViewGroup.
                        setVisibility(GONE);
                        ((ViewGroup) getParent()).removeView(ShowcaseView.this);
                    }
                });
                reveal.start();
            } else {
                // Before Lollipop the overlay instead fades out over 200 ms, speeding up toward
                // the end.
                Animation animation = new AlphaAnimation(1F, 0F);
                animation.setInterpolator(new AccelerateInterpolator());
                animation.setDuration(200);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) { }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        setVisibility(GONE);
                        ((ViewGroup) getParent()).removeView(ShowcaseView.this);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) { }
                });
                startAnimation(animation);
            }
        } else {
            // With no target the overlay is removed at once, without animation.
            super.setVisibility(GONE);
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    /**
     * Called with the overlay when dismissal begins.
     */
    public interface DismissListener {
        void onDismiss(View view);
    }
}
