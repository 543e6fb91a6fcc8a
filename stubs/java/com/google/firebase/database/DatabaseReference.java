// Stand-in for Firebase Realtime Database: com.google.firebase.database.DatabaseReference (not served by any registry).
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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

    /** Writes each child path given (keys may hold '/') in one change. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<List<String>, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            values.put(Keys.parsePath(Collections.<String>emptyList(), entry.getKey()), ClassMapper.serialize(entry.getValue()));
        }
        database.tree.update(path, values);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /** The last part of the path, or null at the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public DatabaseReference getParent() {
        return path.isEmpty() ? null : new DatabaseReference(database, path.subList(0, path.size() - 1));
    }

    public DatabaseReference getRoot() {
        return new DatabaseReference(database, Collections.<String>emptyList());
    }

    public FirebaseDatabase getDatabase() {
        return database;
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
        return "/" + String.join("/", path);
    }
}
