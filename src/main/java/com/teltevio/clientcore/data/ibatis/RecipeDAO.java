/*
 * Persists recipes by running one named MyBatis statement from the recipes namespace per method,
 * on the session returned by MyBatis.getSession(). Writes that change recipe data first recompute
 * the full MD5 hash with RecipeMD5 and store it on the Recipe that was passed in, so the caller's
 * object holds the same hash that is written. Recipes are addressed both by int id and by UUID
 * entity id, with lookups that convert between the two, and the sync_ methods read and set
 * revision and local-change state.
 */
package com.teltevio.clientcore.data.ibatis;

import com.teltevio.clientcore.ClientCoreRes;
import com.teltevio.clientcore.Logger;
import com.teltevio.clientcore.data.IRecipeDAO;
import com.teltevio.commons.items.ClientSyncedEntity;
import com.teltevio.commons.items.Recipe;
import com.teltevio.commons.items.RecipeForList;
import com.teltevio.commons.items.syncv2.SynchedItemRevision;
import com.teltevio.commons.utils.RecipeMD5;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class RecipeDAO implements IRecipeDAO {

	public Recipe load(int idRecipe) throws Exception {
		return MyBatis.getSession().selectOne("recipes.get", idRecipe);
	}

	public void add(Recipe recette) throws Exception {
		recette.setMd5Hash(RecipeMD5.fullhash(recette));
		MyBatis.getSession().insert("recipes.addNew", recette);
	}

	public void update(Recipe recette) throws Exception {
		recette.setMd5Hash(RecipeMD5.fullhash(recette));
		MyBatis.getSession().update("recipes.update", recette);
	}

	public void updateContent(Recipe recette) throws Exception {
		recette.setMd5Hash(RecipeMD5.fullhash(recette));
		MyBatis.getSession().update("recipes.updateContent", recette);
	}

	/**
	 * Unlike update and updateContent, this does not recompute the hash, so the object's md5Hash
	 * is passed through unchanged.
	 */
	public void updateFolder(Recipe recipe) throws Exception {
		MyBatis.getSession().update("recipes.updateFolder", recipe);
	}

	public List<RecipeForList> getList() throws Exception {
		return MyBatis.getSession().selectList("recipes.getList");
	}

	public RecipeForList reloadForList(int recipeId) throws Exception {
		return MyBatis.getSession().selectOne("recipes.reloadForList", recipeId);
	}

	/**
	 * Loads the same rows as getList, then sorts that list in place by title with a Collator for
	 * the default locale, so case and accents are compared by locale rules rather than by char
	 * code.
	 */
	public List<RecipeForList> getSortedList() throws Exception {
		try {
			List<RecipeForList> list = MyBatis.getSession().selectList("recipes.getList");
			Collections.sort(list, new Comparator<RecipeForList>() {
				// One Collator is created for each sort call and reused for every comparison in
				// it.
				Collator collator = Collator.getInstance(Locale.getDefault());

				public int compare(RecipeForList r1, RecipeForList r2) {
					return collator.compare(r1.getTitle(), r2.getTitle());
				}
			});
			return list;
		} catch (Exception ex) {
			Logger.error("getRecipeList failed.", ex);
			throw new Exception(ClientCoreRes.text("recipedao.err.getSortedRecipeList"), ex);
		}
	}

	public void updateMainPictureId(Recipe recipe) throws Exception {
		MyBatis.getSession().update("recipes.updateMainPictureId", recipe);
	}

	public List<Recipe> getAll() throws Exception {
		return MyBatis.getSession().selectList("recipes.getAll");
	}

	public List<ClientSyncedEntity> getAllRecipeSynchData() throws Exception {
		return MyBatis.getSession().selectList("recipes.synch_getAllRecipeSynchData");
	}

	/**
	 * Recomputes the hash, then runs recipes.updateRecipe rather than recipes.update.
	 */
	public void updateRating(Recipe recipe) throws Exception {
		recipe.setMd5Hash(RecipeMD5.fullhash(recipe));
		MyBatis.getSession().update("recipes.updateRecipe", recipe);
	}

	public void updateToggles(Recipe recipe) throws Exception {
		recipe.setMd5Hash(RecipeMD5.fullhash(recipe));
		MyBatis.getSession().update("recipes.updateToggles", recipe);
	}

	public void delete(int id) throws Exception {
		int count = MyBatis.getSession().delete("recipes.delete", id);
		// A delete that removes no rows, for example because the id no longer exists, is reported
		// as a bare Exception with no message.
		if (count == 0) {
			throw new Exception();
		}
	}

	public int deleteRecipesInFolder(int idFolder) throws Exception {
		return MyBatis.getSession().delete("recipes.deleteRecipesInFolder", idFolder);

	}

	public List<Integer> getIdsRecipesInFolder(int idFolder) throws Exception {
		return MyBatis.getSession().selectList("recipes.getIdsRecipesInFolder", idFolder);
	}

	public boolean exists(int idRecipe) throws Exception {
		Integer count = MyBatis.getSession().selectOne("recipes.exists", idRecipe);
		// Returns true only when the count is exactly 1, so a count of 0 or of 2 both give false.
		return count.intValue() == 1;
	}

	public int getRecipeCount() throws Exception {
		return MyBatis.getSession().selectOne("recipes.getRecipeCount");
	}

	public Recipe getByEntityId(UUID entityID) throws Exception {
		return MyBatis.getSession().selectOne("recipes.getByEntityId", entityID);
	}

	public UUID getEntityIdFromId(int recipeId) throws Exception {
		return MyBatis.getSession().selectOne("recipes.getEntityIdFromId", recipeId);
	}

	/**
	 * The return type is Integer so that it can be null, since MyBatis selectOne yields null when
	 * no row matches.
	 */
	public Integer getIdFromEntityId(UUID entityId) throws Exception {
		return MyBatis.getSession().selectOne("recipes.getIdFromEntityId", entityId);
	}

	public String getTitle(UUID recipeEntityId) throws Exception {
		return MyBatis.getSession().selectOne("recipes.getTitle", recipeEntityId);
	}

	public UUID findMatchWithFullMd5Hash(UUID md5Hash) throws Exception {
		return MyBatis.getSession().selectOne("recipes.findMatchWithFullMd5Hash", md5Hash);
	}

	public List<Integer> sync_loadRecipeToSend() throws Exception {
		return MyBatis.getSession().selectList("recipes.sync_loadRecipeToSend");
	}

	public void sync_updateRevision(SynchedItemRevision revision) throws Exception {
		MyBatis.getSession().update("recipes.sync_updateRevision", revision);
	}

	public void sync_markModified(UUID id) throws Exception {
		MyBatis.getSession().update("recipes.sync_markModified", id);
	}

	public List<UUID> sync_getIdsNotLocallyChanged() throws Exception {
		return MyBatis.getSession().selectList("recipes.sync_getIdsNotLocallyChanged");
	}

	public boolean sync_isRecipeLocallyChanged(UUID entityId) throws Exception {
		Boolean locallyChanged = MyBatis.getSession().selectOne("recipes.sync_isRecipeLocallyChanged", entityId);
		// A null result, as for an unknown entity id, is treated as not locally changed.
		return locallyChanged != null ? locallyChanged.booleanValue() : false;
	}
}
