/*
 * Groups nearby routes under a major and a minor name. The constructor copies the given array into
 * a new list, skipping null entries and treating a null array as empty.
 */
package com.calvalio.CTPM.model.cpp;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode
public class TransitGroup {
    private String majorName;
    private String minorName;
    private List<NearbyRoute> routes;

    public TransitGroup(String majorName, String minorName, NearbyRoute[] routes) {
        this.routes = new ArrayList<>();
        this.majorName = majorName;
        this.minorName = minorName;
        if (routes != null) {
            for (NearbyRoute route : routes) {
                if (route != null) {
                    this.routes.add(route);
                }
            }
        }
    }
}
