// Stand-in for Google Play services Maps: com.google.android.gms.maps.model.TileOverlay (not served by any registry).
package com.google.android.gms.maps.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A tile overlay on the map, kept in memory by the map that added it. Tiles are asked of the
 * provider once and cached until clearTileCache().
 */
public final class TileOverlay {
    private final List<TileOverlay> owner;
    private final TileProvider tileProvider;
    private final Map<String, Tile> cache = new HashMap<>();

    /**
     * Stand-in plumbing: made by GoogleMap.addTileOverlay, which passes its list of overlays.
     */
    public TileOverlay(TileOverlayOptions options, List<TileOverlay> owner) {
        this.owner = owner;
        this.tileProvider = options.getTileProvider();
    }

    public void remove() {
        owner.remove(this);
        cache.clear();
    }

    public void clearTileCache() {
        cache.clear();
    }

    /**
     * This stub ignores the flag; the SDK hides the overlay and reports it through isVisible.
     */
    public void setVisible(boolean visible) {
    }

    /**
     * The tile the map would draw at x, y, zoom, from the cache or the provider. (Stand-in
     * accessor, what the renderer does.)
     */
    public Tile getTile(int x, int y, int zoom) {
        String key = zoom + "/" + x + "/" + y;
        Tile tile = cache.get(key);
        if (tile == null && tileProvider != null) {
            tile = tileProvider.getTile(x, y, zoom);
            if (tile != null) {
                cache.put(key, tile);
            }
        }
        return tile;
    }
}
