package com.calvalio.CTPM.model.cpp;

import com.calvalio.CTPM.util.NumberFormatUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Simple model class for an uber that can be displayed on a map
 */
public class NearbyUber extends NearbyService implements NearbyService.DirectionedService, Serializable {
    @SuppressWarnings("unused")
    private static final long serialVersionUID = -1366983878288891621L;
    private static final String TAG = NearbyUber.class.getSimpleName();

    private List<RouteDirection> directions = new ArrayList<>();

    private int currentDirectionIndex = 0;

    @SuppressWarnings("unused")
    public NearbyUber() {
        super();
    }

    /**
     * Constructor for a NearbyUber.
     * 
     * @param _ref the reference of the c++ object
     * @param _freshness the _freshness of the data being provided
     * @param directions array of {@link RouteDirection}s available at the NearbyUber
     * @param currentDirectionIndex current selected index in {@link #directions}
     * @param epsilon the minimum epsilon at which the NearbyUber should be displayed
     * @param productIndex the initially selected uber product index
     */
    public NearbyUber(long _ref, long _freshness, RouteDirection[] directions,
            int currentDirectionIndex, int epsilon,
            int productIndex,
            int clusterKey, int clusterId,
            int clusterDimension, int zIndex, float maxVisibleEpsilon,
            boolean showSubways) {
        // The fixed 80 and trailing true are passed to the NearbyService constructor; their
        // meaning is defined there.
        super(_ref, _freshness, showSubways, 80, epsilon, clusterKey, clusterId,
                productIndex, zIndex, clusterDimension, maxVisibleEpsilon, true);
        this.currentDirectionIndex = currentDirectionIndex;
        // A null array leaves the list empty rather than failing; null entries are still added,
        // just not labelled.
        if (directions != null)
            for (int x = 0; x < directions.length; x++) {
                RouteDirection direct = directions[x];
                // directions without a global index get one derived from their position
                if (direct != null) {
                    if (NumberFormatUtils.isEmpty(direct.getGlobalDirectionIndex())) {
                        // Example: the third direction with no global index gets "2-uber".
                        direct.setGlobalDirectionIndex(x + "-uber");
                    }
                }
                this.directions.add(direct);
            }
    }

    @Override
    public String toString() {
        return "NearbyUber(directions=" + getDirections() + ", currentDirectionIndex=" + getCurrentDirectionIndex()
                + ")";
    }

    @Override
    public boolean canEqual(Object o) {
        return o instanceof NearbyUber;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof NearbyUber)) {
            return false;
        }
        NearbyUber other = (NearbyUber) o;
        if (!other.canEqual(this)) {
            return false;
        }
        // Both tags read the same static field, so this check always passes and equality rests on
        // the directions list alone.
        String tag = NearbyUber.TAG;
        String otherTag = NearbyUber.TAG;
        if (tag == null ? otherTag != null : !tag.equals(otherTag)) {
            return false;
        }
        List<RouteDirection> directions = getDirections();
        List<RouteDirection> otherDirections = other.getDirections();
        return directions == null ? otherDirections == null : directions.equals(otherDirections);
    }

    @Override
    public int hashCode() {
        // Example: with a null TAG and null directions this yields 59 * 59 = 3481; kept consistent
        // with equals, which also compares only directions.
        int result = 59 + (TAG == null ? 0 : TAG.hashCode());
        List<RouteDirection> directions = getDirections();
        return result * 59 + (directions == null ? 0 : directions.hashCode());
    }

    @Override
    public List<RouteDirection> getDirections() {
        return directions;
    }

    public void setDirections(List<RouteDirection> directions) {
        this.directions = directions;
    }

    @Override
    public int getCurrentDirectionIndex() {
        return currentDirectionIndex;
    }

    public void setCurrentDirectionIndex(int currentDirectionIndex) {
        this.currentDirectionIndex = currentDirectionIndex;
    }

    @Override
    public RouteDirection getCurrentDirection() {
        // An empty list yields null, so callers must handle a missing current direction.
        if (directions.size() == 0) {
            return null;
        }
        // An index past the end is reset to 0 and stored, so this getter can change the object's
        // state.
        if (currentDirectionIndex >= directions.size()) {
            currentDirectionIndex = 0;
        }
        return directions.get(currentDirectionIndex);
    }

    /**
     * Sets the favorite status of the uber object, on the c++ object as well
     * 
     * @param isFavorite the new favorite status
     */
    @SuppressWarnings("unused")
    @Override
    public void setFavorite(boolean isFavorite) {
        // _ref is a long, calling the native function
        setFavorite(super.get_ref(), isFavorite);
        super.setFavorite(isFavorite);
    }

    /**
     * Sets a new index of selected cab product for the uber model object and updates this object
     * from the result
     * 
     * @param index index of the new product to be selected
     */
    public void setSelectedProductIndex(int index) {
        // _ref is a long, calling the native function
        NearbyUber nearby = setSelectedProductIndex(super.get_ref(), index);
        // if the c++ object has been modified, update the managed object
        if (nearby != null) {
            currentDirectionIndex = nearby.currentDirectionIndex;
            // The list is taken by reference from the returned object, not copied.
            directions = nearby.directions;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }


    private native void setFavorite(long _ref, boolean isFavorite);

    private native NearbyUber setSelectedProductIndex(long _ref, int index);

}
