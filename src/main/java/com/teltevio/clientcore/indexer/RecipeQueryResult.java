/*
 * Carries the outcome of running a RecipeQuery: the recipe list, counts per folder, tag and
 * source, the filtered and grand totals, and toggle counts. A searcher fills it with either
 * setResults or setFailed. setFailed records the exception and puts in empty collections and zero
 * counts, so lookups still work on a failed result. The list must be set by one of the two before
 * the list-based accessors are used. Lookups by id scan the list linearly, and the paging
 * accessors describe the whole list starting at index zero.
 */
package com.teltevio.clientcore.indexer;

import com.teltevio.commons.items.IRecipeForList;
import com.teltevio.commons.items.IRecipeQueryResult;
import com.teltevio.commons.items.RecipeForList;
import com.teltevio.commons.utils.SparseIntArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecipeQueryResult implements IRecipeQueryResult<RecipeForList> {
    private List<RecipeForList> _recipes;
    private Map<String, Integer> _nbrRecipesBySources;
    private SparseIntArray _nbrRecipesByFolders, _nbrRecipesByTags;
    private RecipeQuery _query;
    private Exception _exception;
    /**
     * setResults stores its filteredRecipes argument in _nbrRecipes. The toggle counts stay 0
     * unless their own setters are called.
     */
    private int _nbrRecipes, _grandTotal, _nbrFav, _nbrWithPics, _nbrNotTried, _nbrTried;

    public RecipeQueryResult(final RecipeQuery query) {
        _query = query;
    }

    /**
     * Stores the references as given and leaves the exception and toggle counts untouched.
     */
    public void setResults(final int grandTotalNbrRecipes, final int filteredRecipes, final List<RecipeForList> recipes,
                           final SparseIntArray nbrRecipesByFolders, final SparseIntArray nbrRecipesByTags,
                           final Map<String, Integer> nbrRecipesBySources) {
        _nbrRecipes = filteredRecipes;
        _recipes = recipes;
        _nbrRecipesByFolders = nbrRecipesByFolders;
        _nbrRecipesByTags = nbrRecipesByTags;
        _nbrRecipesBySources = nbrRecipesBySources;
        _grandTotal = grandTotalNbrRecipes;
    }

    public void setFailed(final Exception exception) {
        _recipes = new ArrayList<>();
        _nbrRecipesByFolders = new SparseIntArray();
        _nbrRecipesByTags = new SparseIntArray();
        _nbrRecipesBySources = new HashMap<>();
        _nbrRecipes = 0;
        _grandTotal = 0;
        _exception = exception;
        _nbrFav = _nbrWithPics = _nbrNotTried = _nbrTried = 0;
    }

    public int getNbrWithPics() {
        return _nbrWithPics;
    }

    public void setNbrWithPics(final int _nbrWithPics) {
        this._nbrWithPics = _nbrWithPics;
    }

    public int getNbrNotTried() {
        return _nbrNotTried;
    }

    public void setNbrNotTried(final int _nbrNotTried) {
        this._nbrNotTried = _nbrNotTried;
    }

    public int getNbrTried() {
        return _nbrTried;
    }

    public void setNbrTried(final int _nbrTried) {
        this._nbrTried = _nbrTried;
    }

    /**
     * Returns the filtered count passed to setResults, which is kept separately from the list size
     * that getTotalRecipesFound reports.
     */
    public int getTotalNbrRecipes() {
        return _nbrRecipes;
    }

    public int getGrandTotal() {
        return _grandTotal;
    }

    public List<RecipeForList> getRecipes() {
        return _recipes;
    }

    public boolean wasAppended() {
        return false;
    }

    public boolean isRefresh() {
        return _query.isRefresh();
    }

    /**
     * Gives 0 while no folder counts have been set.
     */
    public int getNbrRecipesInFolder(final int folderId) {
        if (_nbrRecipesByFolders == null) {
            return 0;
        }
        return _nbrRecipesByFolders.get(folderId);
    }

    public int getNbrRecipesInTag(final int tagId) {
        if (_nbrRecipesByTags == null) {
            return 0;
        }
        return _nbrRecipesByTags.get(tagId);
    }

    /**
     * An unknown source yields a null Integer, which is mapped to 0 instead of being unboxed.
     */
    public int getNbrRecipesInSource(final String source) {
        if (_nbrRecipesBySources == null) {
            return 0;
        }
        final Integer nbrRecipes = _nbrRecipesBySources.get(source);
        if (nbrRecipes == null) {
            return 0;
        }
        return nbrRecipes;
    }

    /**
     * Returns the first recipe with the id, or null if none is in the list.
     */
    public IRecipeForList getRecipe(final int recipeId) {
        for (final IRecipeForList recipe : _recipes) {
            if (recipe.getId() == recipeId) {
                return recipe;
            }
        }
        return null;
    }

    /**
     * Success means only that no exception was recorded, so a result that was never filled also
     * reports true.
     */
    public boolean wasSuccessful() {
        return _exception == null;
    }

    public Exception getException() {
        return _exception;
    }

    public RecipeQuery getQuery() {
        return _query;
    }

    /**
     * Together with wasAppended returning false, this marks every result as a full list from its
     * start.
     */
    public int fromNdx() {
        return 0;
    }

    public int getTotalRecipesFound() {
        return _recipes.size();
    }

    /**
     * Returns the position in the list, or -1 if the id is absent.
     */
    public int findRecipeNdx(final int recipeId) {
        for (int ndx = 0; ndx < _recipes.size(); ndx++) {
            if (_recipes.get(ndx).getId() == recipeId) {
                return ndx;
            }
        }

        return -1;
    }
}
