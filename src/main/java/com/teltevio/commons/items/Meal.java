package com.teltevio.commons.items;

/** The meals of a day, in their order in the day. Stored by value. */
public enum Meal {
    BREAKFAST(0),
    LUNCH(1),
    SNACK(2),
    SUPPER(3),
    OTHER(4);

    public static final Meal[] _values = values();

    private final int _val;

    Meal(int val) {
        _val = val;
    }

    public int getVal() {
        return _val;
    }

    public static Meal fromValue(int val) {
        for (Meal v : _values) {
            if (v._val == val)
                return v;
        }
        throw new IllegalArgumentException("No Meal of value " + val);
    }
}
