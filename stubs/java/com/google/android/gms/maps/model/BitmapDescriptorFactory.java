// Stand-in for Google Play services Maps: com.google.android.gms.maps.model.BitmapDescriptorFactory (not served by any registry).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Makes {@link BitmapDescriptor}s.
 */
public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        if (image == null) {
            throw new NullPointerException("image must not be null");
        }
        // This stub needs no maps initialisation first, unlike the SDK, which fails before the map
        // is initialised.
        return new BitmapDescriptor();
    }
}
