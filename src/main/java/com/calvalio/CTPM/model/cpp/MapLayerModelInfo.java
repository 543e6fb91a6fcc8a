/*
 * Serializable holder for a model's city, station, booking and reservation details and the actions
 * offered for it. Lombok's @Data generates accessors, equals, hashCode and toString.
 */
package com.calvalio.CTPM.model.cpp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Data;

@Data
public class MapLayerModelInfo implements Serializable {
    private static final long serialVersionUID = 6233880987287092458L;
    private String cityId;
    private String stationId;
    private String modelId;
    private long expirationDate;
    private List<MapLayerAction> actions = new ArrayList<>();
    private long reserveStart;
    private long reserveEnd;
    private long reservedUntil;
    private String bookingId;

    public MapLayerModelInfo() {
    }

    public MapLayerModelInfo(String cityId, String stationId, String modelId, long expirationDate, MapLayerAction[] actions) {
        this.cityId = cityId;
        this.stationId = stationId;
        this.modelId = modelId;
        // Only this constructor multiplies the expiration by 1000, so 1700 is stored as 1700000;
        // the generated setter stores its value unchanged.
        this.expirationDate = expirationDate * 1000;
        if (actions != null) {
            Collections.addAll(this.actions, actions);
        }
    }

    /**
     * Any positive reservedUntil counts as reserved, whatever reserveStart, reserveEnd or the
     * current time.
     */
    public boolean isReserved() {
        return this.reservedUntil > 0;
    }
}
