/*
 * Turns a native route into a suggestion placemark of type ROUTE, named after the route and
 * carrying its feed id, global route id and one of its images.
 */
package com.calvalio.CTPM.model;

import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.model.cpp.Placemark;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * A route shown among search suggestions; choosing it opens the route.
 */
@EqualsAndHashCode(callSuper = true)
public class RoutePlacemark extends Placemark implements Serializable {
    private static final long serialVersionUID = -7851224906624302291L;

    @Getter
    private NearbyRoute route;

    public RoutePlacemark(NearbyRoute route) {
        super(LocationType.ROUTE, route.getName());
        this.route = route;
        setFeedId(route.getFeedID());
        setRouteId(route.getGlobalRouteID());
        // The left image wins; the right one is used only when the left is null.
        setImage(route.getImageLeft() != null ? route.getImageLeft() : route.getImageRight());
    }
}
