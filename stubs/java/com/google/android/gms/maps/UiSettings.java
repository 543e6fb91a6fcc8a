// Stand-in for Google Play services Maps: com.google.android.gms.maps.UiSettings (not served by any registry).
package com.google.android.gms.maps;

/**
 * The map's gesture settings. The stand-in map takes no gestures, so there is nothing to switch.
 */
public final class UiSettings {
    UiSettings() {
    }

    public void setAllGesturesEnabled(boolean enabled) {
    }
}
