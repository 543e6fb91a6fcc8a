/*
 * Renders transit map tiles by asking the TransitLib singleton to draw each tile onto a fresh
 * bitmap.
 */
package com.calvalio.CTPM.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.calvalio.CTPM.data.TransitLib;

public class TransitTileProvider extends BitmapTileProvider {
  private Context context;
  public TransitTileProvider(Context context, float renderScale) {
    super(renderScale);
    this.context = context;
    // Prepares the map overlays before any tile is requested.
    TransitLib.getInstance(this.context).initMapOverlays();
  }

  @Override
  public Bitmap renderTile(int x, int y, int z) {
    // Zooms of 9 and below get no tile at all.
    if (z <= 9)
      return null;
    Bitmap tile = obtainBitmap();
    TransitLib.getInstance(context).renderTile(x, y, z).draw(renderScale, new Canvas(tile));
    return tile;
  }
}
