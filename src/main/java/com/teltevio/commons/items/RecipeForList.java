/*
 * Holds the list-view data of one recipe; loadFrom overwrites an existing instance in place, so
 * code already holding that instance sees the new values without being handed a new object.
 */
package com.teltevio.commons.items;

/** The light version of a recipe kept in memory for the recipe lists and search results. */
public class RecipeForList implements IRecipeForList {
    /**
     * Starts at -1 until setId or loadFrom sets it.
     */
    private int _id = -1;
    private int _idFolder;
    private String _title;
    private String _idMainPicture;
    private int _rating;
    private boolean _favorite;
    private boolean _hasBeenTried;

    /**
     * Copies all seven fields, strings by reference; a null other throws NullPointerException at
     * the first field read.
     */
    public void loadFrom(RecipeForList other) {
        _id = other._id;
        _idFolder = other._idFolder;
        _title = other._title;
        _idMainPicture = other._idMainPicture;
        _rating = other._rating;
        _favorite = other._favorite;
        _hasBeenTried = other._hasBeenTried;
    }

    @Override
    public int getId() {
        return _id;
    }

    public void setId(int id) {
        _id = id;
    }

    public void setIdFolder(int idFolder) {
        _idFolder = idFolder;
    }

    @Override
    public String getTitle() {
        return _title;
    }

    public void setTitle(String title) {
        _title = title;
    }

    @Override
    public String getIdMainPicture() {
        return _idMainPicture;
    }

    public void setIdMainPicture(String idMainPicture) {
        _idMainPicture = idMainPicture;
    }

    public int getRating() {
        return _rating;
    }

    public void setRating(int rating) {
        _rating = rating;
    }

    public void setFavorite(boolean favorite) {
        _favorite = favorite;
    }

    public void setHasBeenTried(boolean hasBeenTried) {
        _hasBeenTried = hasBeenTried;
    }
}
