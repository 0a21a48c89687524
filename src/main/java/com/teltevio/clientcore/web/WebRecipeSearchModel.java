/*
 * Holds the current web recipe search criteria (keywords, site id filter, sort field and start
 * index) and posts a change event on the injected bus whenever a setter changes something. Before
 * each post, the sort field is adjusted from the keyword state. It switches to Relevance when
 * keywords first appear, goes back to the last manually chosen sort when keywords are cleared, and
 * falls back to CreationDate when Relevance has no criteria to rank by. toQuery copies this state,
 * plus the configured app language, into a query object.
 */
package com.teltevio.clientcore.web;

import com.teltevio.clientcore.AppConfig;
import com.teltevio.commons.items.RecipeSortFields;
import com.teltevio.commons.websearch.WebRecipeSearchQuery;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public class WebRecipeSearchModel {

    /**
     * The event carries the model itself rather than a copy, so a listener reads the model's state
     * at the moment it handles the event, typically through toQuery.
     */
    public static class WebSearchModelChangeEvent implements IWebModuleEvent {

        public final WebRecipeSearchModel _searchModel;

        public WebSearchModelChangeEvent(WebRecipeSearchModel searchModel) {
            _searchModel = searchModel;
        }
    }

    private final RecipeSortFields _sortByDefault = RecipeSortFields.CreationDate;

    private int _fromNdx = 0;
    private String _keywords;
    private int[] _siteIds;
    private RecipeSortFields _sortField;
    private IWebModuleEventBus _eventBus;
    /**
     * True while keywords were empty at the last change event; it starts true so the first
     * non-empty keywords switch the sort to Relevance.
     */
    private boolean _keywordsReseted = true;
    /**
     * Only setSortField updates this; it is the sort restored whenever keywords become empty.
     */
    private RecipeSortFields _lastManuallySelectedSort;

    public WebRecipeSearchModel(IWebModuleEventBus eventBus) {
        _sortField = _sortByDefault;
        _lastManuallySelectedSort = _sortByDefault;
        _eventBus = eventBus;
    }

    private  void fireChangeEvent() {
        boolean hasCriterias = hasCriterias();
        boolean hasKeywords = !StringUtils.isEmpty(_keywords);

        // Example: keywords go from null to "soup"; the flag is true and keywords exist, so the
        // sort becomes Relevance and the flag turns false. A later change to "soup pie" leaves the
        // sort as it is.
        if (_keywordsReseted && hasKeywords)
            _sortField = RecipeSortFields.Relevance;

        _keywordsReseted = !hasKeywords;
        if (_keywordsReseted)
            _sortField = _lastManuallySelectedSort;

        // Relevance needs keywords or a site filter. A manual Relevance choice with no criteria is
        // shown as CreationDate, while _lastManuallySelectedSort stays Relevance.
        if (_sortField == RecipeSortFields.Relevance && ! hasCriterias)
            _sortField = _sortByDefault;

        _eventBus.post(new WebSearchModelChangeEvent(this));
    }

    public String getKeywords() {
        return _keywords;
    }

    public void setKeywords(String keywords) {
        // StringUtils.equals treats two nulls as equal, so setting null twice fires nothing; new
        // keywords restart paging at 0.
        if ( ! StringUtils.equals(keywords, _keywords)) {
            _keywords = keywords;
            _fromNdx = 0;
            fireChangeEvent();
        }
    }

    public void setFromNdx(int fromNdx) {
        if (_fromNdx != fromNdx) {
            _fromNdx = fromNdx;
            fireChangeEvent();
        }
    }

    public void setSiteIds(int[] siteIds) {
        // Arrays.equals compares contents and is null-safe; the caller's array is kept by
        // reference.
        if (!Arrays.equals(siteIds, _siteIds)) {
            _siteIds = siteIds;
            _fromNdx = 0;
            fireChangeEvent();
        }
    }

    public RecipeSortFields getSortField() {
        return _sortField;
    }

    public void setSortField(RecipeSortFields sortField) {
        // There is no equality check here, so every call resets paging and posts an event;
        // fireChangeEvent may still override the chosen sort.
        _sortField = _lastManuallySelectedSort = sortField;
        _fromNdx = 0;
        fireChangeEvent();
    }

    public boolean hasCriterias() {
            // An empty site array counts as no filter.
            final boolean hasFilter = _siteIds != null && _siteIds.length > 0;
            return hasFilter
                    || ! StringUtils.isEmpty(_keywords);
    }

    public WebRecipeSearchQuery toQuery() {
        return new WebRecipeSearchQuery(_fromNdx, _keywords, _siteIds, AppConfig.getConfigValues().appLanguage, _sortField);
    }
}
