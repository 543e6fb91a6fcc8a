package com.calvalio.CTPM.util;

/**
 * Map settings shared by the screens.
 */
public class MapDefaults {
    /**
     * The zoom out to which nearby lines are searched for the map centre: farther out, the
     * nearby screen clears its banners and the centre is no longer named.
     */
    public static final float defaultZoom = 13f;

    /**
     * Constants only; the private constructor keeps the class from being instantiated.
     */
    private MapDefaults() {
    }
}
