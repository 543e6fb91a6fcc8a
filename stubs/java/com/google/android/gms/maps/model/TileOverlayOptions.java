// Stand-in for Google Play services Maps: com.google.android.gms.maps.model.TileOverlayOptions (not served by any registry).
package com.google.android.gms.maps.model;

/**
 * The settings a tile overlay is added with.
 */
public final class TileOverlayOptions {
    private TileProvider tileProvider;

    public TileOverlayOptions() {
    }

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }

    public TileOverlayOptions visible(boolean visible) {
        // This stub ignores the flag; the SDK keeps it for isVisible.
        return this;
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }
}
