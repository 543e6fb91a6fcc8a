/*
 * Builds a tutorial card with three sample departure rows, and can slide those rows in from the
 * right one after another. The constructor inflates the layout and fills each row with fixed text:
 * a leave label, and a duration made from a number plus an abbreviated minute word.
 * showTimelineStep then reveals the rows, and only step 1 does anything. Every row is hidden
 * before any slide starts. Each row's slide is started from the previous row's end callback, so
 * the three run in sequence rather than together. setBackgroundColor also recolours the four line
 * views to match the card colour.
 */
package com.calvalio.CTPM.adapter.cells.tutorial;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.animation.EaseInterpolator;
import com.calvalio.CTPM.conts.EaseConst;

public class PlanTripsCellFrame extends LinearLayout {

    /**
     * These three row containers are hidden together by animateTimeline and then revealed in the
     * order first, second, third.
     */
    @BindView(R.id.first_timeline_linear)
    protected LinearLayout firstTimelineLinear;
    @BindView(R.id.second_timeline_linear)
    protected LinearLayout secondTimelineLinear;
    @BindView(R.id.third_timeline_linear)
    protected LinearLayout thirdTimelineLinear;

    @BindView(R.id.leave_first_text)
    protected TextView leaveFirstText;
    @BindView(R.id.leave_second_text)
    protected TextView leaveSecondText;
    @BindView(R.id.leave_third_text)
    protected TextView leaveThirdText;

    @BindView(R.id.time_first_text)
    protected TextView timeFirstText;
    @BindView(R.id.time_second_text)
    protected TextView timeSecondText;
    @BindView(R.id.time_third_text)
    protected TextView timeThirdText;

    /**
     * These four views are bound as one array so that the loop in setBackgroundColor recolours all
     * of them.
     */
    @BindViews({R.id.line_1, R.id.line_2, R.id.line_3, R.id.line_4})
    protected View[] lines;

    public PlanTripsCellFrame(final Context context) {
        super(context);
        initViews();
    }

    /**
     * In the layout editor preview nothing is inflated or bound, so every bound field stays null
     * there. Binding must come after inflation, because the ids exist only once the layout has
     * been added to this view.
     */
    public void initViews() {
        if (!isInEditMode()) {
            LayoutInflater.from(getContext()).inflate(R.layout.cell_tutorial_plantrips, this);
            ButterKnife.bind(this);

            leaveFirstText.setText(R.string.leave_now);
            // The numbers are passed as format arguments to the string resource, which gives a
            // leave-in-9 label for the second row and a leave-in-5 label for the third.
            leaveSecondText.setText(getContext().getString(R.string.leave_in_min, 9));
            leaveThirdText.setText(getContext().getString(R.string.leave_in_min, 5));

            // Each duration is formatted from a number and this one word. For example, 23 and the
            // word give the first row's text; the other rows use 18 and 32.
            String minString = super.getContext().getString(R.string.one_abbreviated_minute);
            timeFirstText.setText(super.getContext().getString(R.string.n_min, 23, minString));
            timeSecondText.setText(super.getContext().getString(R.string.n_min, 18, minString));
            timeThirdText.setText(super.getContext().getString(R.string.n_min, 32, minString));
        }
    }

    /**
     * All rows are hidden first, so an animated reveal never starts with a row already in place.
     * With animate false, the rows are shown again at once with no motion.
     */
    private void animateTimeline(boolean animate) {
        firstTimelineLinear.setVisibility(View.INVISIBLE);
        secondTimelineLinear.setVisibility(View.INVISIBLE);
        thirdTimelineLinear.setVisibility(View.INVISIBLE);

        if (animate) {
            final EaseInterpolator interpolator = new EaseInterpolator(EaseConst.SINE_OUT);

            // The slide starts at an X offset equal to this frame's current width and ends at 0,
            // with no Y movement, so the row enters from one full width to the right. getWidth is
            // 0 before layout, and then the row appears with no visible slide. Each slide lasts
            // 400 ms with a sine-out ease.
            TranslateAnimation firstAnim = new TranslateAnimation(Animation.ABSOLUTE, getWidth(), Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
            firstAnim.setInterpolator(interpolator);
            firstAnim.setDuration(400);
            firstAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The row becomes visible only when its slide begins, so it does not appear at
                    // its final place before moving.
                    firstTimelineLinear.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The second slide is created inside the first one's end callback, so it
                    // starts only after the first finishes. The three 400 ms slides take about
                    // 1200 ms in total.
                    TranslateAnimation secondAnim = new TranslateAnimation(Animation.ABSOLUTE, getWidth(), Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
                    secondAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            secondTimelineLinear.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The third slide is chained in the same way, from the end of the
                            // second.
                            TranslateAnimation thirdAnim = new TranslateAnimation(Animation.ABSOLUTE, getWidth(), Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
                            thirdAnim.setInterpolator(interpolator);
                            thirdAnim.setDuration(400);
                            // Unlike the first two rows, this row is made visible right after its
                            // slide is started, not in a start callback.
                            thirdTimelineLinear.startAnimation(thirdAnim);
                            thirdTimelineLinear.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    secondAnim.setInterpolator(interpolator);
                    secondAnim.setDuration(400);
                    secondTimelineLinear.startAnimation(secondAnim);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            firstTimelineLinear.startAnimation(firstAnim);
        } else {
            firstTimelineLinear.setVisibility(View.VISIBLE);
            secondTimelineLinear.setVisibility(View.VISIBLE);
            thirdTimelineLinear.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Besides this frame, the four line views are recoloured. A colour exactly equal to the one
     * fixed ARGB value gives the lines one colour; any other value gives a translucent one. The
     * comparison covers all 32 bits, so the same RGB with a different alpha takes the else branch.
     */
    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        for (View v : lines)
            if (color == 0xFF30B566)
                v.setBackgroundColor(0xFF2BA35C);
            else
                v.setBackgroundColor(0x333066B5);
    }

    /**
     * Only step 1 has an effect; any other step value changes nothing.
     */
    public void showTimelineStep(int step, boolean animate) {
        switch (step) {
            case 1:
                animateTimeline(animate);
                break;
        }
    }
}
