/*
 * Stand-in for the native transit engine (libtransitBgtfs), which cannot run on this machine.
 * Robolectric shadow answering the native methods of model.cpp.NearbyRoute: the route of a
 * handle, a change of direction (departures counted for the new one) and favourites.
 */
package com.calvalio.CTPM.shadows;

import com.calvalio.CTPM.model.cpp.NearbyRoute;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NearbyRoute.class)
public class ShadowNearbyRoute {

    @Implementation
    protected static NearbyRoute createFromCppRef(long ref) {
        TransitEngine e = TransitEngine.get();
        EngineObjects.RouteHandle h = e.handle(ref, EngineObjects.RouteHandle.class);
        if (h != null) return EngineObjects.nearbyRoute(h.at);
        EngineObjects.RecipeHandle recipe = e.handle(ref, EngineObjects.RecipeHandle.class);
        return recipe != null ? EngineObjects.route(recipe.route) : null;
    }

    @Implementation
    protected NearbyRoute changeDirection(long _ref, int index) {
        TransitEngine e = TransitEngine.get();
        EngineObjects.RouteHandle h = e.handle(_ref, EngineObjects.RouteHandle.class);
        if (h == null || index < 0 || index >= h.at.directions.size()) return null;
        e.chooseDirection(h.at.route.id, index);
        // The departures of the new direction are counted from now.
        TransitEngine.NearbyRouteAt at = e.nearbyRoute(h.at.route, h.at.lat, h.at.lng, e.now());
        if (at == null) return null;
        at.currentDirection = Math.min(index, at.directions.size() - 1);
        h.at = at;
        return EngineObjects.nearbyRoute(at);
    }

    @Implementation
    protected void setFavorite(long _ref, boolean isFavorite) {
        TransitEngine e = TransitEngine.get();
        EngineObjects.RouteHandle h = e.handle(_ref, EngineObjects.RouteHandle.class);
        if (h == null) return;
        synchronized (e) {
            if (isFavorite) e.favoriteRoutes.add(h.at.route.id);
            else e.favoriteRoutes.remove(h.at.route.id);
        }
    }
}
