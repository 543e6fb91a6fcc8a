// Stand-in for Google Play services Maps: com.google.android.gms.maps.CameraUpdateFactory (not served by any registry).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Makes camera moves. A bounds move picks the largest zoom at which the bounds, in Web Mercator,
 * fit the map size less the padding, and centres on them.
 */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        return new CameraUpdate(map -> cameraPosition);
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate(map -> {
            CameraPosition now = map.getCameraPosition();
            return new CameraPosition(latLng, now.zoom, now.tilt, now.bearing);
        });
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(map -> {
            CameraPosition now = map.getCameraPosition();
            return new CameraPosition(latLng, zoom, now.tilt, now.bearing);
        });
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate(map -> {
            if (map.getWidth() == 0 || map.getHeight() == 0) {
                throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0. Most likely, layout has not yet occured for the map view.");
            }
            return fit(bounds, map.getWidth(), map.getHeight(), padding, map.getDensity());
        });
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate(map -> fit(bounds, width, height, padding, map.getDensity()));
    }

    private static CameraPosition fit(LatLngBounds bounds, int width, int height, int padding, float density) {
        double west = bounds.southwest.longitude;
        double east = bounds.northeast.longitude;
        double lngSpan = east >= west ? east - west : east + 360.0 - west;
        double ySouth = GoogleMap.mercatorY(bounds.southwest.latitude);
        double yNorth = GoogleMap.mercatorY(bounds.northeast.latitude);
        double xFraction = lngSpan / 360.0;
        double yFraction = Math.abs(ySouth - yNorth);
        double availableW = Math.max(1, width - 2 * padding);
        double availableH = Math.max(1, height - 2 * padding);
        double tile = GoogleMap.TILE_SIZE * density;
        double zoomW = xFraction > 0 ? log2(availableW / (tile * xFraction)) : GoogleMap.MAX_ZOOM;
        double zoomH = yFraction > 0 ? log2(availableH / (tile * yFraction)) : GoogleMap.MAX_ZOOM;
        float zoom = (float) Math.max(GoogleMap.MIN_ZOOM, Math.min(GoogleMap.MAX_ZOOM, Math.min(zoomW, zoomH)));
        double centerLat = GoogleMap.latitudeOf((ySouth + yNorth) / 2.0);
        LatLng target = new LatLng(centerLat, bounds.getCenter().longitude);
        return new CameraPosition(target, zoom, 0.0f, 0.0f);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }
}
