/*
 * Holds the display settings for a map annotation: title and subtitle, level, icon, colours,
 * overlay alpha and border colour, centre offsets, and the layouts it supports. Lombok generates
 * the accessors, equals, hashCode and toString. The full constructor turns a pipe-separated layout
 * string into LayoutType values.
 */
package com.calvalio.CTPM.model.cpp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Data
@EqualsAndHashCode
public class MapLayerAnnotationInfo implements Serializable {
    private static final long serialVersionUID = -1073949353307640105L;
    public enum LayoutType {
        LEVEL,
        PIN,
        RESERVE,
        DEFAULT,
        SAVED_LOCATION,
        SAVED_LOCATION_SMALL
    }

    @Getter @Setter private String title;
    @Getter @Setter private String subtitle;
    @Getter @Setter private double level;
    @Getter @Setter private String icon;
    @Getter @Setter private int color;
    @Getter @Setter private int iconColor;
    @Getter @Setter private double overlayAlpha;
    @Getter @Setter private int overlayBorderColor;
    @Getter @Setter private int centerOffsetX;
    @Getter @Setter private int centerOffsetY;
    @Getter @Setter private List<LayoutType> supportedLayouts = new ArrayList<LayoutType>();

    @SuppressWarnings("unused")
    public MapLayerAnnotationInfo() {
    }

    /**
     * supportedLayouts must be non-null, since it is split straight away; the other arguments are
     * stored as given.
     */
    public MapLayerAnnotationInfo(String title, String subtitle, double level, String icon, int color, int iconColor, double overlayAlpha, int overlayBorderColor, int centerOffsetX, int centerOffsetY, String supportedLayouts) {
        this.title = title;
        this.subtitle = subtitle;
        this.level = level;
        this.icon = icon;
        this.color = color;
        this.iconColor = iconColor;
        this.overlayAlpha = overlayAlpha;
        this.overlayBorderColor = overlayBorderColor;
        this.centerOffsetX = centerOffsetX;
        this.centerOffsetY = centerOffsetY;

        // Tokens match case-insensitively and unknown ones are skipped, so "PIN|level|foo" yields
        // [PIN, LEVEL]. A repeated token is added again. This loop never produces DEFAULT or
        // SAVED_LOCATION_SMALL.
        for (String layout : supportedLayouts.split("\\|")) {
            if ("level".equalsIgnoreCase(layout)) {
                this.supportedLayouts.add(LayoutType.LEVEL);
            } else if ("pin".equalsIgnoreCase(layout)) {
                this.supportedLayouts.add(LayoutType.PIN);
            } else if ("reserve".equalsIgnoreCase(layout)) {
                this.supportedLayouts.add(LayoutType.RESERVE);
            } else if ("saved-location".equalsIgnoreCase(layout)) {
                this.supportedLayouts.add(LayoutType.SAVED_LOCATION);
            }
        }

        // If no token matched, as with "foo|bar", the list falls back to [DEFAULT], so this
        // constructor never leaves it empty.
        if (this.supportedLayouts.size() == 0) {
            this.supportedLayouts.add(LayoutType.DEFAULT);
        }
    }

    /**
     * Limits equality to MapLayerAnnotationInfo instances, for use by the Lombok-generated equals.
     */
    public boolean canEqual(Object o) {
        return o instanceof MapLayerAnnotationInfo;
    }
}
