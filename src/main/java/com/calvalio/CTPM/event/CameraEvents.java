/*
 * Defines events for changes to the map camera: a new position, the start and end of movement, a
 * zoom level, a map type change with an int reason, and a new set of map layers. CameraStarted and
 * CameraIdle carry no data and are told apart by type alone.
 */
package com.calvalio.CTPM.event;

import com.google.android.gms.maps.model.CameraPosition;
import com.calvalio.CTPM.model.cpp.MapLayer;

/**
 * Events for the map container (camera position).
 */
public class CameraEvents {

    public static class CameraMoved {
        public final CameraPosition position;

        public CameraMoved(CameraPosition position) {
            this.position = position;
        }
    }

    public static class CameraStarted {

    }

    public static class CameraIdle {

    }

    public static class ZoomChanged {
        public final float zoom;

        public ZoomChanged(float zoom) {
            this.zoom = zoom;
        }
    }

    public static class MapTypeChanged {
        public final int reason;

        public MapTypeChanged(int reason) {
            this.reason = reason;
        }
    }

    public static class MapLayersChanged {
        public final MapLayer[] layers;

        public MapLayersChanged(MapLayer[] layers) {
            this.layers = layers;
        }
    }
}
