/*
 * Keeps the criteria of a search over friends' recipes (friend id, folder path, keywords, result
 * offset and sort field). After each setter that changes something, it posts a change event
 * carrying itself on the given bus. Every setter except setFromNdx restarts paging at offset 0.
 * Before posting, fireChangeEvent adjusts the sort: it becomes Relevance when keywords appear
 * after being empty, and it returns to the last manually chosen sort while keywords are empty.
 * toFriendsRecipeQuery copies the current state into a query.
 */
package com.teltevio.clientcore.friends;

import com.teltevio.commons.items.Folder;
import com.teltevio.commons.items.RecipeSortFields;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FriendsRecipeSearchModel {

    public static class FriendsRecipeSearchModelChangeEvent implements IFriendsEvent {

        public final FriendsRecipeSearchModel _searchModel;

        public FriendsRecipeSearchModelChangeEvent(FriendsRecipeSearchModel searchModel) {
            _searchModel = searchModel;
        }
    }

    private final RecipeSortFields _sortByDefault = RecipeSortFields.Title;

    private IFriendsEventBus _eventBus;
    /**
     * -1 means no friend is selected; hasCriterias counts any other value as a filter.
     */
    private int _selectedFriendId = -1;
    private List<Folder> _folderPath;
    private int _fromNdx = 0;
    private RecipeSortFields _sort = _sortByDefault;
    private String _keywords;
    /**
     * True while keywords are empty, so only the first non-empty keywords force Relevance, and a
     * sort picked later with the same keywords is kept.
     */
    private boolean _keywordsReseted = true;
    private RecipeSortFields _lastManuallySelectedSort = _sortByDefault;


    public FriendsRecipeSearchModel(IFriendsEventBus eventBus) {
        _eventBus = eventBus;
    }

    private void fireChangeEvent() {
        boolean hasCriterias = hasCriterias();

        boolean hasKeywords = !StringUtils.isEmpty(_keywords);
        // Example: keywords go from null to "soup" with sort Title, so the sort becomes Relevance
        // and the flag turns false.
        if (_keywordsReseted && hasKeywords) {
            _sort = RecipeSortFields.Relevance;
        }
        if (_sort == RecipeSortFields.Relevance && !hasCriterias) {
            _sort = _sortByDefault;
        }
        _keywordsReseted = !hasKeywords;
        if (_keywordsReseted) {
            _sort = _lastManuallySelectedSort;
        }
        _eventBus.post(new FriendsRecipeSearchModelChangeEvent(this));
    }

    public void setSelectedFriendId(int selectedFriendId) {
        // Passing null clears any folder path left from the previous friend.
        setFolderPath(selectedFriendId, null);
    }

    public void setFolderPath(int friendId, List<Folder> folderPath) {
        _selectedFriendId = friendId;
        _folderPath = folderPath;
        _fromNdx = 0;
        fireChangeEvent();
    }

    public String getKeywords() {
        return _keywords;
    }

    public boolean hasFolderPath() {
        return (_folderPath != null && _folderPath.size() > 0);
    }

    public void setKeywords(String keywords) {
        if (!StringUtils.equals(keywords, _keywords)) {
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

    public void setSortField(RecipeSortFields sort) {
        if (sort != _sort) {
            _fromNdx = 0;
            _sort = sort;
            _lastManuallySelectedSort = _sort;
            fireChangeEvent();
        }
    }

    public boolean hasCriterias() {
        boolean hasFilter = (_selectedFriendId != -1 || hasFolderPath());
        return (hasFilter || !StringUtils.isEmpty(_keywords));
    }

    public FriendsRecipeQuery toFriendsRecipeQuery() {
        return new FriendsRecipeQuery(_selectedFriendId, _folderPath, _fromNdx, _keywords, _sort);
    }
}
