// Stand-in for Firebase Realtime Database: com.google.firebase.database.ChildEventListener (not served by any registry).
package com.google.firebase.database;

/**
 * Told of each child of a location: added (all existing ones at once), changed, removed.
 * previousChildName is the key of the child before it in key order, or null for the first.
 */
public interface ChildEventListener {
    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);
}
