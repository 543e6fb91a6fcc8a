// Stand-in for Google Play services Maps: com.google.android.gms.maps.model.TileProvider (not served by any registry).
package com.google.android.gms.maps.model;

/**
 * Gives the tile image for x, y and zoom; NO_TILE when there is none.
 */
public interface TileProvider {
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
