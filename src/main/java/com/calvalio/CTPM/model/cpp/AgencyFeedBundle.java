/*
 * Value object for one downloadable bundle of transit feeds. Lombok generates read-only getters,
 * equals, hashCode, toString and an empty constructor, so instances built by the full constructor
 * stay fixed. That constructor maps its parameters onto fields and turns the raw coordinates into
 * a map position.
 */
package com.calvalio.CTPM.model.cpp;

import com.google.android.gms.maps.model.LatLng;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
public class AgencyFeedBundle {
    private int id;
    private String name;
    private long packageSize;
    private boolean downloaded;
    private boolean downloading;
    private int feedCount;
    private String[] feedsNames;
    private TransitMode[] transitMode;
    private boolean closest;
    private LatLng position;

    public AgencyFeedBundle(
            int bundleID,
            String bundleName,
            long packageSize,
            boolean downloaded,
            int feedsNum,
            String[] feedsNames,
            TransitMode[] transitModes,
            boolean closest,
            double latitude,
            double longitude) {
        this.id = bundleID;
        this.name = bundleName;
        this.packageSize = packageSize;
        this.downloaded = downloaded;
        this.feedCount = feedsNum;
        // Both arrays are stored as passed, not copied, so the getters hand back the caller's own
        // arrays.
        this.feedsNames = feedsNames;
        this.transitMode = transitModes;
        this.closest = closest;
        // LatLng clamps latitude to the range -90 to 90 and wraps longitude into -180 to 180.
        this.position = new LatLng(latitude, longitude);
    }
}
