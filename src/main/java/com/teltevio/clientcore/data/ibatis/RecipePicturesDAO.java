/*
 * Stores and reads recipe pictures by running one statement from the rcp_pictures namespace per
 * method, on the session returned by MyBatis.getSession(). Pictures can be fetched or deleted one
 * at a time, for one recipe, or for all recipes in a folder, and the sync_ methods update
 * revisions and local-change flags.
 */
package com.teltevio.clientcore.data.ibatis;

import com.teltevio.clientcore.data.IRecipePicturesDAO;
import com.teltevio.commons.items.RecipePicture;
import com.teltevio.commons.items.syncv2.SynchedItemRevision;

import java.util.List;
import java.util.UUID;

public class RecipePicturesDAO implements IRecipePicturesDAO {
	public void add(RecipePicture photoRecette) throws Exception {
		MyBatis.getSession().insert("rcp_pictures.add", photoRecette);
	}

	/**
	 * Unlike RecipeDAO.delete, the delete methods here ignore the affected row count, so deleting
	 * a picture that does not exist does not fail.
	 */
	public void delete(int idPicture) throws Exception {
		MyBatis.getSession().delete("rcp_pictures.delete", idPicture);
	}

	public void deleteRecipePictures(int idRecipe) throws Exception {
		MyBatis.getSession().delete("rcp_pictures.deleteRecipePictures", idRecipe);
	}

	public void deletePicturesOfRecipesInFolder(int idFolder) throws Exception {
		MyBatis.getSession().delete("rcp_pictures.deletePicturesOfRecipesInFolder", idFolder);
	}

	public List<RecipePicture> getRecipePictures(int idRecipe) throws Exception {
		return MyBatis.getSession().selectList("rcp_pictures.getPictures", idRecipe);
	}

	public List<RecipePicture> getPicturesOfRecipeInFolder(int idFolder) throws Exception {
		return MyBatis.getSession().selectList("rcp_pictures.getPicturesOfRecipeInFolder", idFolder);
	}

	public void update(RecipePicture photoRecette) throws Exception {
		MyBatis.getSession().update("rcp_pictures.update", photoRecette);
	}

	/**
	 * The return type is Integer so that it can be null when no picture has this entity id.
	 */
	public Integer getIdFromEntityId(UUID entityId) throws Exception {
		return MyBatis.getSession().selectOne("rcp_pictures.getIdFromEntityId", entityId);
	}

	public RecipePicture getFromEntityId(UUID entityId) throws Exception {
		return MyBatis.getSession().selectOne("rcp_pictures.getFromEntityId", entityId);
	}

	public void sync_updateRevision(SynchedItemRevision revision) throws Exception {
		MyBatis.getSession().update("rcp_pictures.sync_updateRevision", revision);
	}

	public void sync_markPicturesOfRecipeModified(int recipeId) throws Exception {
		MyBatis.getSession().update("rcp_pictures.sync_markPicturesOfRecipeModified", recipeId);
	}

	public boolean sync_isPicLocallyChanged(UUID entityId) throws Exception {
		Boolean locallyChanged = MyBatis.getSession().selectOne("rcp_pictures.sync_isPicLocallyChanged", entityId);
		// A null result is treated as false, so an unknown entity id reads as not locally changed.
		return locallyChanged != null ? locallyChanged.booleanValue() : false;
	}
}
