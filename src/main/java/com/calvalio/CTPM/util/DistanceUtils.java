/*
 * Measures the distance in metres between two map coordinates, or between a coordinate and a
 * Location, through Location.distanceBetween.
 */
package com.calvalio.CTPM.util;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

public class DistanceUtils {

    public static float distanceBetween(LatLng from, LatLng to) {
        return distanceBetween(from, to, new float[1]);
    }

    /**
     * Returns -1 when either point is null. Otherwise results receives the distance in its first
     * slot and must hold at least one element; longer arrays also receive the bearings.
     */
    public static float distanceBetween(LatLng from, LatLng to, float[] results) {
        if(from == null || to == null){
            return -1;
        }

        Location.distanceBetween(
                from.latitude, from.longitude,
                to.latitude, to.longitude,
                results);

        return results[0];
    }

    public static float distanceBetween(LatLng from, Location to) {
        if (from == null || to == null) {
            return -1;
        }
        float[] result = new float[1];

        Location.distanceBetween(from.latitude, from.longitude, to.getLatitude(), to.getLongitude(), result);

        return result[0];
    }
}
