/*
 * Declares the recipe operations used by the browser: loading recipes by int id or by UUID entity
 * id, listing them through a cached for-list lookup, and saving, moving, rating and deleting them.
 * The synch_ methods handle recipes and their pictures by entity UUID for synchronization.
 */
package com.teltevio.clientcore.rcpbrowser;

import com.teltevio.commons.items.ClientSyncedEntity;
import com.teltevio.commons.items.Recipe;
import com.teltevio.commons.items.RecipeForList;
import com.teltevio.commons.items.synch.SyncedRecipePicture;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

public interface IRecipeManager {

	/**
	 * Fills the lookup that getRecipeForList, refreshRecipeInCache and removeRecipeFromCache work
	 * on; clearRecipeForListLookup empties it.
	 */
	void loadRecipeForListLookup() throws Exception;

	/**
	 * Loads all the recipes.
	 */
	public List<Recipe> getAllRecipes() throws Exception;

	Recipe loadRecipe(int recipeId) throws Exception;

	RecipeForList getRecipeForList(int recipeId);

	List<RecipeForList> getRecipeList() throws Exception;
	/**
	 * Overload with a flag that chooses whether the returned list is sorted.
	 */
	List<RecipeForList> getRecipeList(boolean sorted) throws Exception;

	void removeRecipeFromCache(int recipeId);

	void saveRecipe(Recipe recipe, boolean batchMode) throws Exception;

	void moveRecipesIntoFolder(Collection<Integer> recipesToMove, int newParentId);

	void refreshRecipeInCache(RecipeForList recipe);

	void deleteRecipe(Recipe rcp, boolean fireEvent) throws Exception;

	void updateRecipeToggles(Recipe recipe, boolean isFavorite, boolean isTried) throws Exception;

	void updateRecipeRating(Recipe recipe, Integer newRating) throws Exception;

	boolean recipeExists(int recipeId);

	void clearRecipeForListLookup();

	List<ClientSyncedEntity> synch_getAllRecipeSynchData() throws Exception;
	void synch_addRecipe(Recipe rcp) throws Exception;
	void synch_updateRecipe(Recipe rcp) throws Exception;
	void synch_deleteRecipe(UUID entityId) throws Exception;

	void synch_updateRecipePicture(SyncedRecipePicture updatedPic) throws Exception;
	String synch_addRecipePicture(SyncedRecipePicture newPic) throws Exception;

	/**
	 * Maps a synchronized entity UUID to the local int recipe id used by the other methods.
	 */
	int synch_getRecipeIdFromEntityId(UUID recipeEntityId) throws Exception;

	void synch_reassignRecipeMainPictureId(int recipeId) throws Exception;

	void synch_deleteRecipePicture(UUID picEntityId, boolean updateMainRcpPic) throws Exception;

	Recipe loadRecipe(UUID recipeEntityId) throws Exception;
}
