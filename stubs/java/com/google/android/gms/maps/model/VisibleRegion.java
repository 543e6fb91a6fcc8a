// Stand-in for Google Play services Maps: com.google.android.gms.maps.model.VisibleRegion (not served by any registry).
package com.google.android.gms.maps.model;

/**
 * The bounds around the four corners of the visible map.
 */
public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
