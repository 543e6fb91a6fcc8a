/*
 * Holds the content of an information cell for a map layer: a title icon, a list of value-and-unit
 * items and a list of actions. The class is serializable, with Lombok-generated accessors, equals,
 * hashCode and toString.
 */
package com.calvalio.CTPM.model.cpp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Data
@EqualsAndHashCode
@ToString
public class MapLayerCellInfo implements Serializable {
    private static final long serialVersionUID = -7327159383628137167L;
    @Getter @Setter private String titleIcon;
    @Getter @Setter private List<MapLayerAction> actions = new ArrayList<MapLayerAction>();
    @Getter @Setter private List<MapLayerCellItem> items = new ArrayList<MapLayerCellItem>();

    @SuppressWarnings("unused")
    public MapLayerCellInfo() {
    }

    /**
     * Array elements are copied into the lists in order. A null items or actions array leaves the
     * matching list empty.
     */
    public MapLayerCellInfo(String titleIcon, MapLayerCellItem[] items, MapLayerAction[] actions) {
        this.titleIcon = titleIcon;

        if (items != null)
            Collections.addAll(this.items, items);
        if (actions != null)
            Collections.addAll(this.actions, actions);
    }

    public boolean canEqual(Object o) {
        return o instanceof MapLayerCellInfo;
    }
}
