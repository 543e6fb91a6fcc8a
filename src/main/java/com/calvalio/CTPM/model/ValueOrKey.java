/*
 * Wraps either a value or a string key, depending on the constructor used, and hashes and compares
 * by whichever one is present.
 */
package com.calvalio.CTPM.model;

public class ValueOrKey<T> {
    private T value;
    private String key;
    public String getKey() { return key; }
    public T getValue() { return value; }

    public ValueOrKey(String key) {
        this.key = key;
    }

    public ValueOrKey(T value) {
        this.value = value;
    }

    public boolean hasValue() {
        return value != null;
    }

    @Override
    public int hashCode() {
        return hasValue() ? value.hashCode() : key.hashCode();
    }

    /**
     * An instance holding a value never equals one holding only a key, even when that key belongs
     * to the value.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ValueOrKey)) {
            return false;
        }

        ValueOrKey that = (ValueOrKey) o;
        if (hasValue() && that.hasValue()) {
            return that.value.equals(value);
        } else if (!hasValue() && !that.hasValue()) {
            return that.key.equals(key);
        } else {
            return false;
        }
    }
}
