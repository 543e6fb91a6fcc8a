/*
 * Carries the display data for one leg row: timing text, one or two info blocks, icon, alert
 * level, color and a native route handle. The long constructor groups the primary fields, and the
 * optional secondary fields, into LegInfoViewModel objects, while the Bundle constructor builds a
 * blank placeholder. getRoute turns the handle into a route on demand, and finalize releases it.
 */
package com.calvalio.CTPM.model.cpp.riding;

import android.graphics.Color;
import android.os.Bundle;

import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.util.FinalizeDispatcher;
import com.calvalio.CTPM.util.NumberFormatUtils;

public class LegViewModel {
    public enum ImageType {
        FAVORITE, LOCAL
    }

    public enum ServiceAlertType {
        NONE, INFO, WARNING
    }

    public String title;
    public boolean expanded;
    public String departure;
    public String arrival;
    public LegInfoViewModel primaryInfo;
    public LegInfoViewModel secondaryInfo;
    public String subtitle;
    public String iconName;
    public ImageType imageType;
    public ServiceAlertType alertType;
    public int color;
    public long routeRef;
    public boolean realTime;

    public LegViewModel(String title, boolean expanded, String departure, String arrival, String subtitle, String iconName,
                        int imageType, int color, int alertType, long routeRef, boolean realTime,
                        String primaryTitle, String primarySubtitle, String primaryDuration, String primaryIcon, boolean primaryAlignRight, boolean primaryBold, int primaryFrameColor, boolean primaryShowRealTimeIcon, boolean primaryIsSpecial,
                        String exprimaryTitle, String exprimarySubtitle, String exprimaryDuration, String exprimaryIcon, boolean exprimaryAlignRight, boolean exprimaryBold, int exprimaryFrameColor, boolean exprimaryShowRealTimeIcon, boolean exprimaryIsSpecial) {
        this.title = title;
        this.expanded = expanded;
        this.departure = departure;
        this.arrival = arrival;
        primaryInfo = new LegInfoViewModel(primaryTitle, primarySubtitle, primaryDuration, primaryIcon, primaryAlignRight, primaryBold, primaryFrameColor, primaryShowRealTimeIcon, primaryIsSpecial);
        // The secondary block exists only if at least one of its title, subtitle or duration is
        // non-null; otherwise secondaryInfo stays null.
        if (exprimaryTitle != null || exprimarySubtitle != null || exprimaryDuration != null) {
            secondaryInfo = new LegInfoViewModel(exprimaryTitle, exprimarySubtitle, exprimaryDuration, exprimaryIcon, exprimaryAlignRight, exprimaryBold, exprimaryFrameColor, exprimaryShowRealTimeIcon, exprimaryIsSpecial);
        }
        this.subtitle = subtitle;
        this.iconName = iconName;
        // Unlike imageType, this index is unchecked, so alertType must be 0 to 2.
        this.alertType = ServiceAlertType.values()[alertType];
        // This runs after iconName is assigned so that the fallback icon is not overwritten. An
        // out-of-range imageType leaves imageType null and keeps the icon as given.
        if (imageType >= 0 && imageType < ImageType.values().length) {
            this.imageType = ImageType.values()[imageType];
            if (this.imageType == ImageType.FAVORITE && NumberFormatUtils.isEmpty(iconName)) {
                this.iconName = "pin-location-small-icon-generic";
            }
        }
        this.color = color;
        this.routeRef = routeRef;
        this.realTime = realTime;
    }

    public LegViewModel(Bundle extras) {
        if(extras != null && extras.containsKey("service")) {
            NearbyRoute route = (NearbyRoute) extras.getSerializable("service");
            if(route != null) {
                this.color = route.getColor();
            }
        }
        // Single-space text fills both info blocks and the subtitle, so the placeholder row
        // carries non-empty text rather than nulls.
        this.primaryInfo = new LegInfoViewModel(null, " ", " ", null, false, false, Color.BLACK, false, false);
        this.subtitle = " ";
        this.secondaryInfo = new LegInfoViewModel(null, " ", " ", null, false, false, Color.BLACK, false, false);
    }

    public NearbyRoute getRoute() {
        // Builds a new NearbyRoute from the handle on each call; a handle of 0 gives null.
        return this.routeRef != 0 ? NearbyRoute.fromCppRef(this.routeRef) : null;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            if (routeRef != 0) FinalizeDispatcher.dispatchFinalize(routeRef);
        } finally {
            super.finalize();
        }
    }

}
