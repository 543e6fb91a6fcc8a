package com.calvalio.CTPM.model;

import java.io.Serializable;

/**
 * One itinerary of a routing answer on the native side. The Java code only names the class, so
 * that it is loaded before the native planner looks it up (see TransitLib); the plans the app uses
 * arrive as TripPlan.
 */
public class RoutingItinerary implements Serializable {
    /**
     * The native planner looks the class up by this name and package, so neither may change.
     */
    private static final long serialVersionUID = -2652384735009012447L;
}
