/*
 * Converts between coordinates and pixels for one map tile using the spherical Mercator
 * projection. World pixels are computed at zoom 0, where a single tileSize square spans the globe
 * with its origin at the centre. They are then scaled by 2^zoom and shifted by the tile's offset.
 * getBounds runs this in reverse on the tile's corners.
 */
package com.calvalio.CTPM.layer;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class TileProjection {

  private int tileX, tileY, zoom;
  private float tileSize;
  private float pixelsPerDegree, pixelsPerRadian;
  private Point2 origin;

  TileProjection(float tileSize, int tileX, int tileY, int zoom) {
    this.tileSize = tileSize;
    this.tileX = tileX;
    this.tileY = tileY;
    this.zoom = zoom;
    origin = new Point2(this.tileSize / 2, this.tileSize / 2);
    // With a tileSize of 256, longitude 90 projects to x = 128 + 90 × 256 / 360 = 192 at zoom 0.
    pixelsPerDegree = this.tileSize / 360;
    pixelsPerRadian = (float) (this.tileSize / (2 * Math.PI));
  }

  public LatLngBounds getBounds() {
    // World y grows southward, so the southwest corner is the bottom-left point at row tileY + 1.
    LatLng southwestPoint = unproject(scaleDown(new Point2((tileX) * tileSize, (tileY + 1) * tileSize)));
    LatLng northeastPoint = unproject(scaleDown(new Point2((tileX + 1) * tileSize, tileY * tileSize)));
    return new LatLngBounds(southwestPoint, northeastPoint);
  }

  /**
   * Writes the result into the point that is passed in, which can be the same instance on every
   * call. Points outside the tile come out negative or at least tileSize.
   */
  public void toTilePixel(LatLng position, Point2 point) {
    project(position, point);
    scaleUp(point, point);
    // Subtracts the tile's top-left world pixel, so that (0, 0) is the tile's own corner.
    point.x -= tileX * tileSize;
    point.y -= tileY * tileSize;
  }

  private Point2 scaleDown(Point2 p) {
    float scale = 1 << zoom;
    return new Point2(p.x / scale, p.y / scale);
  }

  private void scaleUp(Point2 p, Point2 dest) {
    float scale = 1 << zoom;
    dest.x = p.x * scale;
    dest.y = p.y * scale;
  }

  // Inverse Mercator projection from world pixels to coordinates
  private LatLng unproject(Point2 point) {
    double lng = (point.x - origin.x) / pixelsPerDegree;
    double latRadians = (point.y - origin.y) / (-pixelsPerRadian);
    double lat = Math.toDegrees(2 * Math.atan(Math.exp(latRadians)) - Math.PI / 2);
    return new LatLng(lat, lng);
  }

  // Mercator projection from coordinates to world pixels
  private void project(LatLng position, Point2 point) {
    point.x = (float) (origin.x + position.longitude * pixelsPerDegree);
    // The clamp keeps the log finite, because latitudes of ±90 would otherwise divide by zero or
    // take log 0.
    double siny = clamp(Math.sin(Math.toRadians(position.latitude)), -0.9999f, 0.9999f);
    point.y = (float) (origin.y + 0.5 * Math.log((1 + siny) / (1 - siny)) * -pixelsPerRadian);
  }

  private double clamp(double num, double min, double max) {
    return Math.min(Math.max(num, min), max);
  }

  /**
   * A mutable pair of floats. Projection methods fill it in place.
   */
  public static class Point2 {
    float x, y;

    public Point2(float x, float y) {
      this.x = x;
      this.y = y;
    }
  }
}
