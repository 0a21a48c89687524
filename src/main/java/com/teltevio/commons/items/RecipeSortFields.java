package com.teltevio.commons.items;

/** The sort orders of a recipe search; the value is what the servers receive. */
public enum RecipeSortFields {
    Relevance(0),
    Title(1),
    CreationDate(2),
    Rating(3);

    private final int _val;

    RecipeSortFields(int val) {
        _val = val;
    }

    public int getVal() {
        return _val;
    }
}
