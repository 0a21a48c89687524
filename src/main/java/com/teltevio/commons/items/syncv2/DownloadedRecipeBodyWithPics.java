/*
 * Bundles a downloaded recipe with the UUIDs of its tags and with its pictures, each picture
 * carrying a download URL; all fields are public and stored as given.
 */
package com.teltevio.commons.items.syncv2;

import com.teltevio.commons.items.Recipe;
import com.teltevio.commons.items.synch.SyncedRecipePicture;

import java.util.List;
import java.util.UUID;

public class DownloadedRecipeBodyWithPics {
    public Recipe _recipe;
    public List<UUID> _tagIds;
    public List<SyncedRecipePicture> _pics;

    public DownloadedRecipeBodyWithPics(Recipe recipe, List<UUID> tagIds, List<SyncedRecipePicture> pics) {
        _recipe = recipe;
        _tagIds = tagIds;
        _pics = pics;
    }
}
