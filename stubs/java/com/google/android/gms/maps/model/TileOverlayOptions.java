// Stand-in for Google Play services Maps: com.google.android.gms.maps.model.TileOverlayOptions (not served by any registry).
package com.google.android.gms.maps.model;

/**
 * The settings a tile overlay is added with.
 */
public final class TileOverlayOptions {
    private TileProvider tileProvider;
    private boolean visible = true;
    private boolean fadeIn = true;
    private float zIndex;

    public TileOverlayOptions() {
    }

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }

    public TileOverlayOptions fadeIn(boolean fadeIn) {
        this.fadeIn = fadeIn;
        return this;
    }

    public TileOverlayOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public TileOverlayOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }

    public boolean getFadeIn() {
        return fadeIn;
    }

    public boolean isVisible() {
        return visible;
    }

    public float getZIndex() {
        return zIndex;
    }
}
