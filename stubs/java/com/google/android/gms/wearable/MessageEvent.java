// Stand-in for Google Play services Wearable: com.google.android.gms.wearable.MessageEvent (not served by any registry).
package com.google.android.gms.wearable;

/**
 * A message received from a node.
 */
public interface MessageEvent {
    String getPath();

    byte[] getData();

    String getSourceNodeId();
}
