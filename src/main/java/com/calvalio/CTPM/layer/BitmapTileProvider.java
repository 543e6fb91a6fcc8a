/*
 * Renders map tiles into a reusable per-thread bitmap and gives them to the map as PNG bytes.
 * Subclasses implement renderTile, usually drawing into the bitmap from obtainBitmap. getTile
 * compresses that result at once, or returns NO_TILE when renderTile gives null.
 */
package com.calvalio.CTPM.layer;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;

public abstract class BitmapTileProvider implements TileProvider {
    protected int tileSize = 256;
    /** Bitmap pixels per unit of the engine's 256-unit tile drawings (tileSize / 256). */
    protected int renderScale = 1;
    private final ThreadLocalBitmap bitmapPool;

    private static class ThreadLocalBitmap extends ThreadLocal<Bitmap> {
        private int size;

        @Override
        protected Bitmap initialValue() {
            return createBitmap();
        }

        public ThreadLocalBitmap(int size) {
            this.size = size;
        }

        protected Bitmap createBitmap() {
            return Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        }
    }

    public BitmapTileProvider(float density) {
        // Picks the pixel size from screen density. Density 1.0 gives round(1.3)=1, so 256.
        // Density 2.0 gives round(2.6)=3, so 768, capped to 512. For these two cases renderScale
        // becomes 1 and 2.
        tileSize = Math.min(512, Math.round(1.3f * density) * 256);
        bitmapPool = new ThreadLocalBitmap(tileSize);
        renderScale = tileSize / 256;
    }

    @Override
    public final Tile getTile(int x, int y, int zoom) {
        Tile tile;
        Bitmap b = renderTile(x, y, zoom);
        if (b != null) {
            byte[] data = toPngBytes(b);
            tile = new Tile(256, 256, data);
        } else {
            tile = TileProvider.NO_TILE;
        }
        return tile;
    }

    public abstract Bitmap renderTile(int x, int y, int zoom);

    /**
     * Each thread gets one bitmap, cleared here. The next call on the same thread overwrites it,
     * so a caller must be done with it first.
     */
    protected final Bitmap obtainBitmap() {
        Bitmap b = bitmapPool.get();
        b.eraseColor(Color.TRANSPARENT);
        return b;
    }

    protected static byte[] toPngBytes(Bitmap tileBitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        tileBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

        return out.toByteArray();
    }
}
