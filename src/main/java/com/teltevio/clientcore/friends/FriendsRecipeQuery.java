/*
 * Describes one request for a friend's recipes: the friend, the folder path being browsed, a
 * paging start index, keywords and a sort order. A null sort defaults to Relevance, so getSort
 * never returns null. areEquals compares only the sort, the friend and the folder path rendered as
 * a string of ids.
 */
package com.teltevio.clientcore.friends;

import com.teltevio.commons.items.Folder;
import com.teltevio.commons.items.RecipeSortFields;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FriendsRecipeQuery {
    private final int _selectedFriend;
    private final int _fromNdx;
    private final String _keywords;
    private final List<Folder> _folderPath;
    private final RecipeSortFields _sort;

    public FriendsRecipeQuery(int selectedFriend, List<Folder> folderPath, int fromNdx, String keywords, RecipeSortFields sort) {
        _selectedFriend = selectedFriend;
        _folderPath = folderPath;
        _fromNdx = fromNdx;
        _keywords = keywords;
        if(sort == null) sort = RecipeSortFields.Relevance;
        _sort = sort;
    }

    public int getSelectedFriend() {
        return _selectedFriend;
    }

    /**
     * Joins folder ids with leading slashes; for example, folders with ids 3 then 17 give "/3/17".
     * A null or empty path gives null.
     */
    public String getFolderPathAsString() {
        if(_folderPath != null && _folderPath.size() > 0) {
            StringBuilder strFolderPath = new StringBuilder();
            for (Folder folder : _folderPath) {
                strFolderPath.append("/").append(folder.getId());
            }
            return strFolderPath.toString();
        }
        return null;
    }

    public List<Folder> getFolderPath() {
        return _folderPath;
    }

    public String getKeywords() {
        return _keywords;
    }

    public int getFromNdx() {
        return _fromNdx;
    }

    public RecipeSortFields getSort() {
        return _sort;
    }

    /**
     * Two nulls are equal and a single null is not. Otherwise the queries match when the sort, the
     * selected friend and the rendered folder path agree. Keywords and fromNdx are not compared,
     * so different pages of the same listing count as equal. StringUtils.equals treats two null
     * paths as equal, so a null folder list matches an empty one.
     */
    public static boolean areEquals(FriendsRecipeQuery q1, FriendsRecipeQuery q2) {
        if(q1 == null && q2 == null) {
            return true;
        } else if (q1 != null && q2 != null) {
            if(q1._sort != q2._sort) return false;

            String folderPath1 = q1.getFolderPathAsString();
            String folderPath2 = q2.getFolderPathAsString();
            return
                   (q1.getSelectedFriend() == q2.getSelectedFriend() &&
                    StringUtils.equals(folderPath1, folderPath2));
        } else {
            return false;
        }
    }
}
