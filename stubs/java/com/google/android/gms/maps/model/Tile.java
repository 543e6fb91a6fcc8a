// Stand-in for Google Play services Maps: com.google.android.gms.maps.model.Tile (not served by any registry).
package com.google.android.gms.maps.model;

/**
 * One encoded tile image.
 */
public final class Tile {
    public final byte[] data;

    /**
     * This stub drops width and height; the SDK keeps both as fields.
     */
    public Tile(int width, int height, byte[] data) {
        this.data = data;
    }
}
