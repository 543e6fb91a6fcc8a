/*
 * A serializable value holding the departures of one service day. Lombok generates getters and
 * toString for its fields. The constructor turns the day start from seconds into milliseconds and
 * copies the items without their null slots.
 */
package com.calvalio.CTPM.model.cpp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.ToString;

/**
 * The departures of a route at a stop for one service day. Built by the native side.
 */
@Getter
@ToString
public class RouteSchedule implements Serializable {
    /**
     * A fixed version id, so saved instances stay readable while the fields stay compatible.
     */
    private static final long serialVersionUID = -1771263104568457207L;

    /**
     * Start of the day the schedule covers, in milliseconds.
     */
    private long time;
    private List<ScheduleItem> items = new ArrayList<>();
    /**
     * Whether the day also has fixed departure times to show instead of frequencies.
     */
    private boolean scheduledTimes;

    /**
     * @param time start of the day in seconds
     * @param items the departures, in order; null entries are dropped
     */
    public RouteSchedule(long time, ScheduleItem[] items, boolean hasScheduledTimes) {
        // Seconds to milliseconds; for example, 86400 becomes 86,400,000.
        this.time = time * 1000L;
        if (items != null) {
            Collections.addAll(this.items, items);
            // removeAll with a singleton null removes every null entry, not only the first.
            this.items.removeAll(Collections.singleton(null));
        }
        this.scheduledTimes = hasScheduledTimes;
    }

    /**
     * Written by hand, because Lombok would name the getter for this boolean field
     * isScheduledTimes.
     */
    public boolean hasScheduledTimes() {
        return scheduledTimes;
    }
}
