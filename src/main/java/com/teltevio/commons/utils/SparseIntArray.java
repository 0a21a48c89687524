/*
 * Int-to-int map over a HashMap. Plain get returns 0 for a missing key, so a stored 0 and an
 * absent key look the same.
 */
package com.teltevio.commons.utils;

import java.util.HashMap;

public class SparseIntArray {
    private final HashMap<Integer, Integer> _values = new HashMap<>();

    public void put(int key, int value) {
        _values.put(key, value);
    }

    public int get(int key) {
        return get(key, 0);
    }

    public int get(int key, int valueIfKeyNotFound) {
        return _values.getOrDefault(key, valueIfKeyNotFound);
    }
}
