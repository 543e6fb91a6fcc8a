/*
 * Extends a map placemark with vehicle tracking details. The constructor converts the timestamp
 * from seconds to milliseconds, maps the source code to an enum and recolors crowdsourced
 * positions that are stale.
 */
package com.calvalio.CTPM.model.cpp;

import android.location.Location;

import com.calvalio.CTPM.model.cpp.riding.PlacemarkViewModel;

public class VehicleLocation extends PlacemarkViewModel {
    public enum SourceType {
        Unknown,
        Schedule,
        Prediction,
        GPS,
        CROWDSOURCE;
    }

    public boolean hasRealTime;
    public String vehicleId;
    public String nickname;
    public SourceType sourceType = SourceType.Unknown;
    public long timestamp;

    public VehicleLocation(String placemarkId, String displayName, String subtitle, double latitude, double longitude, String labelId, int color, int major, int minor,
                           long timestamp, int sourceType, boolean hasRealTime, String vehicleId, String nickname) {
        super(placemarkId, displayName, subtitle, null, latitude, longitude, labelId, color, major, minor);
        // The input is in seconds and is stored in milliseconds so the staleness check below can
        // compare it with System.currentTimeMillis.
        this.timestamp = timestamp * 1000;
        // Codes outside the enum range keep the default Unknown instead of throwing.
        if (sourceType >= 0 && sourceType < SourceType.values().length) {
            this.sourceType = SourceType.values()[sourceType];
        }
        // This runs after both conversions because it needs the enum and the millisecond value. A
        // crowdsourced fix more than 15 seconds old gets a fixed color in place of the given one:
        // timestamp 100 s gives 100000 ms, and checked at 115001 ms that is below 100001, so the
        // fix is recolored.
        if (this.sourceType == SourceType.CROWDSOURCE &&
                this.timestamp < System.currentTimeMillis() - 15000L) {
            this.color = 0xFF616161;
        }
        this.hasRealTime = hasRealTime;
        this.vehicleId = vehicleId;
        this.nickname = nickname;
    }

    public Location toLocation() {
        Location location = new Location("Transit");
        location.setLatitude(position.latitude);
        location.setLongitude(position.longitude);
        return location;
    }
}
