/*
 * A serializable itinerary made of a shape string, its stops and its schedule items. The
 * constructors leave the lists empty rather than null unless a setter replaces them.
 */
package com.calvalio.CTPM.model.cpp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Data;

@Data
public class MapItinerary implements Serializable {
    private static final long serialVersionUID = -4491157081256193879L;
    private String shape;
    private List<Stop> stops = new ArrayList<>();
    private List<ScheduleItem> scheduleItems = new ArrayList<>();

    public MapItinerary() {
    }

    public MapItinerary(String shape, Stop[] stops, ScheduleItem[] scheduleItems) {
        this.shape = shape;
        // A null array leaves the list empty. Elements are copied into the list, so later changes
        // to the array do not reach it.
        if (stops != null)
            Collections.addAll(this.stops, stops);
        if (scheduleItems != null)
            Collections.addAll(this.scheduleItems, scheduleItems);
    }
}
