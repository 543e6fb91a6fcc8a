package com.calvalio.CTPM.conts;

/**
 * Shared preference file name and the keys of the one-time hints stored in it.
 */
public final class AppConstants {
    /**
     * The app's single preference file, the same "Transit" file the rest of the code opens by
     * name.
     */
    public static final String PREFS_NAME = "Transit";

    /**
     * Set once the hint about favourite lines has been shown.
     */
    public static final String FAVORITES_HINT_SHOWN = "favorites_hint_shown";

    /**
     * Set once the hint about favourite sharing systems has been shown.
     */
    public static final String SHARING_SYSTEM_FAVORITE_ALERT = "sharing_system_favorite_alert";

    /**
     * Set once the hint about the favourite Uber card has been shown.
     */
    public static final String UBER_FAVORITE_ALERT = "uber_favorite_alert";

    /**
     * Holds only constants; the private constructor keeps it from being instantiated.
     */
    private AppConstants() {
    }
}
