package com.teltevio.commons.items;

import java.util.List;

/** A page of recipes found by a search (local, friends' or web recipes). */
public interface IRecipeQueryResult<T> {
    List<T> getRecipes();

    /** Index in the whole result of the first recipe of getRecipes(). */
    int fromNdx();

    int getTotalRecipesFound();

    int findRecipeNdx(int recipeId);

    boolean wasAppended();

    boolean isRefresh();
}
