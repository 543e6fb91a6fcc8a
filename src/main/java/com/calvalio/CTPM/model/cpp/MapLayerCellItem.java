/*
 * A serializable pair of a value string and its unit string, with Lombok-generated accessors,
 * equals, hashCode and toString.
 */
package com.calvalio.CTPM.model.cpp;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Data
@EqualsAndHashCode
@ToString
public class MapLayerCellItem implements Serializable {
    private static final long serialVersionUID = -3477146523672145075L;
    @Getter @Setter private String value;
    @Getter @Setter private String unit;

    @SuppressWarnings("unused")
    public MapLayerCellItem() {
    }

    public MapLayerCellItem(String value, String unit) {
        this.value = value;
        this.unit = unit;
    }

    /**
     * Accepts only MapLayerCellItem instances as equality partners.
     */
    public boolean canEqual(Object o) {
        return o instanceof MapLayerCellItem;
    }
}
