/*
 * A serializable stop that delegates its name and position to a Placemark and adds the closest and
 * trip announcement flags, the next departure and a favorite place. Because _ref is transient, it
 * reads back as 0 after deserialization.
 */
package com.calvalio.CTPM.model.cpp;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

import lombok.Data;

@Data
public class Stop implements Serializable {
    private static final long serialVersionUID = 708546234860246228L;
    private final transient long _ref;
    private int id;
    private Placemark placemark;
    private boolean closest;
    private long nextDeparture = -1;
    private boolean tripAnnouncement;
    private Placemark favorite;
    private double walkTimeToFavorite;

    public Stop(Placemark placemark){
        // Copies the id, name and coordinates into a new Placemark instead of keeping the given
        // one; _ref and both flags start as 0 or false.
        this(0, placemark.getId(), placemark.getName(), placemark.getLatitude(), placemark.getLongitude(), false, false);
    }

    public Stop(long _ref, int id, String name, double latitude, double longitude, boolean closest, boolean tripAnnouncement) {
        this._ref = _ref;
        this.id = id;
        this.placemark = new Placemark(name, latitude, longitude);
        this.closest = closest;
        this.tripAnnouncement = tripAnnouncement;
    }

    /**
     * Leaves placemark null, so getName, getLocation and getPosition throw NullPointerException
     * until setPlacemark is called.
     */
    public Stop() {
        this._ref = 0;
    }

    public String getName() {
        return placemark.getName();
    }

    public Location getLocation() {
        return placemark.getLocation();
    }

    public LatLng getPosition() {
        return placemark.getLatLng();
    }

    @Override
    protected void finalize() throws Throwable {
        try {
        } finally {
            super.finalize();
        }
    }
}
