package com.calvalio.CTPM.model;

import java.io.Serializable;

/**
 * One leg of a {@link RoutingItinerary} on the native side. The Java code only names the class, so
 * that it is loaded before the native planner looks it up (see TransitLib); the legs the app uses
 * arrive as Leg.
 */
public class RoutingLeg implements Serializable {
    /**
     * The native planner looks the class up by this name and package, so neither may change.
     */
    private static final long serialVersionUID = 4127739860122371950L;
}
