package com.teltevio.commons.items;

/** A page of recipes found by a search (local or web recipes). */
public interface IRecipeQueryResult<T> {
    boolean isRefresh();
}
