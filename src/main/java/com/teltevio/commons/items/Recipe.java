/*
 * Full recipe record kept in sync: local ids for the recipe and its folder next to the folder's
 * entity id, display data shared with list views through IRecipeForList, and separate lists of
 * main and embedded pictures. Callers read the body through getRecipeContent, edit that object,
 * then take getRecipeContentJson to store it, since only that call writes the parsed object back
 * into the string.
 */
package com.teltevio.commons.items;

import com.teltevio.commons.utils.JSon;

import java.util.Date;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * A recipe. Its body (ingredients, instructions, times, tags, notes...) is a RecipeContent held as JSON: the JSON is
 * parsed on the first call to getRecipeContent() and written back from the parsed content by getRecipeContentJson().
 */
public class Recipe extends ClientSyncedEntity implements IRecipeForList {
    /**
     * Both local ids default to -1 until a setter gives them a value.
     */
    private int _id = -1;
    private int _idFolder = -1;
    private UUID _idEntityFolder;
    private int _idCook;
    private String _title;
    private String _presentation;
    private String _recipeContentJson;
    /**
     * Parsed form of _recipeContentJson; null means it has not been parsed since construction or
     * the last setRecipeContentJson.
     */
    private transient RecipeContent _recipeContent;
    private UUID _md5Hash;
    private String _idMainPicture;
    private int _rating;
    private boolean _favorite;
    private boolean _hasBeenTried;
    /**
     * Non-null defaults (no difficulty, an empty link, the construction time, empty picture
     * lists), so the getters return usable objects on a new recipe.
     */
    private Difficulty _difficulty = Difficulty.NONE;
    private Link _sourceLink = new Link();
    private Date _creationDate = new Date();
    private RecipePictureList _mainPictures = new RecipePictureList();
    private RecipePictureList _embeddedPictures = new RecipePictureList();

    @Override
    public int getId() {
        return _id;
    }

    public void setId(int id) {
        _id = id;
    }

    public int getIdFolder() {
        return _idFolder;
    }

    public void setIdFolder(int idFolder) {
        _idFolder = idFolder;
    }

    /** Entity id of the folder of the recipe, as synced with the server. */
    public UUID getIdEntityFolder() {
        return _idEntityFolder;
    }

    public void setIdEntityFolder(UUID idEntityFolder) {
        _idEntityFolder = idEntityFolder;
    }

    /** Id of the owner (cook) of a friend's recipe. */
    public void setIdCook(int idCook) {
        _idCook = idCook;
    }

    @Override
    public String getTitle() {
        return _title;
    }

    public void setTitle(String title) {
        _title = title;
    }

    public String getPresentation() {
        return _presentation;
    }

    public void setPresentation(String presentation) {
        _presentation = presentation;
    }

    /**
     * A null or blank string, or JSON that parses to null, yields a fresh empty RecipeContent;
     * either way the result is cached, so later calls return the same object and edits to it
     * persist until setRecipeContentJson.
     */
    public RecipeContent getRecipeContent() {
        if (_recipeContent == null) {
            RecipeContent content = StringUtils.isBlank(_recipeContentJson) ? null : JSon.fromJson(_recipeContentJson, RecipeContent.class);
            _recipeContent = content != null ? content : new RecipeContent();
        }
        return _recipeContent;
    }

    /**
     * Three cases: parsed content is serialized again on every call so edits show in the string;
     * with nothing parsed and no string, getRecipeContent builds and caches an empty content which
     * is then serialized; otherwise the stored string is returned as is, unparsed.
     */
    public String getRecipeContentJson() {
        if (_recipeContent != null)
            _recipeContentJson = JSon.toJson(_recipeContent);
        else if (_recipeContentJson == null)
            _recipeContentJson = JSon.toJson(getRecipeContent());
        return _recipeContentJson;
    }

    /**
     * Dropping the cache is required: without it getRecipeContentJson would serialize the old
     * parsed content over the new string and getRecipeContent would keep returning it.
     */
    public void setRecipeContentJson(String recipeContentJson) {
        _recipeContentJson = recipeContentJson;
        _recipeContent = null;
    }

    public UUID getMd5Hash() {
        return _md5Hash;
    }

    public void setMd5Hash(UUID md5Hash) {
        _md5Hash = md5Hash;
    }

    /** Entity id (as a string) of the main picture, null if the recipe has no picture. */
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

    public boolean isFavorite() {
        return _favorite;
    }

    public void setFavorite(boolean favorite) {
        _favorite = favorite;
    }

    public boolean getHasBeenTried() {
        return _hasBeenTried;
    }

    public void setHasBeenTried(boolean hasBeenTried) {
        _hasBeenTried = hasBeenTried;
    }

    public Difficulty getDifficulty() {
        return _difficulty;
    }

    public void setDifficulty(Difficulty difficulty) {
        _difficulty = difficulty;
    }

    public Link getSourceLink() {
        return _sourceLink;
    }

    public void setSourceLink(Link sourceLink) {
        _sourceLink = sourceLink;
    }

    public Date getCreationDate() {
        return _creationDate;
    }

    public void setCreationDate(Date creationDate) {
        _creationDate = creationDate;
    }

    public RecipePictureList getMainPictures() {
        return _mainPictures;
    }

    public void setMainPictures(RecipePictureList mainPictures) {
        _mainPictures = mainPictures;
    }

    public RecipePictureList getEmbeddedPictures() {
        return _embeddedPictures;
    }

    public void setEmbeddedPictures(RecipePictureList embeddedPictures) {
        _embeddedPictures = embeddedPictures;
    }
}
