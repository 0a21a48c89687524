package com.teltevio.commons.utils;

import java.util.Arrays;

public class SparseIntArray {
    private int[] _keys = new int[10];
    private int[] _values = new int[10];
    private int _size;

    public void put(int key, int value) {
        int i = Arrays.binarySearch(_keys, 0, _size, key);
        if (i >= 0) {
            _values[i] = value;
            return;
        }
        i = ~i;
        if (_size == _keys.length) {
            _keys = Arrays.copyOf(_keys, _size * 2);
            _values = Arrays.copyOf(_values, _size * 2);
        }
        System.arraycopy(_keys, i, _keys, i + 1, _size - i);
        System.arraycopy(_values, i, _values, i + 1, _size - i);
        _keys[i] = key;
        _values[i] = value;
        _size++;
    }

    public int get(int key) {
        return get(key, 0);
    }

    public int get(int key, int valueIfKeyNotFound) {
        int i = Arrays.binarySearch(_keys, 0, _size, key);
        return i >= 0 ? _values[i] : valueIfKeyNotFound;
    }
}
