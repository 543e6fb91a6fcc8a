package com.calvalio.CTPM.model;

import com.calvalio.CTPM.model.cpp.Placemark;
import com.calvalio.CTPM.model.cpp.riding.TripPlan;
import com.calvalio.CTPM.model.cpp.riding.TripPlans;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A trip to plan: where from, where to and when, and once planned, the plans found or the error.
 */
@Getter
@Setter
@ToString
public class RoutingRequest implements Serializable {
    private static final long serialVersionUID = 7104729936420938521L;

    private Placemark start;
    private Placemark end;
    /**
     * Departure time, or arrival time when {@link #arriveBy} is set; null means leave now.
     */
    private Date date;
    /**
     * UberLoader ignores the date of an arrive-by request and leaves now.
     */
    private boolean arriveBy;
    /**
     * Only walking plans are wanted, e.g. to time the walk to a stop.
     */
    private boolean walkingOnly;
    private TripPlan[] plans;
    /**
     * Null when the request was planned without error.
     */
    private TripPlans.Error error;

    public RoutingRequest() {
    }

    /**
     * A request can be planned once it has both ends.
     */
    public boolean isValid() {
        // No date is needed; a request without one leaves now.
        return start != null && end != null;
    }
}
