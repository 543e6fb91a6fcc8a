/*
 * Stand-in for the native transit engine (libtransitBgtfs), which cannot run on this machine.
 * Robolectric shadow answering the native methods of model.cpp.NearbyUber: a favourite is kept,
 * and the product chosen is kept for the point and answered with the updated ride-hailing card
 * (null when the handle names no engine object, as the caller expects then).
 */
package com.calvalio.CTPM.shadows;

import com.calvalio.CTPM.model.cpp.NearbyUber;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NearbyUber.class)
public class ShadowNearbyUber {

    @Implementation
    protected void setFavorite(long _ref, boolean isFavorite) {
        TransitEngine e = TransitEngine.get();
        synchronized (e) {
            if (isFavorite) e.favoriteServices.add(_ref);
            else e.favoriteServices.remove(_ref);
        }
    }

    @Implementation
    protected NearbyUber setSelectedProductIndex(long _ref, int index) {
        TransitEngine e = TransitEngine.get();
        synchronized (e) {
            e.selectedProducts.put(_ref, index);
        }
        EngineObjects.UberHandle h = e.handle(_ref, EngineObjects.UberHandle.class);
        return h != null ? EngineObjects.uber(h.lat, h.lng) : null;
    }
}
