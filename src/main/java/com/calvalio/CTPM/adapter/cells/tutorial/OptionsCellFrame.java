/*
 * Shows a square tutorial panel with two expanding radar rings and eight icons, of which six are
 * faded in and then one visible icon is swapped for one of the other two in an endless fade cycle.
 * init inflates and binds the views, hides the panel and starts a fade-in; when that ends, the
 * rings start pulsing in alternation and the icon cycle begins. highlightIndices holds the two
 * icon slots not faded in and remainingIndices the six that were, and every swap exchanges one
 * entry between them, so together they always cover 0 to 7 once each. onMeasure forces the panel
 * to a square.
 */
package com.calvalio.CTPM.adapter.cells.tutorial;

import android.content.Context;
import android.os.Build;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.animation.EaseInterpolator;
import com.calvalio.CTPM.animation.ResizeAnimation;
import com.calvalio.CTPM.conts.EaseConst;
import com.calvalio.CTPM.ui.drawables.CircleDrawable;
import com.calvalio.CTPM.ui.drawables.GradientCircleDrawable;
import com.calvalio.CTPM.util.DimensionUtils;

public class OptionsCellFrame extends RelativeLayout {

    @BindView(R.id.circle_background_image) protected ImageView circleBackgroundImage;
    @BindView(R.id.circle_radar_image) protected ImageView circleRadarImage;
    @BindView(R.id.circle_counter_radar_image) protected ImageView circleCounterRadarImage;
    @BindViews({R.id.image0, R.id.image1, R.id.image2, R.id.image3, R.id.image4, R.id.image5, R.id.image6, R.id.image7})
    protected ImageView[] imageViews;

    /**
     * Sized for eight icons minus the two highlight slots; if the number of bound icons changes,
     * this size must change too, or the fill loop in chooseRandomImages overruns or leaves zeros.
     */
    private int[] remainingIndices = new int[6];
    private int[] highlightIndices = new int[2];

    public OptionsCellFrame(Context context) {
        super(context);
        init();
    }

    public void init() {
        if (!isInEditMode()) {
            LayoutInflater.from(getContext()).inflate(R.layout.cell_tutorial_options, this);
            ButterKnife.bind(this);

            // The whole panel stays GONE until the show animation starts and makes it visible.
            super.setVisibility(GONE);
            circleBackgroundImage.setVisibility(GONE);

            GradientCircleDrawable backgroundDrawable = new GradientCircleDrawable();
            circleBackgroundImage.setImageDrawable(backgroundDrawable);

            CircleDrawable radarDrawable = new CircleDrawable();
            circleRadarImage.setImageDrawable(radarDrawable);
            circleRadarImage.setVisibility(GONE);

            CircleDrawable counterRadarDrawable = new CircleDrawable();
            circleCounterRadarImage.setImageDrawable(counterRadarDrawable);
            circleCounterRadarImage.setVisibility(GONE);

            // Runs from init, so the animation begins as soon as the frame is constructed.
            startRadarAnimation();
        }
    }

    private void startRadarAnimation() {
        AlphaAnimation showAnimation = new AlphaAnimation(0, 1);
        showAnimation.setDuration(500);
        showAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // This is the frame's own setVisibility, undoing the GONE set in init.
                setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Posting defers the ring setup until after layout, so getWidth and getHeight hold
                // measured values; for example a 300 px frame at a display density of 2 gives
                // rings growing from 0 to 300 - 20 = 280 px.
                circleBackgroundImage.post(new Runnable() {
                    @Override
                    public void run() {
                        // no animation for low apis
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            final ResizeAnimation circleCounterRadarAnimation = new ResizeAnimation(circleCounterRadarImage, 0, getWidth() - DimensionUtils.dpToPxInt(10, getContext()),
                                    0, getHeight() - DimensionUtils.dpToPxInt(10, getContext()));
                            final ResizeAnimation circleRadarAnimation = new ResizeAnimation(circleRadarImage, 0, getWidth() - DimensionUtils.dpToPxInt(10, getContext()),
                                    0, getHeight() - DimensionUtils.dpToPxInt(10, getContext()));

                            circleCounterRadarAnimation.setDuration(4500);
                            // Fill after keeps each ring at its final size until it is restarted.
                            circleCounterRadarAnimation.setFillAfter(true);
                            circleCounterRadarAnimation.setInterpolator(new EaseInterpolator(EaseConst.CUBIC_OUT));
                            // Each ring starts the other when it reaches 98 percent of its
                            // interpolated progress, so the two alternate without end; triggered
                            // stops a second start during the last frames and is reset once a
                            // restarted run drops below 0.1.
                            circleCounterRadarAnimation.setListener(new ResizeAnimation.ResizeListener() {
                                private boolean triggered = false;

                                @Override
                                public void onAnimationStart(Animation animation) {
                                    circleCounterRadarImage.setVisibility(VISIBLE);
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {}

                                @Override
                                public void onProgress(float interpolatedTime) {
                                    if (!triggered && interpolatedTime >= 0.98f) {
                                        triggered = true;
                                        circleRadarImage.startAnimation(circleRadarAnimation);
                                    }

                                    if (interpolatedTime < 0.1f) {
                                        triggered = false;
                                    }
                                }
                            });

                            circleRadarAnimation.setDuration(4500);
                            circleRadarAnimation.setFillAfter(true);
                            circleRadarAnimation.setInterpolator(new EaseInterpolator(EaseConst.CUBIC_OUT));
                            circleRadarAnimation.setListener(new ResizeAnimation.ResizeListener() {
                                private boolean triggered = false;

                                @Override
                                public void onAnimationStart(Animation animation) {
                                    circleRadarImage.setVisibility(VISIBLE);
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {}

                                @Override
                                public void onProgress(float interpolatedTime) {
                                    if (!triggered && interpolatedTime >= 0.98f) {
                                        triggered = true;
                                        circleCounterRadarImage.startAnimation(circleCounterRadarAnimation);
                                    }

                                    if (interpolatedTime < 0.1f) {
                                        triggered = false;
                                    }
                                }
                            });

                            // Only this ring is started directly; the counter ring first starts
                            // from this ring's progress listener.
                            circleRadarImage.startAnimation(circleRadarAnimation);
                        } else {
                            circleRadarImage.setVisibility(GONE);
                            circleCounterRadarImage.setVisibility(GONE);
                        }
                    }
                });

                // Runs right after the post is queued, before the ring setup itself has run, so
                // the icons start fading in first.
                chooseRandomImages();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        startAnimation(showAnimation);
    }

    private void chooseRandomImages() {
        // Two random slots in 0..7; if they match, the second moves to the next slot with
        // wraparound, for example 7 and 7 become 7 and 0, so the two always differ.
        highlightIndices[0] = (int) (Math.random() * imageViews.length);
        highlightIndices[1] = (int) (Math.random() * imageViews.length);
        if (highlightIndices[0] == highlightIndices[1]) {
            highlightIndices[1] = (highlightIndices[1] + 1) % imageViews.length;
        }

        int remainingIterator = 0;
        // Only the sixth visible icon gets chainAnimation true, so exactly one fade-out chain
        // starts, when the last fade-in ends; for example with highlights 2 and 5 the icons 0, 1,
        // 3, 4, 6 and 7 fade in and icon 7 starts the chain.
        for (int i = 0; i < imageViews.length; i++) {
            if (i != highlightIndices[0] && i != highlightIndices[1]) {
                remainingIndices[remainingIterator++] = i;
                fadeInImage(imageViews[i], remainingIterator == remainingIndices.length);
            }
        }

        // Hide the first four images on low api devices
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            imageViews[0].setVisibility(GONE);
            imageViews[1].setVisibility(GONE);
            imageViews[2].setVisibility(GONE);
            imageViews[3].setVisibility(GONE);
        }
    }

    /**
     * Exchanges one random highlight slot with one random visible slot and returns the icon to
     * hide first and the icon to show second; for example highlights {2, 5}, i = 1 and remaining
     * index 3 of {0, 1, 3, 4, 6, 7} give highlights {2, 4}, remaining {0, 1, 3, 5, 6, 7}, and the
     * pair (icon 4, icon 5).
     */
    private Pair<ImageView, ImageView> swapRandomPair() {
        int i = (int) (Math.random() * highlightIndices.length);
        int index1 = highlightIndices[i];

        int remainingIterator = (int) (Math.random() * remainingIndices.length);
        int index2 = remainingIndices[remainingIterator];

        highlightIndices[i] = index2;
        remainingIndices[remainingIterator] = index1;

        return new Pair<>(imageViews[index2], imageViews[index1]);
    }

    /**
     * Fill after holds the icon at full opacity; when chainAnimation is true, the end of this fade
     * starts the next swap, so the cycle runs a 1000 ms fade-in and a 600 ms fade-out in turn.
     */
    private void fadeInImage(final View imageView, final boolean chainAnimation) {
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(1000);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                imageView.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (chainAnimation) {
                    fadeOutImage();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        imageView.startAnimation(alphaAnimation);
    }

    private void fadeOutImage() {
        final Pair<ImageView, ImageView> imagePair = swapRandomPair();

        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(600);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // The hidden icon is set to GONE so a later fade-in of it starts from nothing.
                imagePair.first.setVisibility(GONE);
                // Always chains, so the swap loop keeps going for as long as the animations keep
                // running.
                fadeInImage(imagePair.second, true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        imagePair.first.startAnimation(alphaAnimation);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first pass measures normally and the second forces both sides to the smaller one,
        // for example 400 by 300 becomes 300 by 300, so the children are measured again inside the
        // square.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int chosenWidth = getMeasuredWidth();
        int chosenHeight = getMeasuredHeight();

        int chosenDimension = Math.min(chosenWidth, chosenHeight);

        super.onMeasure(MeasureSpec.makeMeasureSpec(chosenDimension, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(chosenDimension, MeasureSpec.EXACTLY));
    }
}
