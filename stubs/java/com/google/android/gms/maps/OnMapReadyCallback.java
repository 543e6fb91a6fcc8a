// Stand-in for Google Play services Maps: com.google.android.gms.maps.OnMapReadyCallback (not served by any registry).
package com.google.android.gms.maps;

/**
 * Told once the map of a MapView or SupportMapFragment is ready.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
