/*
 * A transit mode for sharing systems that adds map layer and overlay flags and a trip planner
 * engine id. It passes null for one parent constructor argument, and its equality also compares
 * the parent's fields.
 */
package com.calvalio.CTPM.model.cpp;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode(callSuper = true)
public class SharingSystem extends TransitMode {
    private boolean mapLayer;
    private boolean mapOverlay;
    private String tripPlannerEngineId;

    public SharingSystem(int id, int type, String name, String description, String mapIcon, boolean grayOut,
                         int maxGroupSize, int displayOrder, boolean mapLayer, boolean mapOverlay, String tripPlannerEngineId) {
        super(id, type, name, description, mapIcon, grayOut, null, maxGroupSize, displayOrder);
        this.mapLayer = mapLayer;
        this.mapOverlay = mapOverlay;

        this.tripPlannerEngineId = tripPlannerEngineId;
    }
}
