// Stand-in for Google Play services location: com.google.android.gms.location.DetectedActivity (not served by any registry).
package com.google.android.gms.location;

import java.io.Serializable;

/**
 * One kind of motion activity recognition detected, with its confidence (0-100).
 */
public class DetectedActivity implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final int IN_VEHICLE = 0;
    public static final int ON_FOOT = 2;

    private final int type;
    private final int confidence;

    public DetectedActivity(int type, int confidence) {
        this.type = type;
        this.confidence = confidence;
    }

    public int getType() {
        return type;
    }

    public int getConfidence() {
        return confidence;
    }

    @Override
    public String toString() {
        return "DetectedActivity [type=" + type + ", confidence=" + confidence + "]";
    }
}
