/*
 * Holds one search request as mutable fields set through setters: keywords, source, folder, tag
 * ids, menu day, toggles, sort and paging. getDifference checks two queries in a fixed order. A
 * mismatch in keywords, tags, source, favorites or menu day is a full difference, and page or sort
 * count as the lesser difference only when all of those match. Folder id, tried, not-tried,
 * with-pics, per-page count and the refresh flag take no part in that comparison.
 */
package com.teltevio.clientcore.indexer;

import com.teltevio.commons.items.RecipeSortFields;

import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

// todo should be an immutable object
public class RecipeQuery {

    private String _keywords, _source;
    private int _page;
    private Calendar _menuDay;
    private RecipeSortFields _sort;
    /**
     * -1 is the value RecipeSearchModel treats as no folder selected.
     */
    private int _folderId = -1;
    private Set<Integer> _tags;
    private int _rcpPerPage;
    private boolean _favorites = false;
    private boolean _tried = false;
    private boolean _notTried = false;
    private boolean _withPics = false;
    /**
     * Defaults to false and is read back through RecipeQueryResult.isRefresh.
     */
    private boolean _isRefresh;

    public RecipeQuery() {
        _menuDay = null;
        _tags = new HashSet<>();
        _source = null;
        _rcpPerPage = 1000000; //- arbitrary high value to get all recipes
        _sort = RecipeSortFields.Title;
    }

    public boolean isRefresh() {
        return _isRefresh;
    }

    public void setRefresh(final boolean _isRefresh) {
        this._isRefresh = _isRefresh;
    }

    public int getFolderId() {
        return _folderId;
    }

    public String getKeywords() {
        return _keywords;
    }

    public int getPage() {
        return _page;
    }

    public RecipeSortFields getSort() {
        return _sort;
    }

    public int getRcpPerPage() {
        return _rcpPerPage;
    }

    public boolean getFavorites() {
        return _favorites;
    }

    public boolean getTried() {
        return _tried;
    }

    public boolean getNotTried() {
        return _notTried;
    }

    public boolean getWithPics() {
        return _withPics;
    }

    public Calendar getMenuDay() {
        return _menuDay;
    }

    /**
     * Returns a QueryDifferences code. For example, two queries with keywords "soup" and tags {2}
     * that differ only in page 0 versus 1 give ONLY_PAGE_OR_SORT_IS_DIFFERENT, while a null
     * argument gives IS_DIFFERENT.
     */
    public int getDifference(final RecipeQuery query2) {
        if (query2 == null) {
            return QueryDifferences.IS_DIFFERENT;
        }

        // StringUtils.equals counts two nulls as equal but null and "" as different.
        if (!StringUtils.equals(_keywords, query2.getKeywords())) {
            return QueryDifferences.IS_DIFFERENT;
        }
        if (!compareTags(getTags(), query2.getTags())) {
            return QueryDifferences.IS_DIFFERENT;
        }
        if (!StringUtils.equals(_source, query2.getSource())) {
            return QueryDifferences.IS_DIFFERENT;
        }

        if (_favorites != query2.getFavorites()) {
            return QueryDifferences.IS_DIFFERENT;
        }
        if (!compareDate(_menuDay, query2.getMenuDay())) {
            return QueryDifferences.IS_DIFFERENT;
        }

        if ((_page != query2.getPage()) || (_sort != query2.getSort())) {
            return QueryDifferences.ONLY_PAGE_OR_SORT_IS_DIFFERENT;
        }

        return QueryDifferences.IS_SAME;
    }

    /**
     * Only year, month and day are compared, each read in its own Calendar's time zone. So 10:00
     * and 18:00 on the same date match.
     */
    private boolean compareDate(final Calendar menuDay, final Calendar menuDay2) {
        if (menuDay == null && menuDay2 == null) // both null
        {
            return true;
        }

        if (menuDay == null || menuDay2 == null) // one null, one not
        {
            return false;
        }

        if (menuDay.get(Calendar.YEAR) != menuDay2.get(Calendar.YEAR)) {
            return false;
        }
        if (menuDay.get(Calendar.MONTH) != menuDay2.get(Calendar.MONTH)) {
            return false;
        }

        if (menuDay.get(Calendar.DAY_OF_MONTH) != menuDay2.get(Calendar.DAY_OF_MONTH)) {
            return false;
        }

        return true;
    }

    /**
     * For sets, equal size plus containsAll means equal contents. {1,2} against {2,3} passes the
     * size check but fails containsAll.
     */
    private boolean compareTags(final Set<Integer> tags1, final Set<Integer> tags2) {
        if (tags1.size() != tags2.size()) {
            return false;
        }
        return tags1.containsAll(tags2);
    }

    /**
     * Returns the live set, so edits through it change this query and its comparisons.
     */
    public Set<Integer> getTags() {
        return _tags;
    }

    /**
     * Copies into the existing set rather than keeping the caller's collection. HashSet.addAll
     * throws on a null collection.
     */
    public void setTags(final Collection<Integer> _Tags) {
        _tags.clear();
        _tags.addAll(_Tags);
    }

    public String getSource() {
        return _source;
    }

    public void setSource(final String source) {
        _source = source;
    }

    public void setKeywords(final String _KeyWords) {
        _keywords = _KeyWords;
    }

    public void setFolderId(final int _FolderId) {
        _folderId = _FolderId;
    }

    public void setPage(final int page) {
        _page = page;
    }

    public void setRcpPerPage(final int rcpPerPage) {
        this._rcpPerPage = rcpPerPage;
    }

    public void setSort(final RecipeSortFields _Sort) {
        _sort = _Sort;
    }

    public void setFavorites(final boolean favorites) {
        _favorites = favorites;
    }

    public void setTried(final boolean tried) {
        _tried = tried;
    }

    public void setNotTried(final boolean notTried) {
        _notTried = notTried;
    }

    public void setWithPics(final boolean withPics) {
        _withPics = withPics;
    }

    public void setMenuDay(final Calendar menuDay) {
        _menuDay = menuDay;
    }

    /**
     * Always inserts a leading space. Null plus "pie" gives " pie", and "soup" plus "pie" gives
     * "soup pie".
     */
    public void appendToKeywords(final String text) {
        if (_keywords == null) {
            _keywords = "";
        }
        _keywords += " " + text;
    }
}
