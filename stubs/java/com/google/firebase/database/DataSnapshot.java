// Stand-in for Firebase Realtime Database: com.google.firebase.database.DataSnapshot (not served by any registry).
package com.google.firebase.database;

/**
 * The value at a location at one moment. getValue(Class) fills a new object's public fields and
 * setters from it (see {@link ClassMapper}).
 */
public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public String getKey() {
        return ref.getKey();
    }

    public Object getValue() {
        return ClassMapper.toPlain(value);
    }

    public <T> T getValue(Class<T> valueType) {
        return ClassMapper.convert(value, valueType);
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + value + " }";
    }
}
