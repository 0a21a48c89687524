/*
 * Maps each course to a fixed int for storage and back.
 */
package com.teltevio.commons.items;

/** The courses of a meal, in serving order. Stored by value. */
public enum MealService {
    APPETIZER(0),
    STARTER(1),
    MAIN_COURSE(2),
    SIDE_DISH(3),
    DESSERT(4),
    DRINK(5),
    OTHER(6);

    /**
     * Cached once because values() builds a new array on every call; it is public, so callers must
     * not write into it.
     */
    public static final MealService[] _values = values();

    private final int _val;

    MealService(int val) {
        _val = val;
    }

    public int getVal() {
        return _val;
    }

    /**
     * Linear scan of the cached values: fromValue(4) gives DESSERT, and a value with no course,
     * such as 7, throws IllegalArgumentException.
     */
    public static MealService fromValue(int val) {
        for (MealService v : _values) {
            if (v._val == val)
                return v;
        }
        throw new IllegalArgumentException("No MealService of value " + val);
    }
}
