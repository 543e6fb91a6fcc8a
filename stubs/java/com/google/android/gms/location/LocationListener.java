// Stand-in for Google Play services location: com.google.android.gms.location.LocationListener (not served by any registry).
package com.google.android.gms.location;

import android.location.Location;

/**
 * Told each new location fix.
 */
public interface LocationListener {
    void onLocationChanged(Location location);
}
