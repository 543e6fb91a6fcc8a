/*
 * A serializable map layer that owns a list of placemarks. The full constructor converts the
 * update time to Unix milliseconds and links each placemark back to this layer. isCached compares
 * that time with the update interval. Equality and hashing use only the id, and toString shows
 * only the id, name and serviceId.
 */
package com.calvalio.CTPM.model.cpp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@ToString(onlyExplicitlyIncluded = true)
public class MapLayer implements Serializable {
    private static final long serialVersionUID = -1564334255747790268L;
    private List<MapLayerPlacemark> placemarks = new ArrayList<>();
    @EqualsAndHashCode.Include
    @ToString.Include
    private int id;
    @ToString.Include
    private String name;
    @ToString.Include
    private String serviceId;
    private int annotationZoomLevel;
    private int overlayZoomLevel;
    /**
     * Read in seconds: isCached multiplies it by 5,000 ms, which spans five intervals.
     */
    private int updateInterval;
    /**
     * Milliseconds since 1970. A value of 0 means no update is known.
     */
    private long lastUpdate;
    private int color;
    private String logo;
    private String accountUrl;
    private String passwordRecoveryUrl;

    public MapLayer() {
    }

    public MapLayer(int id, String name, String serviceId, MapLayerPlacemark[] placemarks,
                    int updatePeriod, int annotationLevel, int overlayLevel,
                    long lastUpdateSince2001InSeconds, int color, String logo,
                    String accountMaintenanceURL, String passwordResetURL) {
        this.id = id;
        this.name = name;
        this.serviceId = serviceId;
        this.annotationZoomLevel = annotationLevel;
        this.overlayZoomLevel = overlayLevel;
        this.updateInterval = updatePeriod;
        // Stored as milliseconds since 1970, as isCached and the subtitles read it (the 2001
        // reference date is 978,307,200 s after 1970); 0 stays 0, no update known.
        this.lastUpdate = lastUpdateSince2001InSeconds > 0 ? (lastUpdateSince2001InSeconds + 978307200L) * 1000 : 0;
        this.color = color;
        this.logo = logo;
        this.accountUrl = accountMaintenanceURL;
        this.passwordRecoveryUrl = passwordResetURL;
        // A null array keeps the empty default list.
        if (placemarks != null) {
            this.placemarks = new ArrayList<>(placemarks.length);
            for (MapLayerPlacemark mapLayerPlacemark : placemarks) {
                this.placemarks.add(mapLayerPlacemark);
                // Each placemark gets a back reference to this layer. A null element is added to
                // the list and then throws a NullPointerException here.
                mapLayerPlacemark.setParent(this);
            }
        }
    }

    /**
     * All other fields stay zero or null, so lastUpdate is 0 and isCached returns true.
     */
    public MapLayer(String serviceId, String name) {
        this.serviceId = serviceId;
        this.name = name;
    }

    public boolean isCached() {
        // With updateInterval 60, the window is 300,000 ms. The method returns true once the last
        // update is more than five minutes old, and also whenever lastUpdate is 0.
        return lastUpdate < (System.currentTimeMillis() - updateInterval * 5_000);
    }
}
