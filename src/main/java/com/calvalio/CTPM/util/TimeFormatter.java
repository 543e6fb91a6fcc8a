/*
 * Turns a past timestamp in milliseconds into short text. Under a minute it gives the just_now
 * string, up to a week an abbreviated relative span, and beyond a week a medium-format date.
 */
package com.calvalio.CTPM.util;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.calvalio.CTPM.R;

public class TimeFormatter {
    public static CharSequence formatRelativeTime(long time, Context context) {
        long now = System.currentTimeMillis();
        long periodToUse = DateUtils.MINUTE_IN_MILLIS;

        long difference = now - time;

        // A timestamp in the future gives a negative difference and also lands here.
        if (difference < DateUtils.MINUTE_IN_MILLIS) {
            return context.getString(R.string.just_now);
        }

        // Thresholds: under 1h uses minutes, under 1 day hours, under 7 days days.
        if (difference >= DateUtils.HOUR_IN_MILLIS) { // 1hr
            if (difference < DateUtils.DAY_IN_MILLIS) { // 1day
                periodToUse = DateUtils.HOUR_IN_MILLIS;
            } else if (difference < DateUtils.WEEK_IN_MILLIS) { // 1w
                periodToUse = DateUtils.DAY_IN_MILLIS;
            } else {
                // older than a week: show an absolute date
                periodToUse = 0;
            }
        }

        // Zero marks the older-than-a-week case. Otherwise the period sets the span's unit, so 90
        // minutes ago is given in hours and 3 days ago in days, with FORMAT_ABBREV_RELATIVE
        // shortening the words.
        if (periodToUse == 0) {
            return DateFormat.getMediumDateFormat(context).format(time);
        } else {
            return DateUtils.getRelativeTimeSpanString(time,
                    System.currentTimeMillis(), periodToUse,
                    DateUtils.FORMAT_ABBREV_RELATIVE);
        }
    }
}
