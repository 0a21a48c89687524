/*
 * Int-keyed map over a HashMap of boxed keys. get returns null for a missing key, and removing an
 * absent key does nothing.
 */
package com.teltevio.commons.utils;

import java.util.HashMap;

public class SparseArray<E> {
    private final HashMap<Integer, E> _values = new HashMap<>();

    public void put(int key, E value) {
        _values.put(key, value);
    }

    public E get(int key) {
        return _values.get(key);
    }

    public void remove(int key) {
        _values.remove(key);
    }

    public void clear() {
        _values.clear();
    }
}
