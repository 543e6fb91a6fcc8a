// Stand-in for Google Play services Maps: com.google.android.gms.maps.LocationSource (not served by any registry).
package com.google.android.gms.maps;

import android.location.Location;

/**
 * A source of location fixes for the map's location layer.
 */
public interface LocationSource {
    /**
     * This interface holds only the listener; the SDK interface also declares activate and
     * deactivate.
     */
    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
