package com.calvalio.CTPM.model.cpp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A sharing system near the user (bikes, cars) with its nearest stations or vehicles, paged
 * through in one cell. Built by the native side.
 */
public class NearbySimpleItems extends NearbyService implements Serializable {
    private static final long serialVersionUID = 3893410623340651786L;

    private int sharingSystemId;
    private String name;
    private String logoImageName;
    private List<MapLayerPlacemark> placemarks = new ArrayList<>();
    private int currentPlacemarkIndex = 0;
    private int topicCount;
    private boolean staleData;

    public NearbySimpleItems() {
        super();
    }

    /**
     * Constructor for a NearbySimpleItems, called by the native side.
     *
     * @param _ref the reference of the c++ object
     * @param _freshness the freshness of the data being provided
     * @param sharingSystemId id of the sharing system, which is also the id of its map layer
     * @param placemarks the stations or vehicles, nearest first
     * @param topicCount number of live topics on the system
     * @param staleData whether the availability data is out of date
     */
    public NearbySimpleItems(long _ref, long _freshness, int sharingSystemId, String name,
            String logoImageName, MapLayerPlacemark[] placemarks, int currentPlacemarkIndex,
            int color, int textColor, int pathColor, int actionRowColor, int topGlossColor,
            int bottomGlossColor, int topicCount, boolean staleData, boolean favorite,
            boolean useWhiteTextColor, int cellHeight, int epsilon, int clusterKey, int clusterId,
            int clusterDimension, int zIndex, float maxVisibleEpsilon, boolean showSubways) {
        // A sharing system has no product index, so 0 is passed.
        super(_ref, _freshness, showSubways, cellHeight, epsilon, clusterKey, clusterId, 0, zIndex,
                clusterDimension, maxVisibleEpsilon, useWhiteTextColor);
        this.sharingSystemId = sharingSystemId;
        this.name = name;
        this.logoImageName = logoImageName;
        // A null array leaves the list empty, and getCurrentPlacemark then returns null.
        if (placemarks != null) {
            Collections.addAll(this.placemarks, placemarks);
        }
        // The index is not checked here; getCurrentPlacemark brings an out-of-range value back to
        // 0.
        this.currentPlacemarkIndex = currentPlacemarkIndex;
        this.color = color;
        // This replaces the text colour that the superclass derived from useWhiteTextColor, so the
        // native value wins.
        this.textColor = textColor;
        this.pathColor = pathColor;
        this.actionRowColor = actionRowColor;
        this.topGlossColor = topGlossColor;
        this.bottomGlossColor = bottomGlossColor;
        this.topicCount = topicCount;
        this.staleData = staleData;
        // This calls the superclass directly. The override would write the value back to the c++
        // object it has just come from.
        super.setFavorite(favorite);
    }

    public int getSharingSystemId() {
        return sharingSystemId;
    }

    public String getName() {
        return name;
    }

    public String getLogoImageName() {
        return logoImageName;
    }

    public List<MapLayerPlacemark> getPlacemarks() {
        return placemarks;
    }

    public int getCurrentPlacemarkIndex() {
        return currentPlacemarkIndex;
    }

    public void setCurrentPlacemarkIndex(int currentPlacemarkIndex) {
        this.currentPlacemarkIndex = currentPlacemarkIndex;
    }

    /**
     * The placemark shown in the cell, null when there is none; an index past the end falls back
     * to the first placemark.
     */
    public MapLayerPlacemark getCurrentPlacemark() {
        if (placemarks.size() == 0) {
            return null;
        }
        // The reset is stored, not only used for this call. For example, with 3 placemarks and
        // index 5, both this result and later getCurrentPlacemarkIndex calls use index 0.
        if (currentPlacemarkIndex >= placemarks.size() || currentPlacemarkIndex < 0) {
            currentPlacemarkIndex = 0;
        }
        return placemarks.get(currentPlacemarkIndex);
    }

    public int getTopicCount() {
        return topicCount;
    }

    public boolean isStaleData() {
        return staleData;
    }

    /**
     * Sets the favorite status of the sharing system, on the c++ object as well
     *
     * @param isFavorite the new favorite status
     */
    @Override
    public void setFavorite(boolean isFavorite) {
        // A copy without a handle, such as a deserialized one, only changes the Java flag.
        if (get_ref() != 0) {
            setFavorite(get_ref(), isFavorite);
        }
        // The Java flag is set after the native one, and it is set even when there is no handle.
        super.setFavorite(isFavorite);
    }

    /**
     * Sharing systems report problems through live topics.
     */
    @Override
    public boolean shouldShowAlertIcon() {
        return topicCount > 0;
    }

    @Override
    public boolean canEqual(Object o) {
        return o instanceof NearbySimpleItems;
    }

    /**
     * The same sharing system is the same item, whatever its placemarks.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof NearbySimpleItems)) {
            return false;
        }
        NearbySimpleItems other = (NearbySimpleItems) o;
        // Identity is the sharing system, not idRef, so a service rebuilt by a new c++ object
        // still matches. hashCode uses the same key.
        return other.canEqual(this) && sharingSystemId == other.sharingSystemId;
    }

    @Override
    public int hashCode() {
        return 59 + sharingSystemId;
    }

    @Override
    public String toString() {
        return "NearbySimpleItems(sharingSystemId=" + sharingSystemId + ", name=" + name
                + ", placemarks=" + placemarks.size() + ")";
    }

    private native void setFavorite(long _ref, boolean isFavorite);
}
