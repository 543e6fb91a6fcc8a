// Stand-in for Firebase Realtime Database: com.google.firebase.database.DatabaseReference (not served by any registry).
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.List;

/**
 * A location in the database, to read, write and listen to. Writes apply at once; the tasks
 * they return are already successful.
 */
public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, Collections.unmodifiableList(path));
    }

    public DatabaseReference child(String pathString) {
        if (pathString == null) {
            throw new NullPointerException("Can't pass null for argument 'pathString' in child()");
        }
        return new DatabaseReference(database, Keys.parsePath(path, pathString));
    }

    /** A child at a new key that sorts after every key pushed before it. */
    public DatabaseReference push() {
        return child(Keys.pushKey(System.currentTimeMillis()));
    }

    public Task<Void> setValue(Object value) {
        database.tree.set(path, ClassMapper.serialize(value));
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /** The last part of the path, or null at the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    @Override
    public DatabaseReference getRef() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DatabaseReference && ((DatabaseReference) o).database == database && ((DatabaseReference) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        // This gives only the path, such as /a/b; the SDK's toString gives the full URL of the
        // location.
        return "/" + String.join("/", path);
    }
}
