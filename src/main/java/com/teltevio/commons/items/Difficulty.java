/*
 * Difficulty levels, each with the int value it is stored and encoded by; fromValue maps 0 to 5
 * back to a constant and throws IllegalArgumentException for any other number.
 */
package com.teltevio.commons.items;

/** Stored by value. */
public enum Difficulty {
    NONE(0),
    VERY_EASY(1),
    EASY(2),
    AVERAGE(3),
    DIFFICULT(4),
    VERY_DIFFICULT(5);

    private final int _val;

    Difficulty(int val) {
        _val = val;
    }

    public int getVal() {
        return _val;
    }

    public static Difficulty fromValue(int val) {
        for (Difficulty v : values()) {
            if (v._val == val)
                return v;
        }
        throw new IllegalArgumentException("No Difficulty of value " + val);
    }
}
