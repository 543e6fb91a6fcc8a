package com.calvalio.CTPM.conts;

/**
 * Timing shared by the handheld and the wearable for nearby updates.
 */
public final class WearableConstants {
    /**
     * Milliseconds between two nearby results pushed to a wearable. It is also how long the
     * handheld waits for the wearable to confirm a result before it stops pushing.
     */
    public static final long UPDATE_INTERVAL = 10000L;

    /**
     * Holds only constants and is never instantiated.
     */
    private WearableConstants() {
    }
}
