// Stand-in for Google Play services Maps: com.google.android.gms.maps.CameraUpdate (not served by any registry).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * A camera move made by {@link CameraUpdateFactory}, applied by GoogleMap.moveCamera or
 * animateCamera.
 */
public final class CameraUpdate {
    interface Move {
        CameraPosition apply(GoogleMap map);
    }

    private final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }

    CameraPosition apply(GoogleMap map) {
        return move.apply(map);
    }
}
