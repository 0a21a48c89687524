/*
 * Holds a slice of recipes starting at fromNdx, together with the total number of recipes found;
 * only the recipes have a getter.
 */
package com.teltevio.commons.friends;

import com.teltevio.commons.items.RecipeForList;

import java.util.ArrayList;
import java.util.List;

public class FriendsRecipeQueryResult {
    private int _fromNdx;
    private int _totalRecipesFound;
    private List<RecipeForList> _recipes = new ArrayList<>();

    public FriendsRecipeQueryResult() {
    }

    public FriendsRecipeQueryResult(int fromNdx, int totalRecipesFound, List<RecipeForList> recipes) {
        _fromNdx = fromNdx;
        _totalRecipesFound = totalRecipesFound;
        _recipes = recipes;
    }

    public List<RecipeForList> getRecipes() {
        return _recipes;
    }
}
