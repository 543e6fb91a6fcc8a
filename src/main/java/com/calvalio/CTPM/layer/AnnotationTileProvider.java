/*
 * Draws each visible map layer's placemarks as two-tone circles onto map tile bitmaps. The caller
 * hands in the current layers through updateLayers, and renderTile then reads that list for every
 * tile. For each tile, renderTile builds a TileProjection, pads its bounds and projects each
 * placemark to tile pixels. A bitmap is only taken when the first placemark lands in the tile, so
 * tiles with nothing to draw come back as null.
 */
package com.calvalio.CTPM.layer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.calvalio.CTPM.model.cpp.MapLayer;
import com.calvalio.CTPM.model.cpp.MapLayerPlacemark;

import java.util.ArrayList;
import java.util.List;

public class AnnotationTileProvider extends BitmapTileProvider {
  /**
   * Replaced as a whole by updateLayers. It is never edited in place.
   */
  private List<MapLayer> layers = new ArrayList<>();

  public AnnotationTileProvider(float renderScale) {
    super(renderScale);
  }

  /**
   * Returns true when the sizes differ or when any incoming layer is missing from the current
   * list, matched by equals. Order is ignored, so [A, B] followed by [B, A] returns false. The new
   * list is stored either way.
   */
  public boolean updateLayers(List<MapLayer> layers) {
    boolean hasChange = this.layers.size() != layers.size();
    if (!hasChange) {
      for (MapLayer checkLayer : layers) {
        if (!this.layers.contains(checkLayer)) {
          hasChange = true;
          break;
        }
      }
    }
    this.layers = layers;
    return hasChange;
  }

  @Override
  public Bitmap renderTile(int x, int y, int z) {
    Bitmap tile = null;
    Canvas canvas = null;
    Paint paint;
    float outerRadius = -1, innerRadius = -1;

    // Nothing is drawn at zoom 15 or above, or when there are no layers. In those cases the method
    // returns null.
    if (z < 15 && layers.size() > 0) {
      TileProjection projection = new TileProjection(tileSize, x, y, z);
      paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
      LatLngBounds bounds = projection.getBounds();
      // Widens the bounds by 0.001 degrees on every side. This lets a circle whose centre sits
      // just outside the tile still paint its overlapping edge.
      bounds = bounds
        .including(new LatLng(bounds.southwest.latitude - 0.001, bounds.southwest.longitude - 0.001))
        .including(new LatLng(bounds.northeast.latitude + 0.001, bounds.northeast.longitude + 0.001));
      TileProjection.Point2 center = new TileProjection.Point2(0, 0), offsetPoint = new TileProjection.Point2(0, 0);
      for (MapLayer layer : layers) {
        // A layer draws only when overlayZoom <= z < annotationZoom. With an overlay zoom of 10
        // and an annotation zoom of 14, it draws at zooms 10 through 13.
        if (z < layer.getAnnotationZoomLevel() && z >= layer.getOverlayZoomLevel()) {
          for (MapLayerPlacemark placemark : layer.getPlacemarks()) {
            LatLng position = placemark.getPosition();

            // Circle radii are computed once per tile from a fixed latitude offset
            if (innerRadius < 0) {
              projection.toTilePixel(position, center);
              projection.toTilePixel(new LatLng(position.latitude + 0.00027000028057955205, position.longitude), offsetPoint);
              // The radius is the pixel height of a fixed latitude step, so it doubles with each
              // zoom level, because TileProjection scales by 1 << zoom.
              outerRadius = Math.abs(offsetPoint.y - center.y);
              // With an outer radius of 10 px, the inner radius is 8 px, which leaves a 2 px
              // border ring.
              innerRadius = outerRadius * 0.8f;
            }

            if (bounds.contains(position)) {
              if (canvas == null) {
                tile = obtainBitmap();
                canvas = new Canvas(tile);
              }
              projection.toTilePixel(position, center);

              // setAlpha is called after each setColor so the overlay alpha replaces the colour's
              // own alpha byte.
              int alpha = (int) (placemark.getAnnotationInfo().getOverlayAlpha() * 255.0);
              paint.setColor(placemark.getAnnotationInfo().getOverlayBorderColor());
              paint.setAlpha(alpha);
              canvas.drawCircle(center.x, center.y, outerRadius, paint);
              paint.setColor(placemark.getAnnotationInfo().getColor());
              paint.setAlpha(alpha);
              canvas.drawCircle(center.x, center.y, innerRadius, paint);
            }
          }
        }
      }
    }
    return tile;
  }
}
