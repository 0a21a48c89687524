package com.teltevio.commons.friends;

import com.teltevio.commons.items.IRecipeQueryResult;
import com.teltevio.commons.items.RecipeForList;

import java.util.ArrayList;
import java.util.List;

public class FriendsRecipeQueryResult implements IRecipeQueryResult<RecipeForList> {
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

    public int fromNdx() {
        return _fromNdx;
    }

    public int getTotalRecipesFound() {
        return _totalRecipesFound;
    }

    public List<RecipeForList> getRecipes() {
        return _recipes;
    }

    public int findRecipeNdx(int recipeId) {
        for (int ndx = 0; ndx < _recipes.size(); ndx++) {
            if (_recipes.get(ndx).getId() == recipeId)
                return ndx;
        }
        return -1;
    }

    public boolean wasAppended() {
        return false;
    }

    public boolean isRefresh() {
        return false;
    }
}
