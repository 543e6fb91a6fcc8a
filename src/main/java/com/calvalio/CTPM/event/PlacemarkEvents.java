/*
 * Defines two events that pair a placemark with a long timestamp. The classes have the same fields
 * and differ only by type, so receivers choose between them by class.
 */
package com.calvalio.CTPM.event;

import com.calvalio.CTPM.model.cpp.Placemark;

/**
 * Events for a placemark.
 */
public class PlacemarkEvents {

    public static class PlacemarkUpdate {
        public final Placemark placemark;
        public final long timestamp;

        public PlacemarkUpdate(Placemark placemark, long timestamp) {
            this.placemark = placemark;
            this.timestamp = timestamp;
        }
    }

    public static class PlacemarkStamped {
        public final Placemark placemark;
        public final long timestamp;

        public PlacemarkStamped(Placemark placemark, long timestamp) {
            this.placemark = placemark;
            this.timestamp = timestamp;
        }
    }
}
