/*
 * Parameters for a web recipe search: a starting index, keywords, the site ids to search, a
 * language and a sort field. The no-argument constructor leaves numbers at 0 and references null.
 */
package com.teltevio.commons.websearch;

import com.teltevio.commons.items.RecipeSortFields;

public class WebRecipeSearchQuery {
    private int _fromNdx;
    private String _keywords;
    private int[] _siteIds;
    private String _lang;
    private RecipeSortFields _sort;

    public WebRecipeSearchQuery() {
    }

    public WebRecipeSearchQuery(int fromNdx, String keywords, int[] siteIds, String lang, RecipeSortFields sort) {
        _fromNdx = fromNdx;
        _keywords = keywords;
        // The array is kept by reference, so changes the caller makes later show through
        // getSiteIds.
        _siteIds = siteIds;
        _lang = lang;
        _sort = sort;
    }

    public int getFromNdx() {
        return _fromNdx;
    }

    public String getKeywords() {
        return _keywords;
    }

    public int[] getSiteIds() {
        return _siteIds;
    }

    public RecipeSortFields getSort() {
        return _sort;
    }
}
