/*
 * Keeps an in-memory ImmutableFoldersModel built from the folder DAO, answers folder lookups from
 * it, and after each add, update or delete rebuilds it and posts a FoldersLoadedEvent on the app
 * event bus. Changing a folder's parent reindexes the recipes that a search query finds in that
 * folder. Deleting a folder cascades through its child folders, their recipes and their pictures.
 * Both run in a database transaction paired with an indexer transaction: the database commits
 * before the index, and the index is rolled back on failure.
 */
package com.teltevio.clientcore.rcpbrowser;

import com.teltevio.clientcore.AppComponents;
import com.teltevio.clientcore.IAppEvent;
import com.teltevio.clientcore.IAppEventBus;
import com.teltevio.clientcore.data.DAOException;
import com.teltevio.clientcore.data.IFolderDAO;
import com.teltevio.clientcore.data.IRecipeDAO;
import com.teltevio.clientcore.data.IRecipePicturesDAO;
import com.teltevio.clientcore.data.ITransactionManager;
import com.teltevio.clientcore.indexer.IRecipeIndexer;
import com.teltevio.clientcore.indexer.RecipeQuery;
import com.teltevio.clientcore.indexer.RecipeQueryResult;
import com.teltevio.commons.items.Folder;
import com.teltevio.commons.items.IRecipeForList;
import com.teltevio.commons.items.ImmutableFoldersModel;
import com.teltevio.commons.items.ImmutableTagsModel;
import com.teltevio.commons.items.Recipe;
import com.teltevio.commons.items.RecipePicture;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FolderManager implements IFolderManager {
	/**
	 * Carries the model that was current when the event was posted; listeners get the same
	 * instance held in _immutableFoldersModel.
	 */
	public static class FoldersLoadedEvent implements IAppEvent {
		public ImmutableFoldersModel _folders;

		public FoldersLoadedEvent(ImmutableFoldersModel folders) {
			_folders = folders;
		}
	}

	private IFolderDAO _folderDAO;
	private IRecipeDAO _recipeDAO;
	private IRecipePicturesDAO _recipePictureDAO;
	private IPictureManager _picMgr;
	private IRecipeIndexer _recipeIndexer;
	private IAppEventBus _appEventBus;

	/**
	 * Replaced as a whole, never changed in place; null until loadFolders or clear has run, which
	 * is why the getters check for null.
	 */
	private ImmutableFoldersModel _immutableFoldersModel;
	
	private final Logger _logger = LoggerFactory.getLogger(getClass());

	public FolderManager(IFolderDAO folderDAO,
			IRecipeDAO recipeDAO,
			IRecipePicturesDAO recipePictureDAO,
			IPictureManager picMgr,
			IRecipeIndexer recipeIndexer,
			IAppEventBus appEventBus) {
		_folderDAO = folderDAO;
		_recipePictureDAO = recipePictureDAO;
		_recipeDAO = recipeDAO;
		_picMgr = picMgr;
		_recipeIndexer = recipeIndexer;
		_appEventBus = appEventBus;
	}

	@Override
	public synchronized void loadFolders(boolean fireEvent) throws Exception {
		List<Folder> allFolders = _folderDAO.getAllFolders();
		_immutableFoldersModel = new ImmutableFoldersModel(allFolders);

		if (fireEvent) {
			fireFoldersLoadedEvent();
		}
	}

	@Override
	public void fireFoldersLoadedEvent() {
		// Posts whatever model is held, which is null if nothing has been loaded yet.
		_appEventBus.post(new FoldersLoadedEvent(_immutableFoldersModel));
	}

	@Override
	public Folder getRootFolder() {
		if (_immutableFoldersModel == null) {
			return null;
		}
		return _immutableFoldersModel.getRootFolder();
	}
	
	@Override
	public ImmutableFoldersModel getImmutableFoldersModel() {
		return _immutableFoldersModel;
	}

	@Override
	public synchronized void addFolder(String title, int idParent) throws Exception {
		addFolder(new Folder(idParent, title));
	}
	
	@Override
	public synchronized void addFolder(Folder folder) throws Exception {
		_folderDAO.addFolder(folder);

		loadFolders(true);
	}

	@Override
	public synchronized void updateFolder(int idFolder, String title, int idParent) throws Exception {
		// A folder given itself as its own parent is logged and ignored without any write.
		if (idFolder == idParent) {
			com.teltevio.clientcore.Logger.info("Attempted to update a folder with itself as a parent. " + idFolder);
			return;
		}

		// Read from the in-memory model, so loadFolders must already have loaded a tree that
		// contains idFolder.
		Folder existingFolder = getFolder(idFolder);
		boolean parentChanged = idParent != existingFolder.getIdParent();
		boolean recipesReindexed = false;

		synchronized (this) {
			try (ITransactionManager.DBTransaction t = AppComponents.getTransactionManager().openTransactionSession()){
				Folder folder = new Folder(existingFolder.getId(), idParent, title, 
						existingFolder.getEntityId());
				// Index entries depend on the folder tree, so a move needs the folder's recipes
				// reindexed; each recipe gets a folders model read from the DAO after
				// updateFolder, so it sees the new parent inside the same transaction.
				if (parentChanged) {
					// We need to reindex all the recipes in this folder
					RecipeQuery query = new RecipeQuery();
					query.setFolderId(idFolder);
					RecipeQueryResult result = AppComponents.getRecipeSearcher().executeRecipeQuery(query);
					_folderDAO.updateFolder(folder);

					// The indexer transaction is opened only when there are recipes to reindex;
					// recipesReindexed decides whether the later prepareCommit, commit, rollback
					// and endIndexationTransaction calls run.
					if (result.getRecipes().size() > 0) {
						// Will begin the transaction
						_recipeIndexer.beginIndexationTransaction();
						recipesReindexed = true;

						for (IRecipeForList rcpForList : result.getRecipes()) {
							Recipe recipe = _recipeDAO.load(rcpForList.getId());
							ImmutableFoldersModel folders = new ImmutableFoldersModel(_folderDAO.getAllFolders());
							ImmutableTagsModel tags = AppComponents.getTagManager().getImmutableTagsModel();
							_recipeIndexer.updateRecipe(recipe, folders, tags, false);
						}
					}
				} else {
					// We can just update without reindexing
					_folderDAO.updateFolder(folder);
				}

				// The index is prepared first, the database commits next and the index commits
				// last, so a failed database commit still leaves the index open to rollback in the
				// catch block.
				if (recipesReindexed) {
					_recipeIndexer.prepareCommit();
				}

				AppComponents.getTransactionManager().commit();

				if (recipesReindexed) {
					_recipeIndexer.commit();
				}
			} catch (Exception e) {
				// Any failure, including one from a commit, rolls back the index if it was started
				// and is rethrown wrapped in DAOException.
				if (recipesReindexed) {
					try {
						_recipeIndexer.rollback();
					} catch (Exception e2) {
						_logger.error(e2.getMessage(), e2);
					}
				}

				// re-throw to main application
				throw new DAOException(e);
			} finally {
				if (recipesReindexed) {
					try {
						_recipeIndexer.endIndexationTransaction();
					} catch (Exception e2) {
						_logger.error(e2.getMessage(), e2);
					}
				}
			}
		}

		// Runs after the transaction: it reloads the folders in an auto-commit session, and on a
		// move it reruns the last search so the shown results reflect the moved recipes. An
		// IOException here is shown to the user, not thrown.
		try (ITransactionManager.DBTransaction t = AppComponents.getTransactionManager().openAutoCommitSession()) {
			loadFolders(true);

			if (parentChanged) {
				AppComponents.getSearchClient().relaunchLastQuery();
			}
		} catch (IOException e) {
			AppComponents.getErrorHandler().showGenericErrorMessage(e);
		}
	}

	@Override
	public synchronized void deleteFolder(int idFolder) throws DAOException {		
		// Unlike updateFolder, the indexer transaction is always begun here, so rollback and
		// endIndexationTransaction run unconditionally; an unknown id deletes nothing but still
		// reloads the folders.
		try (ITransactionManager.DBTransaction t = AppComponents.getTransactionManager().openTransactionSession()){
			_recipeIndexer.beginIndexationTransaction();

			Folder folder = getFolder(idFolder);
			if (folder != null) {
				DeletedFolders deleted = new DeletedFolders();

				deleteFolder(folder, deleted);
				_recipeIndexer.deleteRecipesFromFolder(idFolder, true);
				AppComponents.getTransactionManager().commit();
				_recipeIndexer.commit();

				// Picture files are removed only after both commits, so an earlier failure leaves
				// them on disk; a single failed file is logged and skipped.
				for (RecipePicture pic : deleted.picsToDelete) {
					try {
						_picMgr.deleteRecipePicture(pic);
					} catch (Exception e1) {
						// no biggy
						_logger.error("Could not delete a picture: " + pic.getEntityId(), e1);
					}
				}
			}

			loadFolders(true);
		} catch (Exception e) {
			try {
				_recipeIndexer.rollback();
			} catch (Exception e2) {
				_logger.error(e2.getMessage(), e2);
			}

			_logger.error(e.getMessage(), e);
			throw new DAOException(e);
		} finally {
			try {
				_recipeIndexer.endIndexationTransaction();
			} catch (Exception e2) {
				_logger.error(e2.getMessage(), e2);
			}
		}
	}

	/**
	 * Recursive and pre-order: the picture records are read before they are deleted so their files
	 * can be removed later; then the recipes and the folder row go, and the children are taken
	 * from the in-memory model.
	 */
	private void deleteFolder(Folder folder, DeletedFolders deleted) throws Exception {
		if (folder != null) {
			int idFolder = folder.getId();

			List<RecipePicture> picsToDelete = _recipePictureDAO.getPicturesOfRecipeInFolder(idFolder);
			_recipePictureDAO.deletePicturesOfRecipesInFolder(idFolder);
			_recipeDAO.deleteRecipesInFolder(idFolder);
			_folderDAO.removeFolder(folder);

			deleted.idFolders.add(folder.getId());
			deleted.picsToDelete.addAll(picsToDelete);

			for (Folder child : folder.getChilds()) {
				deleteFolder(child, deleted);
			}
		}
	}

	@Override
	public Folder getFolder(int folderId) {
		if (_immutableFoldersModel != null) {
			return _immutableFoldersModel.getFolder(folderId);
		}
		return null;
	}

	@Override
	public boolean containFolders() {
		return _immutableFoldersModel != null && _immutableFoldersModel.containFolders();
	}

	@Override
	public synchronized void clear() {
		// Uses an empty model rather than null, so the getters report no folders, and listeners
		// are notified.
		_immutableFoldersModel = new ImmutableFoldersModel(new ArrayList<Folder>(0));
		_appEventBus.post(new FoldersLoadedEvent(_immutableFoldersModel));
	}
}
