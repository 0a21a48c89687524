package com.teltevio.commons.items;

/** A recipe as shown in a list: enough to display and to load it. */
public interface IRecipeForList {
    int getId();

    String getTitle();

    String getIdMainPicture();
}
