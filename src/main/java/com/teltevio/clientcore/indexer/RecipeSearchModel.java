/*
 * Keeps the user's current search criteria and turns each edit into an event whose bit flags say
 * what changed. Setters go through fireChangeEvent, which also adjusts the sort. It switches to
 * Relevance when keywords first appear, restores the last manually chosen sort when they are
 * cleared, and falls back to Title when no criteria remain. Folder and tag reloads arrive over the
 * app event bus and drop a selection that no longer exists. toQuery copies the state into a
 * RecipeQuery.
 */
package com.teltevio.clientcore.indexer;

import com.teltevio.clientcore.IAppEventBus;
import com.teltevio.clientcore.rcpbrowser.FolderManager;
import com.teltevio.clientcore.rcpbrowser.IRcpBrowserEvent;
import com.teltevio.clientcore.rcpbrowser.IRcpBrowserEventBus;
import com.teltevio.clientcore.rcpbrowser.TagManager;
import com.teltevio.commons.items.RecipeSortFields;
import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Mutable search criteria shared with the views; every change posts a
 * RecipeSearchModelChangedEvent on the recipe browser event bus.
 */

public class RecipeSearchModel {
    /**
     * Each flag is a distinct bit, combined with |. Typing the first keywords yields
     * KEYWORD_CHANGED | SORT_CHANGED = 9, and reset(true) sends Integer.MAX_VALUE, which sets
     * every bit.
     */
    public static final int KEYWORD_CHANGED = 1;
    public static final int FOLDER_CHANGED = 2;
    public static final int SORT_CHANGED = 8;
    public static final int TAGS_CHANGED = 16;
    public static final int TOGGLES_CHANGED = 32;
    public static final int SOURCES_CHANGED = 64;

    private final RecipeSortFields _sortByDefault = RecipeSortFields.Title;

    private final IRcpBrowserEventBus _rcpBrowserEventBus;

    /**
     * _keywordsReseted stays true while keywords are empty, so the next non-empty keywords count
     * as new and trigger Relevance. _sortByRelevancyAllowed records hasCriterias as of the last
     * fired change.
     */
    private boolean _favorite, _tried, _notTried, _withPics, _keywordsReseted, _sortByRelevancyAllowed;
    private String _keywords;
    private int _folderId;
    private Set<Integer> _tags;
    private String _source;
    /**
     * _lastManuallySelectedSort is changed only by setSortField and reset, and is the sort
     * restored when keywords are cleared.
     */
    private RecipeSortFields _sort = _sortByDefault, _lastManuallySelectedSort;

    public RecipeSearchModel(final IAppEventBus appEventBus, final IRcpBrowserEventBus rcpBrowserEventBus) {
        _rcpBrowserEventBus = rcpBrowserEventBus;
        appEventBus.register(this);
        // Initialises all criteria without posting an event.
        reset(false);
    }

    @Subscribe
    public void onFolderLoadedEvent(final FolderManager.FoldersLoadedEvent event) {
        // Clears the folder only when one is selected and the reloaded folders lack it.
        // setFolderId then posts FOLDER_CHANGED.
        if (_folderId != -1 && event._folders.getFolder(_folderId) == null) {
            setFolderId(-1);
        }
    }

    @Subscribe
    public void onTagsLoadedEvent(final TagManager.TagsLoadedEvent event) {
        if (_tags.size() > 0) {

// remove deleted tags from check list (at the very beginning, may not be loaded)
            final List<Integer> existingTags = new ArrayList<>(_tags.size());
            for (final Integer tagId : _tags) {
                if (event._tags.getTag(tagId) != null) {
                    existingTags.add(tagId);
                }
            }
            // With tags {3,5} where tag 5 is gone, setTags([3]) posts TAGS_CHANGED. A reload that
            // keeps every tag posts nothing.
            if (existingTags.size() != _tags.size()) {
                setTags(existingTags);
            }
        }
    }

    /**
     * Replaces _tags with a new set, so a set obtained earlier from getTags no longer tracks the
     * model. The event is posted directly, without fireChangeEvent's sort adjustment, and
     * _sortByRelevancyAllowed is left as it was.
     */
    public void reset(final boolean p_FireChangeEvent) {
        _favorite = _tried = _notTried = _withPics = false;
        _keywords = null;
        _folderId = -1;

        _keywordsReseted = true;

        // reset sort field to title
        _sort = RecipeSortFields.Title;
        _lastManuallySelectedSort = _sort;

        _tags = new HashSet<>();
        _source = null;

        if (p_FireChangeEvent) {
            fireOnModelChangedIntent(Integer.MAX_VALUE);
        }
    }

    private void fireOnModelChangedIntent(final int p_FireChanges) {
        _rcpBrowserEventBus.post(new RecipeSearchModelChangedEvent(this, p_FireChanges));
    }

    public boolean isFavorite() {
        return _favorite;
    }

    public void setFavorite(final boolean _IsFavorite) {
        _favorite = _IsFavorite;
        // Posts even when the value is unchanged.
        fireChangeEvent(TOGGLES_CHANGED);
    }

    public void setWithPics(final boolean _IsWithPics) {
        _withPics = _IsWithPics;
        fireChangeEvent(TOGGLES_CHANGED);
    }

    public boolean isTried() {
        return _tried;
    }

    public boolean isNotTried() {
        return _notTried;
    }

    public boolean isWithPics() {
        return _withPics;
    }

    public String getKeywords() {
        return _keywords;
    }

    public void setKeywords(final String _KeyWords) {
        if (StringUtils.equals(_KeyWords, _keywords)) {
            return; // to avoid firing changed event when model wasn't changed
        }
        // null to "  " is skipped here, but "soup" to "" passes and fires.
        if (StringUtils.isBlank(_KeyWords) && StringUtils.isBlank(_keywords)) {
            return; // no change event when keywords go from blank to blank
        }
        _keywords = _KeyWords;
        fireChangeEvent(KEYWORD_CHANGED);
    }

    public int getFolderId() {
        return _folderId;
    }

    public void setFolderId(final int _FolderId) {
        _folderId = _FolderId;
        fireChangeEvent(FOLDER_CHANGED);
    }

    public void setTags(final Collection<Integer> _TagsChecked) {
        // When the argument is the model's own set, clearing it first would empty the source of
        // the copy, so the copy is skipped.
        if (_TagsChecked != _tags) {
            _tags.clear();
            _tags.addAll(_TagsChecked);
        }
        // it might be that they changed because of tag creations or updates
        fireChangeEvent(TAGS_CHANGED);
    }

    public void removeTag(final Integer _DeletedTagId) {
        // Posts only when the tag was actually present.
        if (_tags.remove(_DeletedTagId)) {
            fireChangeEvent(TAGS_CHANGED);
        }
    }

    public Set<Integer> getTags() {
        // Live set: changing it alters the model without any event.
        return _tags;
    }

    public void setSource(final String source) {
        if (StringUtils.equals(source, _source)) {
            return;
        }
        _source = source;
        fireChangeEvent(SOURCES_CHANGED);
    }

    public String getSource() {
        return _source;
    }

    /*----------------- toggles -----------------*/

    public void setToggles(final boolean _IsFavorite, final boolean _IsWithPics, final boolean _IsNotTried, final boolean _IsTried) {
        _favorite = _IsFavorite;
        _withPics = _IsWithPics;

        // If neither flag was set before, both stay false. With _notTried true, the call leaves
        // _tried true and _notTried false.
        if (_IsNotTried && _IsTried) // both requested: swap tried / not tried
        {
            if (_notTried) {
                _notTried = false;
                _tried = true;
            } else if (_tried) {
                _tried = false;
                _notTried = true;
            }
        } else {
            _notTried = _IsNotTried;
            _tried = _IsTried;
        }

        fireChangeEvent(TOGGLES_CHANGED);
    }

    public void setSortField(final RecipeSortFields _SelectedSort) {
        // Also remembered as the manual choice. Choosing Relevance with no criteria is overridden
        // back to Title in fireChangeEvent.
        _sort = _SelectedSort;
        _lastManuallySelectedSort = _sort;
        fireChangeEvent(SORT_CHANGED);
    }

    /*----------------- sort fields -----------------*/

    private void fireChangeEvent(final int p_WhatChanged) {
        // With sort Rating, typing "soup" gives Relevance and flags 1|8 = 9. Clearing it restores
        // Rating and again sets SORT_CHANGED. Keywords made only of spaces count as present here,
        // because isEmpty is used.
        int whatChanged = p_WhatChanged;

        final boolean hasCriterias = hasCriterias();
        final boolean hasKeywords = !StringUtils.isEmpty(_keywords);

        final RecipeSortFields sortBefore = _sort;

        // If keywords are now not empty, sort by relevance
        if (_keywordsReseted && hasKeywords) {
            _sort = RecipeSortFields.Relevance;
        }

        _keywordsReseted = !hasKeywords;
        if (_keywordsReseted) {
            _sort = _lastManuallySelectedSort;
        }

        // sort field must go back to default if without criteria
        if (_sort == RecipeSortFields.Relevance && !hasCriterias) {
            _sort = _sortByDefault;
        }

        if (_sort != sortBefore) {
            whatChanged |= RecipeSearchModel.SORT_CHANGED;
        }

        _sortByRelevancyAllowed = hasCriterias;

        fireOnModelChangedIntent(whatChanged);
    }

    public RecipeSortFields getSortField() {
        return _sort;
    }

    public boolean isSortByRelevancyAllowed() {
        return _sortByRelevancyAllowed;
    }

    /*----------------- queries -----------------*/

    public boolean hasCriterias() {
        final boolean hasToggle = _favorite || _notTried || _tried || _withPics;
        // A source of "" counts as a criterion, since only null is excluded.
        return hasToggle || !StringUtils.isEmpty(_keywords) || _folderId != -1 || _tags.size() > 0 || _source != null;
    }

    /**
     * Page, per-page count, menu day and refresh keep RecipeQuery's defaults.
     */
    public RecipeQuery toQuery() {
        final RecipeQuery query = new RecipeQuery();
        query.setFavorites(_favorite);
        query.setTried(_tried);
        query.setNotTried(_notTried);
        query.setWithPics(_withPics);
        query.setKeywords(_keywords);
        query.setSort(_sort);

        // Copied so later tag edits in the model do not alter this query.
        final Set<Integer> tagsClone = new HashSet<Integer>(_tags);
        query.setTags(tagsClone);

        query.setSource(_source);
        query.setFolderId(_folderId);

        return query;
    }

    /**
     * Holds the model itself rather than a snapshot, so listeners read its state at handling time.
     * _changeFlags is the bit mask built in fireChangeEvent or reset.
     */
    public static class RecipeSearchModelChangedEvent implements IRcpBrowserEvent {
        public RecipeSearchModel _model;
        public int _changeFlags;

        public RecipeSearchModelChangedEvent(final RecipeSearchModel model, final int changesFlags) {
            _model = model;
            _changeFlags = changesFlags;
        }
    }
}
