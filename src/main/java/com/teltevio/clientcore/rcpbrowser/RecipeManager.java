/*
 * Keeps recipes consistent across the database, the search index, picture files and an in-memory
 * lookup from recipe id to list row. Save, move and delete each open a database transaction and an
 * index transaction together. They commit the database first and the index second, roll the index
 * back on any exception, and end the index transaction in a finally block. Picture files are
 * removed only after both commits. A successful write then refreshes the lookup and posts a recipe
 * event, while the synch_ methods write straight to the DAOs.
 */
package com.teltevio.clientcore.rcpbrowser;

import com.teltevio.clientcore.AppComponents;
import com.teltevio.clientcore.IAppEvent;
import com.teltevio.clientcore.IAppEventBus;
import com.teltevio.clientcore.data.IRecipeDAO;
import com.teltevio.clientcore.data.IRecipePicturesDAO;
import com.teltevio.clientcore.data.ITransactionManager;
import com.teltevio.clientcore.indexer.IRecipeIndexer;
import com.teltevio.commons.items.ClientSyncedEntity;
import com.teltevio.commons.items.ImmutableFoldersModel;
import com.teltevio.commons.items.ImmutableTagsModel;
import com.teltevio.commons.items.InstructionsList;
import com.teltevio.commons.items.Recipe;
import com.teltevio.commons.items.RecipeForList;
import com.teltevio.commons.items.RecipeParagraph;
import com.teltevio.commons.items.RecipePicture;
import com.teltevio.commons.items.RecipePictureList;
import com.teltevio.commons.items.synch.SyncedRecipePicture;
import com.teltevio.commons.items.syncv2.SynchedItemRevision;
import com.teltevio.commons.utils.SparseArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe par défaut de gestion des recettes. <br>
 */
public class RecipeManager implements IRecipeManager {

	private IRecipeDAO _recipeDAO;
	private IRecipePicturesDAO _recipePicturesDAO;
	private IRecipeIndexer _indexer;
	private IPictureManager _pictureManager;
	private IAppEventBus _appEventBus;

	private final Logger _logger = LoggerFactory.getLogger(RecipeManager.class);
	/**
	 * Maps recipe id to its list row; null until loadRecipeForListLookup first runs, after which
	 * entries are updated in place by refreshRecipeInCache.
	 */
	private SparseArray<RecipeForList> _allRecipeLookup;

	public static abstract class RecipeEvent implements IAppEvent {
		public Recipe _recipe;

		RecipeEvent(Recipe recipe) {
			_recipe = recipe;
		}

	}

	/**
	 * Posted after a non-batch save; _isNew is true when the recipe's id was -1 when saveRecipe
	 * started.
	 */
	public static class RecipeSavedEvent extends RecipeEvent {
		public final boolean _isNew;

		public RecipeSavedEvent(Recipe recipe, boolean isNew) {
			super(recipe);
			_isNew = isNew;
		}

	}

	/**
	 * Carries only the id, because the recipe is already gone from storage when this is posted.
	 */
	public static class RecipeDeletedEvent implements IAppEvent {
		public final int _recipeId;

		RecipeDeletedEvent(int recipeId) {
			_recipeId = recipeId;
		}

	}

	public RecipeManager(IRecipeIndexer indexer, IRecipeDAO recipeDAO, IRecipePicturesDAO recipePicturesDAO,
			IPictureManager pictureManager,
			IAppEventBus appEventBus) throws Exception {
		_recipeDAO = recipeDAO;
		_indexer = indexer;
		_recipePicturesDAO = recipePicturesDAO;
		_pictureManager = pictureManager;
		_appEventBus = appEventBus;
	}

	/**
	 * Fills a local map and assigns it to the field in one step, so readers of the field see
	 * either the previous map or the complete new one, never a half-filled map.
	 */
	@Override
	public void loadRecipeForListLookup() throws Exception {
		List<RecipeForList> recipes = _recipeDAO.getList();
		SparseArray<RecipeForList> lookup = new SparseArray<RecipeForList>();
		for (RecipeForList recipe : recipes) {
			lookup.put(recipe.getId(), recipe);
		}
		_allRecipeLookup = lookup;
	}

	@Override
	public void removeRecipeFromCache(int idRecipe) {
		_allRecipeLookup.remove(idRecipe);
	}

	/**
	 * An id of -1 marks a new recipe, which is added; any other id is updated. Picture rows are
	 * written in the same database transaction after the recipe row. Files of removed pictures are
	 * deleted only once the database and the index have both committed, so a failed commit leaves
	 * them on disk.
	 */
	@Override
	public synchronized void saveRecipe(Recipe recipe, boolean batchMode) throws Exception {
		boolean isNew = recipe.getId() == -1;

		boolean success = false;
		// The inner try-with-resources closes the database transaction before the outer catch or
		// finally runs, so those blocks only have to roll back and end the index transaction.
		try {
			try (ITransactionManager.DBTransaction transaction = AppComponents
					.getTransactionManager()
					.openTransactionSession()) {
				_indexer.beginIndexationTransaction();
				ImmutableFoldersModel folders = AppComponents
						.getFolderManager().getImmutableFoldersModel();
				ImmutableTagsModel tags = AppComponents.getTagManager()
						.getImmutableTagsModel();
				if (isNew) {
					_recipeDAO.add(recipe);
					_indexer.addRecipe(recipe, folders, tags, true);
				} else {
					_recipeDAO.update(recipe);
					_indexer.updateRecipe(recipe, folders, tags, true);
				}

				// on annule les images supprimées.
				List<RecipePicture> deletedPics = processMainPictures(recipe);
				deletedPics.addAll(processEmbeddedPictures(recipe));

				AppComponents.getTransactionManager()
						.commit();
				_indexer.commit();

				// Delete the files. We ignore the deleting errors.
				for (RecipePicture pic : deletedPics) {
					// Each failure is only logged, so one file that cannot be removed neither
					// stops the others nor fails a save that has already committed.
					try {
						_pictureManager.deleteRecipePicture(pic);
					} catch (Exception e) {
						_logger.error("Could not delete an image.", e);
					}
				}

				success = true;
			}
		} catch (Exception e) {
			// ici en cas d'erreur
			rollbackLucene();
			throw e;
		} finally {
			endLuceneTransaction();
		}

		// Si tout a réussi, on va chercher la recette comme objet list et on
		// notifie tout le monde de la modification.
		if (success && !batchMode) {
			// Skipped in batch mode, where neither the lookup nor listeners hear of the save; the
			// list row is reloaded in its own auto-commit session so the cache gets the stored
			// values.
			try (ITransactionManager.DBTransaction transaction = AppComponents
					.getTransactionManager()
					.openAutoCommitSession()) {
				RecipeForList rcp = _recipeDAO.reloadForList(recipe.getId());
				refreshRecipeInCache(rcp);
			}
			_appEventBus.post(new RecipeSavedEvent(recipe, isNew));
		}
	}

	/**
	 * Errors here go to the error handler instead of being thrown. Each recipe is loaded, given
	 * the new folder id, written with updateFolder and re-indexed in the same pass; the index's
	 * prepareCommit runs before the database commit.
	 */
	@Override
	public synchronized void moveRecipesIntoFolder(Collection<Integer> rcpIds, int folderId) {
		boolean success = false;
		long start = System.nanoTime();
		ImmutableFoldersModel folders = AppComponents.getFolderManager()
				.getImmutableFoldersModel();
		ImmutableTagsModel tags = AppComponents.getTagManager()
				.getImmutableTagsModel();

		try {
			try (ITransactionManager.DBTransaction transaction = AppComponents
					.getTransactionManager()
					.openTransactionSession()) {
				_indexer.beginIndexationTransaction();

				for (Integer id : rcpIds) {
					Recipe recipe = _recipeDAO.load(id);
					recipe.setIdFolder(folderId);
					_recipeDAO.updateFolder(recipe);
					_indexer.updateRecipe(recipe, folders, tags, false);
				}
				_indexer.prepareCommit();
				AppComponents.getTransactionManager()
						.commit();
				_indexer.commit();

				success = true;
			}
		} catch (Exception e) {
			// ici en cas d'erreur
			rollbackLucene();
			AppComponents.getErrorHandler()
					.showGenericErrorMessage(e);
		} finally {
			endLuceneTransaction();
		}

		if (success) {
			try (ITransactionManager.DBTransaction transaction = AppComponents
					.getTransactionManager()
					.openAutoCommitSession()) {
				// The whole lookup is rebuilt rather than each moved row, and the last query is
				// rerun so the visible result reflects the new folders.
				loadRecipeForListLookup();
				AppComponents.getSearchClient()
						.relaunchLastQuery();
			} catch (Exception e) {
				AppComponents.getErrorHandler()
						.showGenericErrorMessage(e);
			}
		}

		// Elapsed nanoseconds divided by 1,000,000 gives milliseconds, e.g. 42,000,000 ns prints
		// 42.
		System.out.println("time  move:" + String.valueOf((System.nanoTime() - start) / 1000000));
	}

	/**
	 * Rollback errors are logged and swallowed so they never replace the exception that triggered
	 * the rollback.
	 */
	private void rollbackLucene() {
		try {
			_indexer.rollback();
		} catch (Exception e) {
			_logger.error(e.getMessage(), e);
		}
	}

	private void endLuceneTransaction() {
		try {
			_indexer.endIndexationTransaction();
		} catch (Exception e) {
			_logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Refresh an already loaded list element in the cache. If not already
	 * loaded, it will be added now.
	 */
	@Override
	public void refreshRecipeInCache(RecipeForList recipe) {
		// Does nothing before the lookup is first loaded. An existing entry is overwritten in
		// place with loadFrom, so code holding that object sees the new values; a missing id gets
		// a fresh copy rather than the caller's object.
		if (_allRecipeLookup == null) {
			return;
		}
		RecipeForList cachedRecipe = _allRecipeLookup.get(recipe.getId());
		if (cachedRecipe != null) {
			cachedRecipe.loadFrom(recipe);
		} else {
			cachedRecipe = new RecipeForList();
			cachedRecipe.loadFrom(recipe);
			_allRecipeLookup.put(cachedRecipe.getId(), cachedRecipe);
		}
	}

	/**
	 * Picture rows are deleted before the recipe row, in one transaction with the index removal.
	 * The files go only after both commits, and a file error there is not caught per picture. It
	 * reaches the outer catch, is rethrown and leaves success false, so the cache removal and the
	 * event are skipped. fireEvent controls only the event.
	 */
	@Override
	public synchronized void deleteRecipe(Recipe recipe, boolean fireEvent)
			throws Exception {
		boolean success = false;
		try {
			try (ITransactionManager.DBTransaction transaction = AppComponents
					.getTransactionManager()
					.openTransactionSession()) {
				_indexer.beginIndexationTransaction();
				_recipePicturesDAO.deleteRecipePictures(recipe.getId());
				_recipeDAO.delete(recipe.getId());
				_indexer.deleteRecipe(recipe, true);

				AppComponents.getTransactionManager()
						.commit();
				_indexer.commit();

				RecipePictureList picList = recipe.getMainPictures();
				// On supprimer les vrai images des recette.
				for (RecipePicture pic : picList.getPictures()) {
					_pictureManager.deleteRecipePicture(pic);
				}
				// same thing for embedded pictures
				picList = recipe.getEmbeddedPictures();
				for (RecipePicture pic : picList.getPictures()) {
					_pictureManager.deleteRecipePicture(pic);
				}
				success = true;
			}
		} catch (Exception e) {
			// ici en cas d'erreur
			try {
				_indexer.rollback();
			} catch (Exception e1) {
				_logger.error(e1.getMessage(), e1);
			}
			throw e;
		} finally {
			try {
				_indexer.endIndexationTransaction();
			} catch (Exception e2) {
				_logger.error(e2.getMessage(), e2);
			}
		}

		if (success) {
			removeRecipeFromCache(recipe.getId());

			if (fireEvent) {
				_appEventBus.post(new RecipeDeletedEvent(recipe.getId()));
			}
		}

	}

	/**
	 * Renumbers main pictures in list order, so three pictures get indexes 0, 1 and 2. It then
	 * applies the removed, updated and new sets to the database, and new pictures get the recipe
	 * id and go through the picture manager before their row is added. The main picture's entity
	 * id, or null, becomes the thumbnail reference.
	 */
	private List<RecipePicture> processMainPictures(Recipe recipe) throws Exception {
		RecipePictureList pictures = recipe.getMainPictures();

		// On set les index.
		int i = 0;
		for (RecipePicture pic : pictures.getPictures()) {
			pic.setPicNdx(i++);
		}

		// On efface les images en base et on garde les informations pour
		// effacer les fichiers ensuite.
		List<RecipePicture> filesToDelete = new ArrayList<>();
		for (RecipePicture pic : pictures.getRemovedPictures()) {
			filesToDelete.add(pic);
			_recipePicturesDAO.delete(pic.getId());
		}

		// On enregistre les informations des images mises à jours.
		for (RecipePicture pic : pictures.getUpdatedPictures()) {
			_recipePicturesDAO.update(pic);
		}

		// On enregistre les nouvelles images en base.
		for (RecipePicture pic : pictures.getNewPictures()) {
			pic.setIdRecipe(recipe.getId());
			_pictureManager.processRecipePicture(pic);
			_recipePicturesDAO.add(pic);
		}

		// On indique la miniature de la recette.
		RecipePicture mainPic = pictures.getMainPic();
		if (mainPic != null) {
			recipe.setIdMainPicture(mainPic.getEntityId().toString());
		} else {
			recipe.setIdMainPicture(null);
		}
		_recipeDAO.updateMainPictureId(recipe);

		return filesToDelete;
	}

	/**
	 * Counts every flattened instruction line, so a picture on the third line gets index 2. A line
	 * with a local file path but no picture id gets a new embedded picture row, and its entity id
	 * is written back to the line. A line that already has an id only has its stored index
	 * rewritten when its position changed.
	 */
	private List<RecipePicture> processEmbeddedPictures(Recipe recipe)
			throws Exception {
		List<RecipePicture> filesToDelete = new ArrayList<>();
		InstructionsList instructionsList = recipe.getRecipeContent().getInstructionsList();
		boolean embedPicAdded = false;
		int lineNdx = 0;
		for (RecipeParagraph line : instructionsList.getAllAsFlatList()) {
			if (StringUtils.isNotBlank(line.getImgLocalFilePath()) && line.getIdPic() == null) {
				// we add this pic to the db
				RecipePicture pic = new RecipePicture();
				pic.setEmbedded(true);
				pic.setPicNdx(lineNdx);
				pic.setLocalFile(line.getImgLocalFilePath());
				pic.setDate(new Date());
				pic.setIdRecipe(recipe.getId());
				_pictureManager.processRecipePicture(pic);
				_recipePicturesDAO.add(pic);
				line.setIdPic(pic.getEntityId());
				embedPicAdded = true;
			} else if (line.getIdPic() != null) {
				RecipePicture pic = recipe.getEmbeddedPictures().getPicture(line.getIdPic());
				if (pic.getPicNdx() != lineNdx) {
					// their position changed, we update it.
					pic.setPicNdx(lineNdx);
					_recipePicturesDAO.update(pic);

				}
			}
			lineNdx++;
		}
		// Content is saved again only when new picture ids were written into lines.
		if (embedPicAdded) {
			recipe.getRecipeContent().setInstructions(instructionsList);
			_recipeDAO.updateContent(recipe);
		}

		// We check and delete pics that were removed from the instructions
		// content.
		for (RecipePicture previousPics : recipe.getEmbeddedPictures().getPictures()) {
			// A previously loaded embedded picture whose entity id no longer appears in the
			// instructions loses its row and has its file queued for deletion.
			if (!instructionsList.containPicture(previousPics.getEntityId())) {
				_recipePicturesDAO.delete(previousPics.getId());
				filesToDelete.add(previousPics);
			}
		}

		return filesToDelete;
	}

	/**
	 * Returns null unchanged when no recipe is found; otherwise all picture rows are fetched in
	 * one call and split by their embedded flag into the two lists the save path later reads.
	 */
	@Override
	public Recipe loadRecipe(int idRecipe) throws Exception {
		Recipe recipe = _recipeDAO.load(idRecipe);
		if (recipe != null) {
			List<RecipePicture> allpics = _recipePicturesDAO.getRecipePictures(recipe.getId());
			List<RecipePicture> mainPics = new ArrayList<>();
			List<RecipePicture> embeddedPics = new ArrayList<>();

			for (RecipePicture pic : allpics) {
				if (pic.isEmbedded()) {
					embeddedPics.add(pic);
				} else {
					mainPics.add(pic);
				}
			}
			recipe.setMainPictures(new RecipePictureList(mainPics));
			recipe.setEmbeddedPictures(new RecipePictureList(embeddedPics));
		}
		return recipe;
	}

	@Override
	public Recipe loadRecipe(UUID entityId) throws Exception {
		int id = synch_getRecipeIdFromEntityId(entityId);
		return loadRecipe(id);
	}

	@Override
	public List<Recipe> getAllRecipes() throws Exception {
		return _recipeDAO.getAll();
	}

	/**
	 * Served from the in-memory lookup only, reflecting whatever loadRecipeForListLookup and
	 * refreshRecipeInCache last stored.
	 */
	@Override
	public RecipeForList getRecipeForList(int idRecipe) {
		return _allRecipeLookup.get(idRecipe);
	}

	/**
	 * Goes through a full non-batch save, so the index, the lookup and listeners all see the
	 * change.
	 */
	@Override
	public void updateRecipeRating(Recipe recipe, Integer rating)
			throws Exception {
		recipe.setRating(rating);
		saveRecipe(recipe, false);
	}

	@Override
	public void updateRecipeToggles(Recipe recipe, boolean favorite,
			boolean tried) throws Exception {
		recipe.setFavorite(favorite);
		recipe.setHasBeenTried(tried);
		saveRecipe(recipe, false);
	}

	/**
	 * A DAO failure is logged and reported as false, indistinguishable from a missing recipe.
	 */
	@Override
	public boolean recipeExists(int idRecipe) {
		try {
			return _recipeDAO.exists(idRecipe);
		} catch (Exception e) {
			_logger.error(e.getMessage(), e);
			return false;
		}
	}

	@Override
	public List<RecipeForList> getRecipeList() throws Exception {
		return getRecipeList(false);
	}

	@Override
	public List<RecipeForList> getRecipeList(boolean sorted) throws Exception {
		if (sorted) {
			return _recipeDAO.getSortedList();
		}

		return _recipeDAO.getList();
	}

	@Override
	public void clearRecipeForListLookup() {
		_allRecipeLookup.clear();
	}

	// SYNCH

	@Override
	public int synch_getRecipeIdFromEntityId(UUID entityId) throws Exception {
		return _recipeDAO.getIdFromEntityId(entityId);
	}

	@Override
	public List<ClientSyncedEntity> synch_getAllRecipeSynchData() throws Exception {
		return _recipeDAO.getAllRecipeSynchData();
	}

	/**
	 * Adds the row and records its revision under the entity id; no index, picture, cache or event
	 * work happens here.
	 */
	@Override
	public void synch_addRecipe(Recipe recipe) throws Exception {
		_recipeDAO.add(recipe);
		_recipeDAO.sync_updateRevision(new SynchedItemRevision(
				recipe.getEntityId(),
				recipe.getRevision()));
	}

	/**
	 * Only a main picture can change the thumbnail, so embedded pictures skip the reassignment.
	 */
	@Override
	public void synch_updateRecipePicture(SyncedRecipePicture picture)
			throws Exception {
		_recipePicturesDAO.update(picture);
		if (!picture.isEmbedded()) {
			synch_reassignRecipeMainPictureId(picture.getIdRecipe());
		}
	}

	@Override
	public void synch_reassignRecipeMainPictureId(int idRecipe) throws Exception {
		Recipe recipe = loadRecipe(idRecipe);
		RecipePicture mainPic = recipe.getMainPictures().getMainPic();
		if (mainPic != null) {
			recipe.setIdMainPicture(mainPic.getEntityId().toString());
		} else {
			recipe.setIdMainPicture(null);
		}
		_recipeDAO.updateMainPictureId(recipe);
	}

	@Override
	public void synch_updateRecipe(Recipe recipe) throws Exception {
		_recipeDAO.update(recipe);
		_recipeDAO.sync_updateRevision(new SynchedItemRevision(
				recipe.getEntityId(),
				recipe.getRevision()));
	}

	/**
	 * The lookup's auto-commit session closes before deleteRecipe opens its own transaction; an
	 * unknown entity id is ignored, and a found recipe is deleted with its event posted.
	 */
	@Override
	public void synch_deleteRecipe(UUID deletedRecipeId) throws Exception {
		Recipe recipe = null;

		try (ITransactionManager.DBTransaction transaction = AppComponents
				.getTransactionManager()
				.openAutoCommitSession()) {
			recipe = _recipeDAO.getByEntityId(deletedRecipeId);
		}
		if (recipe != null) {
			deleteRecipe(recipe, true);
		}
	}

	/**
	 * Removes the database row before the file; an unknown entity id does nothing.
	 */
	@Override
	public void synch_deleteRecipePicture(UUID deletedPicId,
			boolean recipeDeleted) throws Exception {
		RecipePicture pic = _recipePicturesDAO.getFromEntityId(deletedPicId);
		if (pic != null) {
			_recipePicturesDAO.delete(pic.getId());
			_pictureManager.deleteRecipePicture(pic);
		}
	}

	@Override
	public String synch_addRecipePicture(SyncedRecipePicture picture)
			throws Exception {
		// not defined on the client
		return null;
	}
}
