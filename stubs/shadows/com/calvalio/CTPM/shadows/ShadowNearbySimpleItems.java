/*
 * Stand-in for the native transit engine (libtransitBgtfs), which cannot run on this machine.
 * Robolectric shadow answering the native method of model.cpp.NearbySimpleItems: a sharing
 * system's cell marked as a favourite, kept while the app runs and shown on the next lists.
 */
package com.calvalio.CTPM.shadows;

import com.calvalio.CTPM.model.cpp.NearbySimpleItems;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NearbySimpleItems.class)
public class ShadowNearbySimpleItems {

    @Implementation
    protected void setFavorite(long _ref, boolean isFavorite) {
        TransitEngine e = TransitEngine.get();
        TransitEngine.SharingAt at = e.handle(_ref, TransitEngine.SharingAt.class);
        if (at == null) return;
        synchronized (e) {
            if (isFavorite) e.favoriteSharing.add(at.system.id);
            else e.favoriteSharing.remove(at.system.id);
        }
    }
}
