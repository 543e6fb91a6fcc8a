// Stand-in for Google Play services Maps: com.google.android.gms.maps.model.Polyline (not served by any registry).
package com.google.android.gms.maps.model;

/**
 * A polyline on the map. The stand-in map draws nothing, so it keeps no lines.
 */
public final class Polyline {
    public void remove() {
    }
}
