// Stand-in for Google Play services Maps: com.google.android.gms.maps.model.PolylineOptions (not served by any registry).
package com.google.android.gms.maps.model;

/**
 * The settings a polyline is added with. The stand-in map draws no lines, so it keeps only
 * what the app reads back.
 */
public final class PolylineOptions {
    private int color = 0xff000000;

    public PolylineOptions() {
    }

    /**
     * This stub drops the point; the SDK keeps it for getPoints.
     */
    public PolylineOptions add(LatLng point) {
        return this;
    }

    public PolylineOptions addAll(Iterable<LatLng> points) {
        return this;
    }

    public PolylineOptions width(float width) {
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions zIndex(float zIndex) {
        return this;
    }

    public int getColor() {
        return color;
    }
}
