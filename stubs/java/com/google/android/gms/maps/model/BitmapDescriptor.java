// Stand-in for Google Play services Maps: com.google.android.gms.maps.model.BitmapDescriptor (not served by any registry).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * A marker image, made by {@link BitmapDescriptorFactory}. It keeps the bitmap or the resource id
 * it was made from.
 */
public final class BitmapDescriptor {
    private final Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    /** The bitmap given to fromBitmap, or null. (Stand-in accessor.) */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /** The resource given to fromResource, or 0. (Stand-in accessor.) */
    public int getResourceId() {
        return resourceId;
    }
}
