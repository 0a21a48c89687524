package com.teltevio.commons.utils;

import java.util.Arrays;

public class SparseArray<E> {
    private int[] _keys = new int[10];
    private Object[] _values = new Object[10];
    private int _size;

    public void put(int key, E value) {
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

    @SuppressWarnings("unchecked")
    public E get(int key) {
        int i = Arrays.binarySearch(_keys, 0, _size, key);
        return i >= 0 ? (E) _values[i] : null;
    }

    public void remove(int key) {
        int i = Arrays.binarySearch(_keys, 0, _size, key);
        if (i < 0)
            return;
        System.arraycopy(_keys, i + 1, _keys, i, _size - i - 1);
        System.arraycopy(_values, i + 1, _values, i, _size - i - 1);
        _values[--_size] = null;
    }

    public void clear() {
        Arrays.fill(_values, 0, _size, null);
        _size = 0;
    }
}
