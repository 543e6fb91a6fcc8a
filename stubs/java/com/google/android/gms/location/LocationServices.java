// Stand-in for Google Play services location: com.google.android.gms.location.LocationServices (not served by any registry).
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/**
 * Entry point of the location APIs.
 */
public final class LocationServices {
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>();

    private LocationServices() {
    }
}
