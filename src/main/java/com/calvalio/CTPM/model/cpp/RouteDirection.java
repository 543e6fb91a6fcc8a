package com.calvalio.CTPM.model.cpp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One direction of a nearby route (or one product of an uber) with its next departures. Built by
 * the native side.
 */
@Getter
@ToString
@EqualsAndHashCode
public class RouteDirection implements Serializable {
    /**
     * Lombok compares every instance field here, including the arrays by content and
     * globalDirectionIndex, so directions that differ only in that index are not equal.
     */
    private static final long serialVersionUID = -4920457839014682262L;

    private String headsign;
    private String branchCode;
    private String image;
    private Stop stop;
    /**
     * Display strings of the next departures in minutes, the first one being {@link #getMinutes()}.
     * A value may carry a "&lt;" prefix ("&lt;1").
     */
    private List<String> nextDepartures = new ArrayList<>();
    /**
     * The arrays have no getters. They are read per departure through isRealTime and
     * isCrowdSourced, which bound-check the index.
     */
    @Getter(lombok.AccessLevel.NONE)
    private boolean[] realTime;
    @Getter(lombok.AccessLevel.NONE)
    private boolean[] crowdSourced;
    @Getter(lombok.AccessLevel.NONE)
    private boolean last;
    @Getter(lombok.AccessLevel.NONE)
    private boolean uberDirection;
    /**
     * Uber price multiplier, 1.0 when there is no surge.
     */
    private double surge = 1.0;
    private String productId;
    /**
     * This is the only field that can change after construction.
     */
    @Setter
    private String globalDirectionIndex;

    public RouteDirection() {
    }

    /**
     * Constructor for a RouteDirection.
     *
     * @param nextDepartures minutes until each next departure, soonest first
     * @param realTime for each departure, whether it is a real-time prediction
     * @param crowdSourced for each departure, whether the prediction comes from riders
     * @param last whether the first departure is the last one of the day
     * @param uberDirection whether this is an uber product rather than a transit direction
     * @param surge the uber surge multiplier
     */
    public RouteDirection(String headsign, String branchCode, String image, Stop stop,
            String[] nextDepartures, boolean[] realTime, boolean[] crowdSourced, boolean last,
            boolean uberDirection, double surge, String productId, String globalDirectionIndex) {
        this.headsign = headsign;
        this.branchCode = branchCode;
        this.image = image;
        this.stop = stop;
        // A null array leaves the list empty, so getMinutes returns "-".
        if (nextDepartures != null) {
            this.nextDepartures.addAll(Arrays.asList(nextDepartures));
        }
        // The flag arrays are kept as given. They may be null or shorter than nextDepartures, and
        // a missing entry reads as false.
        this.realTime = realTime;
        this.crowdSourced = crowdSourced;
        this.last = last;
        this.uberDirection = uberDirection;
        this.surge = surge;
        this.productId = productId;
        this.globalDirectionIndex = globalDirectionIndex;
    }

    /**
     * The first departure, "-" when there is none.
     */
    public String getMinutes() {
        // A null first entry also shows as "-".
        return nextDepartures.isEmpty() || nextDepartures.get(0) == null ? "-" : nextDepartures.get(0);
    }

    public boolean isRealTime(int index) {
        // For example, with realTime {true} and index 1 this returns false rather than throwing.
        return realTime != null && index >= 0 && index < realTime.length && realTime[index];
    }

    public boolean isCrowdSourced(int index) {
        return crowdSourced != null && index >= 0 && index < crowdSourced.length && crowdSourced[index];
    }

    public boolean isLast() {
        return last;
    }

    public boolean isUberDirection() {
        return uberDirection;
    }
}
