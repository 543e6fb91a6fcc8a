// Stand-in for Firebase Realtime Database: com.google.firebase.database.Query (not served by any registry).
package com.google.firebase.database;

import java.util.List;

/**
 * A location to listen to. Listeners are told on the main looper.
 */
public class Query {
    final FirebaseDatabase database;
    /**
     * A query here is only a path, with no ordering, limits or ranges, unlike the SDK's Query,
     * which can narrow and order what its listeners see.
     */
    final List<String> path;

    Query(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.tree.addValueListener(getRef(), listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.tree.addValueListener(getRef(), listener, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.tree.addChildListener(getRef(), listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        if (listener == null) {
            throw new NullPointerException("listener must not be null");
        }
        database.tree.remove(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        if (listener == null) {
            throw new NullPointerException("listener must not be null");
        }
        database.tree.remove(path, listener);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(database, path);
    }
}
