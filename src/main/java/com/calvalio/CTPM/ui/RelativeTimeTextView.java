/*
 * A text view that shows a relative time and refreshes it every two seconds while attached.
 * setTime, setStringFormat and attaching each call run. run cancels any pending refresh, formats
 * the text, optionally wraps it in a string resource with or without the prefix, and posts itself
 * again. A time of 0 shows nothing and stops the refresh loop, and detaching cancels it.
 */
package com.calvalio.CTPM.ui;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatTextView;
import android.text.format.DateUtils;
import android.util.AttributeSet;

import com.calvalio.CTPM.util.TimeFormatter;

public class RelativeTimeTextView extends AppCompatTextView implements Runnable {

    private long time;
    private String prefix;
    private int stringFormat;

    public RelativeTimeTextView(Context context) {
        super(context);
    }

    public RelativeTimeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RelativeTimeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Does not refresh the text; the prefix appears at the next run.
     */
    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setStringFormat(int stringFormat) {
        this.stringFormat = stringFormat;
        this.run();
    }

    public void setTime(long time) {
        this.time = time;
        this.run();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.run();
    }

    @Override
    public void run() {
        // Removing first keeps repeated calls from stacking several pending refreshes.
        removeCallbacks(this);

        if (ViewCompat.isAttachedToWindow(this) && time != 0) {
            CharSequence timeStr = TimeFormatter.formatRelativeTime(time, getContext());
            {
                if (stringFormat != 0) {
                    if (prefix != null) {
                        // Within a minute of now the relative text is lower-cased before it
                        // follows the prefix in the format.
                        if (System.currentTimeMillis() - time < DateUtils.MINUTE_IN_MILLIS)
                            timeStr = timeStr.toString().toLowerCase();
                        timeStr = (getContext().getString(stringFormat, prefix, timeStr));
                    } else {
                        // Without a prefix the format gets the time text as its only argument.
                        timeStr = getContext().getString(stringFormat, timeStr);
                    }
                }
            }

            setText(timeStr);

            postDelayed(this, 2 * DateUtils.SECOND_IN_MILLIS);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(this);
    }
}
