// Stand-in for Google Play services Maps: com.google.android.gms.maps.Projection (not served by any registry).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Screen/geo conversion for the camera position and map size it was taken at, in Web Mercator
 * (tilt and bearing are not drawn by the stand-in).
 */
public final class Projection {
    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final double worldSize;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.worldSize = GoogleMap.TILE_SIZE * density * Math.pow(2.0, camera.zoom);
    }

    public Point toScreenLocation(LatLng location) {
        double dx = (location.longitude - camera.target.longitude) / 360.0;
        if (dx > 0.5) dx -= 1.0;
        if (dx < -0.5) dx += 1.0;
        double dy = GoogleMap.mercatorY(camera.target.latitude) - GoogleMap.mercatorY(location.latitude);
        return new Point((int) Math.round(width / 2.0 + dx * worldSize), (int) Math.round(height / 2.0 + dy * worldSize));
    }

    public LatLng fromScreenLocation(Point point) {
        double lng = camera.target.longitude + (point.x - width / 2.0) / worldSize * 360.0;
        double y = GoogleMap.mercatorY(camera.target.latitude) - (point.y - height / 2.0) / worldSize;
        return new LatLng(GoogleMap.latitudeOf(y), lng);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng farRight = fromScreenLocation(new Point(width, 0));
        LatLng nearLeft = fromScreenLocation(new Point(0, height));
        LatLng nearRight = fromScreenLocation(new Point(width, height));
        LatLngBounds bounds = LatLngBounds.builder().include(farLeft).include(farRight).include(nearLeft).include(nearRight).build();
        return new VisibleRegion(bounds);
    }
}
