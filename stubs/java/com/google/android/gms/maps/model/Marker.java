// Stand-in for Google Play services Maps: com.google.android.gms.maps.model.Marker (not served by any registry).
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * A marker on the map, kept in memory by the map that added it. Only one marker of a map shows
 * its info window at a time.
 */
public final class Marker {
    private final List<Marker> owner;
    private LatLng position;
    private String title;
    private String snippet;
    private boolean visible;
    private Object tag;
    private boolean infoWindowShown;

    /**
     * Stand-in plumbing: made by GoogleMap.addMarker, which passes its list of markers.
     */
    public Marker(MarkerOptions options, List<Marker> owner) {
        this.owner = owner;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.visible = options.isVisible();
    }

    public void remove() {
        infoWindowShown = false;
        owner.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
    }

    public void setAnchor(float u, float v) {
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) {
            infoWindowShown = false;
        }
    }

    public void setFlat(boolean flat) {
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * Shows this marker's info window and hides any other of the same map. A hidden or removed
     * marker shows none.
     */
    public void showInfoWindow() {
        if (!visible || !owner.contains(this)) {
            return;
        }
        for (Marker other : owner) {
            other.infoWindowShown = false;
        }
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
