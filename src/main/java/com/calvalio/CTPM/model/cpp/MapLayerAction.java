/*
 * Describes an action a map layer can offer: an id, title, icon, menu id, a list of string
 * arguments and a list of conditions. isValid reports the action usable only when every condition
 * accepts the given context, location and layers. The class is serializable, with Lombok-generated
 * accessors, equals, hashCode and toString.
 */
package com.calvalio.CTPM.model.cpp;

import com.google.android.gms.maps.model.LatLng;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.layer.SharingLayer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class MapLayerAction implements Serializable {
    private static final long serialVersionUID = -2352481949475407828L;
    @Setter
    @Getter
    private String id;
    @Setter
    @Getter
    private String title;
    @Setter
    @Getter
    private String icon;
    @Setter
    @Getter
    private List<String> args = new ArrayList<>();
    @Setter
    @Getter
    private
    List<MapLayerCondition> conditions = new ArrayList<MapLayerCondition>();
    @Setter
    @Getter
    private int menuId;

    public MapLayerAction() {
    }

    /**
     * Arguments arrive as one pipe-separated string, so "go|home" becomes args ["go", "home"]. A
     * null arguments string or a null conditions array leaves the matching list empty rather than
     * null.
     */
    public MapLayerAction(String id, String title, String icon, String arguments, MapLayerCondition[] conditions) {
        this.id = id;
        this.title = title;
        this.icon = icon;

        if (arguments != null)
            Collections.addAll(this.args, arguments.split("\\|"));
        if (conditions != null)
            Collections.addAll(this.conditions, conditions);
    }

    public boolean canEqual(Object o) {
        return o instanceof MapLayerAction;
    }

    /**
     * Checks conditions in list order and stops at the first one that rejects. With no conditions,
     * the action is always valid. Each condition gets the placemark's position, or null when no
     * placemark is given.
     */
    public boolean isValid(TransitActivity context, Placemark placemark, LatLng latlng, SharingLayer sharingLayer, MapLayer layer) {
        for (MapLayerCondition condition : conditions) {
            if (!condition.validate(context,
                placemark != null ? placemark.getLatLng() : null,
                latlng, sharingLayer, layer)) {
                return false;
            }
        }

        return true;
    }
}
