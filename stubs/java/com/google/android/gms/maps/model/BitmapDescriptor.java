// Stand-in for Google Play services Maps: com.google.android.gms.maps.model.BitmapDescriptor (not served by any registry).
package com.google.android.gms.maps.model;

/**
 * A marker image, made by {@link BitmapDescriptorFactory}. The stand-in map draws nothing, so it
 * keeps no image.
 */
public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
