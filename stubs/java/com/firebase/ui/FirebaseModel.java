// Stand-in for FirebaseUI: com.firebase.ui.FirebaseModel (not served by any registry).
package com.firebase.ui;

/**
 * A model read from the database that remembers the key it was read at.
 */
public interface FirebaseModel {
    String getFirebaseKey();

    void setFirebaseKey(String key);
}
