/*
 * Manages recipe pictures addressed by int picture id, int recipe id or int folder id, with UUID
 * entity ids used for lookups and sync state.
 */
package com.teltevio.clientcore.data;

import com.teltevio.commons.items.RecipePicture;
import com.teltevio.commons.items.syncv2.SynchedItemRevision;

import java.util.List;
import java.util.UUID;

public interface IRecipePicturesDAO {
    List<RecipePicture> getRecipePictures(int recipeId) throws Exception;

    /**
     * Translates an entity UUID into the int id that delete takes.
     */
    Integer getIdFromEntityId(UUID idEntity) throws Exception;

    List<RecipePicture> getPicturesOfRecipeInFolder(int folderId) throws Exception;

    void add(RecipePicture recipePicture) throws Exception;

    void update(RecipePicture recipePicture) throws Exception;

    void delete(int idPicture) throws Exception;

    void deleteRecipePictures(int recipeId) throws Exception;

    /**
     * Folder-wide counterpart of deleteRecipePictures, just as getPicturesOfRecipeInFolder is of
     * getRecipePictures.
     */
    void deletePicturesOfRecipesInFolder(int folderId) throws Exception;

    RecipePicture getFromEntityId(UUID idEntity) throws Exception;

    void sync_updateRevision(SynchedItemRevision pic) throws Exception;

    void sync_markPicturesOfRecipeModified(int idRecipe) throws Exception;

    boolean sync_isPicLocallyChanged(UUID idPic) throws Exception;

}
