package com.teltevio.commons.items;

import java.util.Date;

/**
 * A picture of a recipe: a main picture, or a picture embedded in its instructions. Its file in the pictures
 * directory of the collection is named after its entity id (getFileName).
 */
public class RecipePicture extends ClientSyncedEntity {
    private int _id = -1;
    private int _idRecipe = -1;
    private int _picNdx;
    private boolean _embedded;
    private Date _date;
    private transient String _localFile;
    private transient boolean _isRemotePicture;

    public int getId() {
        return _id;
    }

    public void setId(int id) {
        _id = id;
    }

    public int getIdRecipe() {
        return _idRecipe;
    }

    public void setIdRecipe(int idRecipe) {
        _idRecipe = idRecipe;
    }

    /** Position among the main pictures, or index of the instructions paragraph of an embedded picture. */
    public int getPicNdx() {
        return _picNdx;
    }

    public void setPicNdx(int picNdx) {
        _picNdx = picNdx;
    }

    public boolean isEmbedded() {
        return _embedded;
    }

    public void setEmbedded(boolean embedded) {
        _embedded = embedded;
    }

    public Date getDate() {
        return _date;
    }

    public void setDate(Date date) {
        _date = date;
    }

    /** Path of the source file of a picture not yet copied into the collection. */
    public String getLocalFile() {
        return _localFile;
    }

    public void setLocalFile(String localFile) {
        _localFile = localFile;
    }

    /** A picture of a friend's recipe, kept on the server. */
    public void setIsRemotePicture(boolean isRemotePicture) {
        _isRemotePicture = isRemotePicture;
    }

    public String getFileName() {
        return getEntityId() + ".jpg";
    }
}
