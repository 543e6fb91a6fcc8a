/*
 * Decodes the Google encoded polyline format into a list of points and can widen a bounds builder
 * with each point as it goes.
 */
package com.calvalio.CTPM.util;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

public final class PolylineDecoder {
    public static List<LatLng> decode(String encoded) {
        return decodePolylineWithBounds(encoded, null);
    }

    public static List<LatLng> decodePolylineWithBounds(String encoded,
            LatLngBounds.Builder builder) {
        List<LatLng> poly = new ArrayList<LatLng>();
        int index = 0;
        int next, shift, result, dlat, dlon;
        int len = encoded.length();
        int lat = 0;
        int lng = 0;
        while (index < len) {
            shift = 0;
            result = 0;
            do {
                // Each character carries five bits plus a continuation flag once 63 is subtracted.
                // For example, 'A' gives 2, which has no continuation bit, so the value is 2.
                next = (int) encoded.charAt(index++) - 63;
                result |= (next & 0x1f) << shift;
                shift += 5;
            } while (next >= 0x20);
            // The low bit marks the sign: 2 becomes +1 and 1 becomes ~0 = -1. Each is a delta
            // added to the running total in units of 1e-5 degrees.
            dlat = ((result & 0x01) != 0 ? ~ (result >> 1) : (result >> 1));
            lat += dlat;

            shift = 0;
            result = 0;
            do {
                // Input that ends after a latitude without a longitude throws
                // StringIndexOutOfBoundsException here.
                next = (int) encoded.charAt(index++) - 63;
                result |= (next & 0x1f) << shift;
                shift += 5;
            } while (next >= 0x20);
            dlon = ((result & 0x01) != 0 ? ~ (result >> 1) : (result >> 1));
            lng += dlon;

            LatLng point = new LatLng((double) lat / 1E5, (double) lng / 1E5);
            poly.add(point);
            if (builder != null) {
                builder.include(point);
            }
        }
        return poly;
    }
}
