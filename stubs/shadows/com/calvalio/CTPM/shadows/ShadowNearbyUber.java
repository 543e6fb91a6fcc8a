/*
 * Stand-in for the native transit engine (libtransitBgtfs), which cannot run on this machine.
 * Robolectric shadow answering the native methods of model.cpp.NearbyUber. The sample region
 * has no ride-hailing products, so the engine never lists one; a favourite is still kept, and
 * a product change finds no engine object to update (null, as the caller expects then).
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
        return null;
    }
}
