/*
 * Describes a map placemark built from raw coordinates, whose identity rests on its id alone.
 */
package com.calvalio.CTPM.model.cpp.riding;

import com.google.android.gms.maps.model.LatLng;

public class PlacemarkViewModel {
    public String id;
    public String name;
    public String subtitle;
    public LatLng position;
    public String label;
    public String image;
    public int major;
    public int minor;
    public int color;

    public PlacemarkViewModel(String id, String name, String subtitle, String image, double latitude, double longitude, String label, int color, int major, int minor) {
        this.id = id;
        this.name = name;
        this.subtitle = subtitle;
        this.image = image;
        this.position = new LatLng(latitude, longitude);
        this.label = label;
        this.color = color;
        this.major = major;
        this.minor = minor;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Using getClass rather than instanceof means a VehicleLocation never equals a plain
        // placemark, even when the ids match.
        if (o == null || getClass() != o.getClass()) return false;

        PlacemarkViewModel that = (PlacemarkViewModel) o;

        // Only id counts, so two placemarks with different positions or names are equal when their
        // ids match, and two null ids are equal.
        return id != null ? id.equals(that.id) : that.id == null;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
