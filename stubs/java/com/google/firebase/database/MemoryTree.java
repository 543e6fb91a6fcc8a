// Stand-in for Firebase Realtime Database: the database itself, held in memory (Firebase is not served by any registry).
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * The whole database as one tree of stored values (see {@link ClassMapper}). Writes copy the
 * nodes along their path, so a snapshot taken before a write keeps its value. After each write
 * every listener whose location's value changed is told: value listeners with the new value,
 * child listeners with the children added, changed and removed. Events are posted to the main
 * looper in order, as the SDK raises them there. The ".info" location holds connected = true.
 */
final class MemoryTree {
    private static final Map<String, Object> INFO;

    static {
        TreeMap<String, Object> info = new TreeMap<>(Keys.ORDER);
        // In this stub, .info/connected stays true and serverTimeOffset stays 0 for the life of
        // the process, unlike the SDK, where connected turns false while the client is offline.
        info.put("connected", Boolean.TRUE);
        info.put("serverTimeOffset", 0L);
        INFO = Collections.unmodifiableMap(info);
    }

    private final List<Registration> registrations = new ArrayList<>();
    /**
     * The data lives only in this field, so nothing is sent to a server or kept after the process
     * ends, unlike Firebase, which syncs with its backend.
     */
    private Object root = null;

    static final class Registration {
        final DatabaseReference ref;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        volatile boolean active = true;

        Registration(DatabaseReference ref, ValueEventListener valueListener, ChildEventListener childListener) {
            this.ref = ref;
            this.valueListener = valueListener;
            this.childListener = childListener;
        }
    }

    // ---- reads ----

    synchronized Object get(List<String> path) {
        if (!path.isEmpty() && path.get(0).equals(".info")) {
            return valueAt(INFO, path.subList(1, path.size()));
        }
        return valueAt(root, path);
    }

    private static Object valueAt(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    // ---- writes ----

    void set(List<String> path, Object storedValue) {
        checkWritable(path);
        List<Runnable> events;
        synchronized (this) {
            Object before = root;
            root = withValue(root, path, 0, storedValue);
            // Nothing here is ever refused or cancelled: no write fails and onCancelled is never
            // called, whereas the SDK cancels listeners when, for example, security rules deny a
            // read.
            events = eventsFor(before, root);
        }
        post(events);
    }

    private static void checkWritable(List<String> path) {
        if (!path.isEmpty() && path.get(0).equals(".info")) {
            throw new DatabaseException("Invalid write location: /" + String.join("/", path));
        }
    }

    /** A copy of node with the value at path replaced; empty maps are pruned. */
    private static Object withValue(Object node, List<String> path, int depth, Object value) {
        if (depth == path.size()) {
            return value;
        }
        TreeMap<String, Object> copy = new TreeMap<>(Keys.ORDER);
        if (node instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                copy.put((String) entry.getKey(), entry.getValue());
            }
        }
        String key = path.get(depth);
        Object child = withValue(copy.get(key), path, depth + 1, value);
        if (child == null) {
            copy.remove(key);
        } else {
            copy.put(key, child);
        }
        return copy.isEmpty() ? null : copy;
    }

    // ---- listeners ----

    Registration addValueListener(DatabaseReference ref, ValueEventListener listener, boolean once) {
        final Registration registration = new Registration(ref, listener, null);
        final DataSnapshot snapshot;
        synchronized (this) {
            snapshot = new DataSnapshot(ref, get(ref.path));
            if (!once) {
                registrations.add(registration);
            }
        }
        post(Collections.singletonList(() -> {
            if (registration.active) {
                listener.onDataChange(snapshot);
            }
            if (once) {
                registration.active = false;
            }
        }));
        return registration;
    }

    Registration addChildListener(DatabaseReference ref, ChildEventListener listener) {
        Registration registration = new Registration(ref, null, listener);
        List<Runnable> events = new ArrayList<>();
        synchronized (this) {
            registrations.add(registration);
            childEvents(registration, null, get(ref.path), events);
        }
        post(events);
        return registration;
    }

    synchronized void remove(List<String> path, Object listener) {
        for (Registration registration : new ArrayList<>(registrations)) {
            if (registration.ref.path.equals(path) && (registration.valueListener == listener || registration.childListener == listener)) {
                registration.active = false;
                registrations.remove(registration);
            }
        }
    }

    private List<Runnable> eventsFor(Object before, Object after) {
        List<Runnable> events = new ArrayList<>();
        for (final Registration registration : registrations) {
            Object oldValue = valueAt(before, registration.ref.path);
            Object newValue = valueAt(after, registration.ref.path);
            if (Objects.equals(oldValue, newValue)) {
                continue;
            }
            if (registration.valueListener != null) {
                final DataSnapshot snapshot = new DataSnapshot(registration.ref, newValue);
                events.add(() -> {
                    if (registration.active) {
                        registration.valueListener.onDataChange(snapshot);
                    }
                });
            } else {
                childEvents(registration, oldValue, newValue, events);
            }
        }
        return events;
    }

    private static void childEvents(final Registration registration, Object oldValue, Object newValue, List<Runnable> events) {
        final ChildEventListener listener = registration.childListener;
        Map<?, ?> oldChildren = oldValue instanceof Map ? (Map<?, ?>) oldValue : Collections.emptyMap();
        Map<?, ?> newChildren = newValue instanceof Map ? (Map<?, ?>) newValue : Collections.emptyMap();
        for (Map.Entry<?, ?> entry : oldChildren.entrySet()) {
            if (!newChildren.containsKey(entry.getKey())) {
                final DataSnapshot snapshot = new DataSnapshot(registration.ref.child((String) entry.getKey()), entry.getValue());
                events.add(() -> {
                    if (registration.active) listener.onChildRemoved(snapshot);
                });
            }
        }
        String previous = null;
        for (Map.Entry<?, ?> entry : newChildren.entrySet()) {
            final String key = (String) entry.getKey();
            final String previousKey = previous;
            final DataSnapshot snapshot = new DataSnapshot(registration.ref.child(key), entry.getValue());
            if (!oldChildren.containsKey(key)) {
                events.add(() -> {
                    if (registration.active) listener.onChildAdded(snapshot, previousKey);
                });
            } else if (!Objects.equals(oldChildren.get(key), entry.getValue())) {
                events.add(() -> {
                    if (registration.active) listener.onChildChanged(snapshot, previousKey);
                });
            }
            previous = key;
        }
    }

    private static void post(List<Runnable> events) {
        if (events.isEmpty()) {
            return;
        }
        Looper main = Looper.getMainLooper();
        // With no main looper, as in a plain JVM test, this stub runs the events at once on the
        // calling thread, before set or the add call returns; the Android SDK instead delivers
        // them on the main thread.
        if (main == null) {
            for (Runnable event : events) {
                event.run();
            }
            return;
        }
        Handler handler = new Handler(main);
        for (Runnable event : events) {
            handler.post(event);
        }
    }
}
