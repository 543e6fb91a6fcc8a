// Stand-in for Firebase Realtime Database: com.google.firebase.database.ValueEventListener (not served by any registry).
package com.google.firebase.database;

/**
 * Told the whole value at a location, at once and after each change below it.
 */
public interface ValueEventListener {
    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
