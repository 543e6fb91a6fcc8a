// Stand-in for Firebase Realtime Database: com.google.firebase.database.FirebaseDatabase (not served by any registry).
package com.google.firebase.database;

import java.util.Collections;

/**
 * The database. There is no server: the data lives in memory for as long as the process (see
 * {@link MemoryTree}), and the client is always connected.
 */
public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    final MemoryTree tree = new MemoryTree();

    private FirebaseDatabase() {
    }

    /**
     * Unlike the SDK, this works with no FirebaseApp initialized.
     */
    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, Keys.parsePath(Collections.<String>emptyList(), path));
    }
}
