/*
 * Holds one page or a merged set of web recipe search results, together with per-site recipe
 * counts. A first page (offset 0) is stretched to the full total with null slots. Later pages are
 * then written into those slots by mergePartialResult, so the list index matches the global result
 * position. Facets are kept both as a list and as a site-id to count map for lookups.
 */
package com.teltevio.clientcore.web;

import com.teltevio.commons.items.IRecipeQueryResult;
import com.teltevio.commons.websearch.WebRecipe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebQueryResult implements IRecipeQueryResult<WebRecipe> {

    public static class WebsiteFacet {
        public final int _siteId;
        public final int _recipeCount;

        public WebsiteFacet(int siteId, int recipeCount) {
            _siteId = siteId;
            _recipeCount = recipeCount;
        }
    }

    /**
     * Offset of this result's first recipe within the whole result set, where 0 marks a first
     * page.
     */
    private int _fromNdx = 0;
    private int _totalRecipesFound;
    private List<WebRecipe> _recipes;
    private List<WebsiteFacet> _websitesFacets;
    /**
     * Built from the facet list. For a duplicate site id, the later facet's count wins.
     */
    private Map<Integer, Integer> _webSitesFacetsLookup;
    /**
     * Set once any page has been merged, and left out of serialization.
     */
    private transient boolean _wasAppended;

    /**
     * An empty result with offset 0 and null facets, so facet getters return null.
     */
    public WebQueryResult() {
        _recipes = new ArrayList<>();
    }

    public WebQueryResult(int fromNdx, int totalRecipesFound, List<WebRecipe> recipes, List<WebsiteFacet> websitesFacets) {
        _fromNdx = fromNdx;
        _totalRecipesFound = totalRecipesFound;
        _websitesFacets = websitesFacets;

        // The facet list must be non-null here, or this throws a NullPointerException.
        _webSitesFacetsLookup = new HashMap<>(_websitesFacets.size());
        for (WebsiteFacet facet : _websitesFacets) {
            _webSitesFacetsLookup.put(facet._siteId, facet._recipeCount);
        }

        // A first page is padded with nulls up to the total so later pages can be merged in place
        if (fromNdx == 0 && recipes.size() != totalRecipesFound) {
            _recipes = new ArrayList<>(totalRecipesFound);
            _recipes.addAll(recipes);
            // Example: a total of 50 with a first page of 20 adds 30 nulls, giving 50 slots.
            _recipes.addAll(Collections.nCopies(totalRecipesFound - recipes.size(), null));
        } else {
            _recipes = recipes;
        }
    }

    public void mergePartialResult(WebQueryResult pageResult) {
        // Only a first page, which is padded to the total, can receive other pages.
        if (fromNdx() != 0) {
            throw new UnsupportedOperationException("Tentative de merge de 2 résultats partiels.");
        }

        // Example: a page at offset 20 holding 20 recipes gives endNdx 40, so slots 20 to 39 are
        // overwritten. Slots beyond this list's size make set throw.
        final int endNdx = pageResult.getRecipes().size() + pageResult.fromNdx();

        int rcpResultNdx = 0;
        final List<WebRecipe> recipes = pageResult.getRecipes();
        for (int ndx = pageResult.fromNdx(); ndx < endNdx; ++ndx) {
            _recipes.set(ndx, recipes.get(rcpResultNdx));
            ++rcpResultNdx;
        }
        _wasAppended = true;
    }

    public int fromNdx() {
        return _fromNdx;
    }

    public int getTotalRecipesFound() {
        return _totalRecipesFound;
    }

    /**
     * Linear scan that skips unfilled null slots and returns the global index of the first match,
     * or -1 when none is found.
     */
    public int findRecipeNdx(int recipeId) {
        final int count = _recipes.size();

        for (int ndx = 0; ndx < count; ndx++) {
            WebRecipe rcp = _recipes.get(ndx);
            if (rcp != null) {
                if (rcp.getId() == recipeId)
                    return ndx;
            }
        }
        return -1;
    }

    public List<WebRecipe> getRecipes() {
        return _recipes;
    }

    public boolean wasAppended() {
        return _wasAppended;
    }

    @Override
    public boolean isRefresh() {
        return false;
    }


    public List<WebsiteFacet> getWebsitesFacets() {
        return _websitesFacets;
    }

    public Map<Integer, Integer> getWebSitesFacetsLookup() {
        return _webSitesFacetsLookup;
    }
}
