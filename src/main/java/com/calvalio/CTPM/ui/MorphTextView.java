/*
 * Text view that animates text changes: each new text is diffed against the previous one, and
 * removed characters shrink away while inserted ones grow in over 250 ms. During the animation it
 * shows a merged string holding both old and new segments. onDraw advances the spans each frame
 * until time is up, then swaps in the final text.
 */
package com.calvalio.CTPM.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.text.style.UpdateAppearance;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.calvalio.CTPM.util.DiffMatchPatch;

import java.util.LinkedList;

public class MorphTextView extends TextView {
    private LinearInterpolator interpolator;

    /**
     * Last text passed to setText; the diff source for the next change and the text shown once an
     * animation ends.
     */
    private CharSequence targetText;
    /**
     * Merged text of all diff segments, with a shrinking or growing span on each changed one.
     */
    private SpannableString morphedText;
    private boolean animating = false;
    private long startTime;
    private long duration;

    public MorphTextView(Context context) {
        super(context);
        init();
    }

    public MorphTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MorphTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MorphTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (targetText != null) {
            // The first call has no previous text and sets it directly. Later the diff runs
            // against the previous target, not the merged text, so a change mid-animation restarts
            // from that target; a null new text is diffed as an empty string.
            LinkedList<DiffMatchPatch.Diff> diffs = new DiffMatchPatch().diff(targetText.toString(), text == null ? "" : text.toString());
            StringBuilder b2 = new StringBuilder();
            for (DiffMatchPatch.Diff d: diffs) {
                b2.append(d.text);
            }
            // Joining every segment keeps deleted and inserted text side by side; e.g. if cat to
            // cut diffs as c, -a, +u, t, the merged text is caut.
            morphedText = new SpannableString(b2.toString());
            int start = 0;
            for (DiffMatchPatch.Diff d: diffs) {
                if (d.operation != DiffMatchPatch.Operation.EQUAL) {
                    // Each changed segment's span covers exactly its range in the merged text,
                    // because start advances over every segment, equal ones included.
                    morphedText.setSpan(new MorphSpan(d.operation == DiffMatchPatch.Operation.INSERT), start, start + d.text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
                start += d.text.length();
            }

            super.setText(morphedText, BufferType.SPANNABLE);
            animating = true;
            startTime = AnimationUtils.currentAnimationTimeMillis();
            ViewCompat.postInvalidateOnAnimation(this);
        }
        else {
            super.setText(text, BufferType.NORMAL);
        }
        targetText = text;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (animating) {
            long now = AnimationUtils.currentAnimationTimeMillis();
            long elapsed = now - startTime;
            MorphSpan[] morphedSpans = morphedText.getSpans(0, morphedText.length(), MorphSpan.class);
            for (MorphSpan s: morphedSpans) {
                // Linear progress, elapsed divided by duration, capped at 1.
                s.setProgress(Math.min(1, interpolator.getInterpolation((float) elapsed / duration)));
            }

            if (elapsed < duration) {
                ViewCompat.postInvalidateOnAnimation(this);
            }
            else {
                animating = false;
                // Uses the superclass setter so no new diff or animation begins.
                super.setText(targetText, BufferType.NORMAL);
            }
        }
    }

    private void init() {
        interpolator = new LinearInterpolator();
        duration = 250;
    }

    private class MorphSpan extends MetricAffectingSpan implements UpdateAppearance {
        private boolean insertion;
        private float progress;

        public MorphSpan(boolean insertion) {
            this.insertion = insertion;
        }

        public void setProgress(float progress) {
            // Insertions grow from 0 to full size; deletions get 1 - progress and shrink to
            // nothing.
            this.progress = insertion? progress: 1 - progress;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Scaling the size in both draw and measure state also changes layout, so neighbouring
            // characters move as spans grow or shrink.
            ds.setTextSize(ds.getTextSize() * progress);
        }

        @Override
        public void updateMeasureState(TextPaint ds) {
            ds.setTextSize(ds.getTextSize() * progress);
        }
    }
}
