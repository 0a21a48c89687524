/*
 * Declares persistence for recipes, which are addressed both by an int id and by a UUID entity id,
 * with lookups that convert between the two. It also covers full and list-shaped reads, per-field
 * updates, folder-wide bulk operations and sync bookkeeping of revisions and local changes. Every
 * method throws Exception.
 */
package com.teltevio.clientcore.data;

import com.teltevio.commons.items.ClientSyncedEntity;
import com.teltevio.commons.items.Recipe;
import com.teltevio.commons.items.RecipeForList;
import com.teltevio.commons.items.syncv2.SynchedItemRevision;

import java.util.List;
import java.util.UUID;

public interface IRecipeDAO {

    Recipe load(int recipeId) throws Exception;

    void add(Recipe recipe) throws Exception;

    void updateFolder(Recipe recipe) throws Exception;

    List<RecipeForList> getList() throws Exception;

    /**
     * Returns a single list row for one recipe, for refreshing one entry without calling getList
     * again.
     */
    RecipeForList reloadForList(int recipeId) throws Exception;

    List<RecipeForList> getSortedList() throws Exception;

    List<Recipe> getAll() throws Exception;

    void update(Recipe recipe) throws Exception;

    void updateContent(Recipe recipe) throws Exception;

    void updateRating(Recipe recipe) throws Exception;

    void updateToggles(Recipe recipe) throws Exception;

    void updateMainPictureId(Recipe recipe) throws Exception;

    void delete(int recipeId) throws Exception;

    /**
     * Unlike the void single-recipe delete, this returns an int result for the whole folder.
     */
    int deleteRecipesInFolder(int folderId) throws Exception;

    List<Integer> getIdsRecipesInFolder(int folderId) throws Exception;

    boolean exists(int recipeId) throws Exception;

    int getRecipeCount() throws Exception;

    List<ClientSyncedEntity> getAllRecipeSynchData() throws Exception;

    /**
     * The UUID counterpart of load(int).
     */
    Recipe getByEntityId(UUID recipeUuid) throws Exception;

    UUID getEntityIdFromId(int recipeId) throws Exception;

    /**
     * The result is a boxed Integer, so an implementation may return null where the int-based
     * getEntityIdFromId has no such option.
     */
    Integer getIdFromEntityId(UUID recipeEntityId) throws Exception;

    /**
     * Keyed by UUID even though the parameter is named recipeId.
     */
    String getTitle(UUID recipeId) throws Exception;

    /**
     * An MD5 digest is 128 bits, the same width as a UUID, which is why the hash is passed as a
     * UUID.
     */
    UUID findMatchWithFullMd5Hash(UUID md5Hash) throws Exception;

    /**
     * Returns int ids rather than loaded recipes, so callers load each one separately.
     */
    List<Integer> sync_loadRecipeToSend() throws Exception;

    void sync_updateRevision(SynchedItemRevision revision) throws Exception;

    void sync_markModified(UUID idRecipeEntity) throws Exception;

    List<UUID> sync_getIdsNotLocallyChanged() throws Exception;

    boolean sync_isRecipeLocallyChanged(UUID idRecipe) throws Exception;

}
