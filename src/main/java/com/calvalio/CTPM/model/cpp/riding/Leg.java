/*
 * Models one leg of a trip: start and end times in milliseconds, end placemarks, a leg kind and
 * the service used, tied to a native handle that is released on finalize. equals and hashCode
 * share the same fields, so legs can serve as set members and map keys. The Uber constructor
 * funnels through the main one.
 */
package com.calvalio.CTPM.model.cpp.riding;

import com.calvalio.CTPM.model.cpp.NearbyService;
import com.calvalio.CTPM.model.cpp.NearbyUber;
import com.calvalio.CTPM.model.cpp.Placemark;
import com.calvalio.CTPM.model.cpp.RouteRepresentation;
import com.calvalio.CTPM.util.FinalizeDispatcher;

import java.io.Serializable;

public class Leg implements Serializable {
    public enum Type {
        WALK, TRANSIT, DRIVE
    }

    private static final long serialVersionUID = 8692373097476085695L;
    /**
     * Because the handle is transient, a deserialized leg has handle 0 and its finalize releases
     * nothing.
     */
    public final transient long _ref;

    public long startTime;
    public long endTime;
    public String shape;

    public Placemark start;
    public Placemark end;

    public Type type;
    public NearbyService service;
    public RouteRepresentation[] otherSerivces;
    public boolean hasRealTime;
    public String price;

    public Leg() {
        _ref = 0;
    }

    public Leg(long _ref, long startTime, long endTime, Placemark start, Placemark end, int type, NearbyService service,
               RouteRepresentation[] otherSerivces, boolean hasRealTime, String shape) {
        this._ref = _ref;
        // The arguments are seconds, and multiplying by 1000 gives milliseconds.
        this.startTime = (long) startTime * 1000L;
        this.endTime = (long) endTime * 1000L;
        this.start = start;
        this.end = end;
        // type indexes Type, so only 0 to 2 are accepted.
        this.type = Type.values()[type];
        this.service = service;
        this.otherSerivces = otherSerivces;
        this.hasRealTime = hasRealTime;
        this.shape = shape;
    }

    public Leg(long departureTime, long tripDuration, Placemark start, Placemark end, int type, NearbyUber service) {
        // Takes departureTime in milliseconds and tripDuration in seconds, and converts both to
        // seconds for the main constructor, which multiplies back. Departure 1000500 ms with
        // duration 600 gives startTime 1000000 and endTime 1600000, dropping the sub-second part.
        this(0, (long) departureTime / 1000L, ((long) departureTime / 1000L) + tripDuration, start, end, type, service, null, true, null);
    }

    public long getDuration() {
        return endTime - startTime;
    }

    public long getWaitDuration(Leg previousLeg) {
        // Returns the gap in milliseconds between the previous leg's end and this leg's start, or
        // 0 when there is no previous leg.
        return previousLeg != null ? startTime - previousLeg.endTime : 0;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            if (_ref != 0) FinalizeDispatcher.dispatchFinalize(_ref);
        } finally {
            super.finalize();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Leg leg = (Leg) o;

        if (startTime != leg.startTime) return false;
        if (endTime != leg.endTime) return false;
        // start is dereferenced without a null check, so it must be set. service, shape, the
        // real-time flag and the handle take no part in equality.
        if (!start.equals(leg.start)) return false;
        if (end != null ? !end.equals(leg.end) : leg.end != null) return false;
        if (type != leg.type) return false;
        return price != null ? price.equals(leg.price) : leg.price == null;
    }

    @Override
    public int hashCode() {
        int result = (int) (startTime ^ (startTime >>> 32));
        result = 31 * result + (int) (endTime ^ (endTime >>> 32));
        result = 31 * result + start.hashCode();
        result = 31 * result + (end != null ? end.hashCode() : 0);
        result = 31 * result + type.hashCode();
        result = 31 * result + (price != null ? price.hashCode() : 0);
        return result;
    }

}
