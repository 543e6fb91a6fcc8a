/*
 * Holds one planned trip as an ordered array of legs, millisecond start and end times, routing
 * start and end placemarks and several display flags, and turns these into localized leave and
 * arrive strings. Times enter the full constructor in seconds and are stored in milliseconds, so
 * getDuration, getLeaveString and getArriveString all share one millisecond scale. A non-zero _ref
 * is handed to FinalizeDispatcher when the object is finalized. Plans built from legs and a
 * request, or by the no-argument constructor, carry 0 and skip that step. Equality and hashing
 * look only at the times, legs and placemarks.
 */
package com.calvalio.CTPM.model.cpp.riding;

import android.content.Context;
import android.text.format.DateFormat;

import com.calvalio.CTPM.model.RoutingRequest;
import com.calvalio.CTPM.model.cpp.NearbyUber;
import com.calvalio.CTPM.model.cpp.Placemark;
import com.calvalio.CTPM.util.FinalizeDispatcher;
import com.calvalio.resources.AppResources.Strings;

import java.io.Serializable;
import java.util.Arrays;
import java.util.TimeZone;

import lombok.NoArgsConstructor;

/**
 * With force = true the generated constructor sets the final _ref to 0, so such plans never
 * dispatch finalization.
 */
@NoArgsConstructor(force = true)
public class TripPlan implements Serializable {
    private static final long serialVersionUID = -3294757963689922292L;
    /**
     * Being transient, _ref is not serialized, so a deserialized copy holds 0 and its finalize
     * dispatches nothing.
     */
    public final transient long _ref;

    public Leg[] legs;
    /**
     * Milliseconds since the epoch; the full constructor multiplies its seconds argument by 1000.
     */
    public long startTime;
    public long endTime;
    public String timeZoneName;
    public boolean shouldShowGO;
    public Placemark start;
    public Placemark end;
    /**
     * Both headway fields are -1 when the plan is built from legs and a request.
     */
    public int minRecurringHeadway;
    public int maxRecurringHeadway;
    public boolean hasAlternativeRoutes;
    public boolean hasCrowdsource;

    public TripPlan(Leg[] legs, RoutingRequest request) {
        // Needs at least one leg, or legs[0] throws. Leg times go from ms to seconds and back,
        // which drops the sub-second part: 1,700,000,000,999 ms is stored as 1,700,000,000,000. It
        // uses the device's default zone.
        this(0, legs, legs[0].startTime / 1000, legs[legs.length - 1].endTime / 1000, TimeZone.getDefault().getID(), false, request.getStart(), request.getEnd(), -1, -1, false, false);
    }

    public TripPlan(long _ref, Leg[] legs, long startTimeInSecond, long endTimeInSecond, String timeZoneName, boolean shouldShowGO, Placemark routingStart, Placemark routingEnd, int minRecurringHeadway, int maxRecurringHeadway, boolean hasAlternativeRoutes, boolean hasCrowdsource) {
        this._ref = _ref;
        this.legs = legs;
        // The 1000L literal keeps the multiplication in long arithmetic.
        this.startTime = startTimeInSecond * 1000L;
        this.endTime = endTimeInSecond * 1000L;
        this.timeZoneName = timeZoneName;
        this.shouldShowGO = shouldShowGO;
        this.start = routingStart;
        this.end = routingEnd;
        this.minRecurringHeadway = minRecurringHeadway;
        this.maxRecurringHeadway = maxRecurringHeadway;
        this.hasAlternativeRoutes = hasAlternativeRoutes;
        this.hasCrowdsource = hasCrowdsource;
    }

    public long getDuration() {
        // Milliseconds between the stored start and end, both already truncated to whole seconds.
        return endTime - startTime;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // Releases the native object behind this plan
            if (_ref != 0L) {
                FinalizeDispatcher.dispatchFinalize(_ref);
            }
        } finally {
            // Sits in finally so the superclass finalizer still runs if the dispatch throws.
            super.finalize();
        }
    }

    public String getLeaveString(Context context, boolean absolute) {
        String leaveString;
        if (absolute) {
            java.text.DateFormat timeFormat = DateFormat.getTimeFormat(context);
            // Absolute mode ignores the current time and shows only the formatted start time.
            leaveString = timeFormat.format(startTime);
        } else {
            TimeZone tz = TimeZone.getTimeZone(timeZoneName);
            int offset = 0;
            if (tz != null) {
                int tzrawOffset = TimeZone.getDefault().getRawOffset();
                // Negative when the plan's zone is ahead: +5 h against +0 h gives -18,000,000 ms,
                // and +0 h against +5 h gives 18,000,000 ms.
                offset = tzrawOffset - tz.getRawOffset();
            }

            // Subtracting offset widens or narrows the gap by the zone difference. With the plan's
            // zone 5 h ahead, offset is -18,000,000, so 5 hours are added to the time left.
            long timeDelta = (startTime - System.currentTimeMillis()) -
                    offset;

            // Integer division truncates toward zero before Math.round sees the value: 119,999 ms
            // gives 1 and -59,999 ms gives 0, which means "leave now".
            int minutes = Math.round(timeDelta / 60000);
            java.text.DateFormat timeFormat = DateFormat.getTimeFormat(context);

            // Minutes pick the text: negative gives left-at, 0 gives leave now, 1–59 gives
            // minutes, 60–119 gives an hour plus minutes, over 1440 gives days, and 120 through
            // 1440 inclusive gives the clock time.
            if (minutes < 0) {
                leaveString = context.getString(Strings.left_at, timeFormat.format(startTime));
            } else if (minutes == 0) {
                leaveString = context.getString(Strings.leave_now);
            } else if (minutes < 60) { // if less than 1 hour, say leave in x minutes
                leaveString = context.getString(Strings.leave_in_min, minutes);
            } else if (minutes < 120) { // if less than 2 hours, say leave in 1 hour and y minutes
                // For example, 75 minutes gives 1 hour and 15 minutes.
                leaveString = context.getString(Strings.leave_in_hour, minutes / 60, (minutes % 60));
            } else if (minutes > 1440) { // if more than 24 hours, say leave in x days
                // Integer division happens before floor: 3000 minutes gives 2 days.
                int days = (int) Math.floor(minutes / 1440);
                String dayWord = days == 1 ? context.getString(Strings.one_day) : context.getString(Strings.multiple_day);
                String time = context.getString(Strings.n_min, days, dayWord);
                leaveString = context.getString(Strings.leave_in_day, time);
            } else { // else leave at x:xx am
                leaveString = context.getString(Strings.leave_at_time, timeFormat.format(startTime));
            }
        }

        return leaveString;

    }

    public String getArriveString(Context context, boolean hasEditedTime, boolean absolute) {
        String arriveString = "";

        // With no legs the result stays the empty string.
        if (legs.length > 0) {
            // Truncated to whole minutes: 119,999 ms gives 1.
            long minutes = getDuration() / 60000;
            // The word follows the total minute count and is also used beside the remainder in the
            // hours branch.
            String minuteWord = context.getString(minutes == 0 ? Strings.zero_abbreviated_minute : minutes > 1 ? Strings.multiple_abbreviated_minute : Strings.one_abbreviated_minute);
            String prefix = context.getString(Strings.hours_abbreviation);
            if (!hasEditedTime) {
                // Without an edited time, the end time and the full duration are combined into one
                // string.
                arriveString = context.getString(Strings.arrive_at_duration, DateFormat.getTimeFormat(context).format(endTime), context.getString(Strings.n_min, minutes, minuteWord));
            } else {
                if (absolute) {
                    java.text.DateFormat timeFormat = DateFormat.getTimeFormat(context);
                    arriveString = timeFormat.format(endTime);
                } else {
                    if (minutes > 60) {
                        // 135 minutes gives "2", the hours prefix, then 15 with its minute word.
                        // Exactly 60 goes to the plain minutes branch.
                        arriveString = ((int) Math.round(Math.floor(minutes / 60))) + prefix + context.getString(Strings.n_min, (minutes % 60), minuteWord);
                    } else {
                        arriveString = context.getString(Strings.n_min, minutes, minuteWord);
                    }
                }
            }
        }
        return arriveString;
    }

    public boolean isUberTrip() {
        boolean isUber = false;
        // Stops at the first transit leg whose service is a NearbyUber.
        for (Leg leg : legs) {
            if (leg.type == Leg.Type.TRANSIT && leg.service instanceof NearbyUber) {
                isUber = true;
                break;
            }
        }
        return isUber;
    }

    public String getPrice() {
        // Returns the first non-null price in leg order. It returns null when legs is null or no
        // leg has a price.
        if (legs != null) {
            for (Leg leg : legs) {
                if (leg.price != null) {
                    return leg.price;
                }
            }
        }

        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TripPlan tripPlan = (TripPlan) o;
        // Zone, flags, headways and _ref are ignored. start and end of this plan must be non-null.
        return startTime == tripPlan.startTime && endTime == tripPlan.endTime && Arrays.equals(legs, tripPlan.legs) && start.equals(tripPlan.start) && end.equals(tripPlan.end);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal plans hash alike.
        int result = Arrays.hashCode(legs);
        // Folds the high and low 32 bits of each long into the int hash.
        result = 31 * result + (int) (startTime ^ (startTime >>> 32));
        result = 31 * result + (int) (endTime ^ (endTime >>> 32));
        result = 31 * result + start.hashCode();
        result = 31 * result + end.hashCode();
        return result;
    }
}
