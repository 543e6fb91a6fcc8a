package com.calvalio.CTPM.data;

import com.calvalio.CTPM.R;

/**
 * Experiments the engine can switch on. The name is the key passed to
 * TransitLib.isExperimentActivated; the description is the string reported with the stats.
 */
public enum Experiments {
    /**
     * The name must match the engine's experiment key.
     */
    LOCATION_ONBOARDING("location_onboarding", R.string.stats_enter_location_onboarding),
    FAVORITES_ONBOARDING("favorites_onboarding", R.string.stats_enter_favorites_onboarding);

    private final String name;
    private final int description;

    Experiments(String name, int description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    /**
     * A string resource id, not the text itself.
     */
    public int getDescription() {
        return description;
    }
}
