// Stand-in for Google Play services Wearable: com.google.android.gms.wearable.Node (not served by any registry).
package com.google.android.gms.wearable;

/**
 * A device of the wearable network.
 */
public interface Node {
    String getId();

    boolean isNearby();
}
