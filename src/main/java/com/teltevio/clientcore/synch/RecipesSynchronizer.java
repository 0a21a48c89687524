/*
 * Keeps recipes and their pictures in step between the local database and the server, in both
 * directions. syncFromServer downloads the recipe metadata that changed between the stored
 * revision and the account's last revision. For each recipe that is newer on the server, it
 * fetches the body and picture files, then writes the database and the full-text index together,
 * refreshes the cache and posts a saved event. On a full sync, local recipes that the server did
 * not mention are marked modified. syncToServer encodes and posts each pending recipe with its
 * folder and tags, then stores the revisions the server assigns.
 */
package com.teltevio.clientcore.synch;

import com.teltevio.clientcore.AppComponents;
import com.teltevio.clientcore.ClientCoreRes;
import com.teltevio.clientcore.CollectionDirs;
import com.teltevio.clientcore.IAppEventBus;
import com.teltevio.clientcore.Logger;
import com.teltevio.clientcore.data.IFolderDAO;
import com.teltevio.clientcore.data.IRecipeDAO;
import com.teltevio.clientcore.data.IRecipePicturesDAO;
import com.teltevio.clientcore.data.ITagsDAO;
import com.teltevio.clientcore.data.ITransactionManager.DBTransaction;
import com.teltevio.clientcore.data.ibatis.UpdateLocalChangeTrigger;
import com.teltevio.clientcore.indexer.IRecipeIndexer;
import com.teltevio.clientcore.rcpbrowser.IPictureManager;
import com.teltevio.clientcore.rcpbrowser.IRecipeManager;
import com.teltevio.clientcore.rcpbrowser.RecipeManager;
import com.teltevio.commons.encoding.v2.PBEntitiesDecoder;
import com.teltevio.commons.encoding.v2.PBEntitiesEncoder;
import com.teltevio.commons.items.Folder;
import com.teltevio.commons.items.ImmutableFoldersModel;
import com.teltevio.commons.items.ImmutableTagsModel;
import com.teltevio.commons.items.Recipe;
import com.teltevio.commons.items.RecipeForList;
import com.teltevio.commons.items.Tag;
import com.teltevio.commons.items.synch.SyncedRecipePicture;
import com.teltevio.commons.items.syncv2.AccountSyncState;
import com.teltevio.commons.items.syncv2.DownloadedRecipeBodyWithPics;
import com.teltevio.commons.items.syncv2.RecipeMeta;
import com.teltevio.commons.items.syncv2.RecipeSyncResult;
import com.teltevio.commons.items.syncv2.RecipesChangesSet;
import com.teltevio.commons.items.syncv2.SynchedItemRevision;
import com.teltevio.commons.utils.ByteArrayResponse;
import com.teltevio.commons.utils.GZipUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The account state, transaction manager, config, deleted-entities DAO and revision helpers used
 * below come from EntitySynchronizer.
 */
class RecipesSynchronizer extends EntitySynchronizer {

  private IRecipeDAO _recipeDAO = AppComponents.getRecipeDAO();
  private IRecipePicturesDAO _recipePicturesDAO = AppComponents.getRecipePicturesDAO();
  private IRecipeManager _recipeManager;
  private IFolderDAO _folderDAO = AppComponents.getFolderDAO();
  private ITagsDAO _tagsDAO;
  private IPictureManager _pictureManager;
  private IAppEventBus _appEventBus;
  private ISyncService _syncService;

  /**
   * All collaborators are fetched from AppComponents when the object is built, so those components
   * must already be registered at that point.
   */
  RecipesSynchronizer() {
    _recipeManager = AppComponents.getRecipeManager();
    _tagsDAO = AppComponents.getTagsDAO();
    _pictureManager = AppComponents.getPictureManager();
    _appEventBus = AppComponents.getAppEventBus();
    _syncService = AppComponents.getSynchService();
  }

  @Override
  void syncFromServer(AccountSyncState accountSyncState) throws Exception {
    // The state is kept on the instance so that later steps in this pass, such as the full-sync
    // check, see the same account state.
    _accountSyncState = accountSyncState;
    long fromRev = getFromRev(SyncEntityGroups.RECIPES);
    long toRev = _accountSyncState.getLastRevision();

    // An early return leaves the stored group revision untouched.
    if (noSyncNeeded(fromRev))
      return;

    byte[] data = downloadChangeSet("/swebapi/sync/get_recipes", fromRev, toRev);
    RecipesChangesSet cs = PBEntitiesDecoder.decodeRecipesChangeSet(data);
    _accountSyncState.setServerTimeStamp(cs._serverTimestamp);

    int ndx = 0;
    int count = cs._recipeMetas.size();
    for (RecipeMeta rcpMeta : cs._recipeMetas) {
      if (_syncService.isCancelling())
        throw new CancelledException();

      /* notify user of sync progression */
      ++ndx;
      // Download progress spans 5 to 40 percent: for example, item 3 of 10 gives 0.3 * 35 + 5 =
      // 15.5, which is truncated to 15.
      int percent = (int) ((((float) ndx) / count) * 35 + 5);
      _appEventBus.post(new SyncEvents.SyncProgressEvent(ClientCoreRes.text("synchclienthttp.synch_in_progress"), percent));

      // Each recipe is committed in its own transaction, so a cancel or failure partway through
      // keeps the recipes already processed.
      syncRecipeFromServer(rcpMeta, fromRev);
    }

    markItemsToUploadOnFullSync(cs);

    // The group revision moves to toRev only after every recipe and the full-sync marking have
    // succeeded; any exception skips this step.
    updateEntityRevisionNumber(SyncEntityGroups.RECIPES, toRev);
  }

  /**
   * On a full sync, any local recipe that is not on the server must be
   * uploaded to the server.
   */
  private void markItemsToUploadOnFullSync(RecipesChangesSet cs) throws Exception {
    // Outside a full sync, the change set covers only a revision range, so a recipe's absence from
    // it says nothing.
    if (!isFullSync())
      return;

    /* build a set of ids mentioned in the server changeset */
    Set<UUID> rcpIds = new HashSet<>(cs._recipeMetas.size());
    // The set gives constant-time membership checks for the local id loop below.
    for (RecipeMeta rm : cs._recipeMetas)
      rcpIds.add(rm.getEntityId());

    /* mark local recipes unknown to the server as modified so they get uploaded */
    try (DBTransaction transaction = _transactionManager.openTransactionSession()) {
      // Only recipes not already flagged as locally changed are examined here.
      List<UUID> idsToMark = _recipeDAO.sync_getIdsNotLocallyChanged();
      for (UUID recipeId : idsToMark) {
        if (!rcpIds.contains(recipeId)) {
          /* this recipe was not mentioned in the server response ==> mark it to be uploaded to the server */
          markRecipeModified(recipeId);
        }
      }
      transaction.commit();
    }
  }

  /**
   * Marks both the recipe and all of its pictures as modified. The trigger is disabled for this
   * thread so that these sync-driven writes are not recorded as ordinary local edits. The finally
   * block re-enables it even when a DAO call throws.
   */
  private void markRecipeModified(UUID recipeId) throws Exception {
    try {
      UpdateLocalChangeTrigger.disableTriggerForThread(true);
      _recipeDAO.sync_markModified(recipeId);
      int intId = _recipeDAO.getIdFromEntityId(recipeId);
      _recipePicturesDAO.sync_markPicturesOfRecipeModified(intId);
    }
    finally {
      UpdateLocalChangeTrigger.disableTriggerForThread(false);
    }
  }

  private void syncRecipeFromServer(RecipeMeta rcpMeta, long fromRev) throws Exception {
    Recipe localRecipe = null;
    boolean isNew = false;
    ItemSyncState itemSyncState;

    /* get sync state of the item */
    try (DBTransaction ignored = _transactionManager.openAutoCommitSession()) {
      localRecipe = _recipeDAO.getByEntityId(rcpMeta.getEntityId());
      // markRecipeModified is passed as a callback so that the shared state logic can flag the
      // local copy when it decides it must be re-sent.
      itemSyncState = getItemSyncState(localRecipe, rcpMeta.getEntityId(), rcpMeta.getRevision(), this::markRecipeModified);
    }

    /* download the recipe and its pics if needed */
    if (itemSyncState != ItemSyncState.NEWER_ON_SERVER)
      return;

    // Picture files are written to disk here, before any database transaction is opened.
    DownloadedRecipeBodyWithPics recipeAndPics = downloadRecipeAndPictures(rcpMeta, fromRev);
    Recipe downloadedRecipe = recipeAndPics._recipe;

    IRecipeIndexer indexer = AppComponents.getRecipeIndexer();

    /* update the db and the full-text index in a single transaction */
    try (DBTransaction transaction = _transactionManager.openTransactionSession()) {
      // The index transaction is opened inside the database transaction. The database commits
      // first and the index second, so both end up holding the same recipe.
      indexer.beginIndexationTransaction();

      /* translate the parent id to a valid id in the local db */
      Folder folder = _folderDAO.getByEntityId(downloadedRecipe.getIdEntityFolder());
      // The downloaded recipe refers to its folder by entity id; the local folder row supplies the
      // integer id that the database stores.
      downloadedRecipe.setIdFolder(folder.getId());

      /* translate ids of the tags to local device ids */
      translateTagEntityIdsToLocalIds(downloadedRecipe, recipeAndPics._tagIds);

      ImmutableFoldersModel folders = AppComponents.getFolderManager().getImmutableFoldersModel();
      ImmutableTagsModel tags = AppComponents.getTagManager().getImmutableTagsModel();

      /* save recipe */
      if (localRecipe == null) {
        _recipeManager.synch_addRecipe(downloadedRecipe);
        indexer.addRecipe(downloadedRecipe, folders, tags, true);
        localRecipe = downloadedRecipe;
        isNew = true;
      }
      else {
        // The existing local id is copied onto the downloaded recipe so that the update targets
        // the current row instead of creating a new one.
        downloadedRecipe.setId(localRecipe.getId());
        _recipeManager.synch_updateRecipe(downloadedRecipe);
        indexer.updateRecipe(downloadedRecipe, folders, tags, true);
      }

      /* save pictures info */
      for (SyncedRecipePicture pic : recipeAndPics._pics) {
        // This uses the same filter as downloadRecipeAndPictures, so only pictures whose files
        // were just downloaded get rows. For example, with fromRev 120, a picture at revision 118
        // is skipped and one at 120 is saved.
        if (pic.getRevision() >= fromRev) {
          pic.setIdRecipe(downloadedRecipe.getId());
          boolean isNewPic = (_recipePicturesDAO.getIdFromEntityId(pic.getEntityId()) == null);
          if (isNewPic) {
            // The entity id is cleared from the deleted-entities records before insertion, so a
            // picture coming back from the server is not treated as deleted.
            _deletedEntitiesDAO.sync_removeFromDeletedEntities(pic.getEntityId());
            _recipePicturesDAO.add(pic);
            try {
              // A thumbnail failure is only logged, so one bad image does not abort the recipe
              // sync.
              _pictureManager.generateSquareThumbnail(pic);
            }
            catch (Exception e) {
              Logger.error("Failed to generate a recipe thumbnail. " + rcpMeta.asString() + " Picture: " + pic.getEntityId());
            }
          }
          else
            _recipePicturesDAO.update(pic);
          // The server revision is recorded for both new and updated pictures.
          _recipePicturesDAO.sync_updateRevision(new SynchedItemRevision(pic.getEntityId(), pic.getRevision()));
        }
      }

      /* reassign main picture */
      _recipeManager.synch_reassignRecipeMainPictureId(localRecipe.getId());

      /* update revision */
      _cfg.setLong(SyncEntityGroups.RECIPES.getConfigKey(), rcpMeta.getRevision());
      transaction.commit();
      indexer.commit();
    }
    catch (Exception e) {
      // The index is rolled back and the exception is rethrown, which stops the whole download
      // loop.
      rollbackLucene(indexer);
      Logger.info("Failed to sync recipe from server. " + rcpMeta.asString());
      throw e;
    }
    finally {
      // Indexation ends on both success and failure. Errors here are logged rather than thrown, so
      // they cannot hide the original exception.
      endLuceneTransaction(indexer);
    }

    /* refresh in-memory cache */
    try (DBTransaction ignored = AppComponents.getTransactionManager().openAutoCommitSession()) {
      // The cache is refreshed only after the commit, from a fresh read of the stored row.
      RecipeForList rcp = _recipeDAO.reloadForList(downloadedRecipe.getId());
      _recipeManager.refreshRecipeInCache(rcp);
    }

    // isNew tells listeners whether the recipe was inserted or updated.
    _appEventBus.post(new RecipeManager.RecipeSavedEvent(downloadedRecipe, isNew));
  }

  /**
   * Rollback errors are logged and swallowed so that the caller's exception remains the one that
   * propagates.
   */
  private void rollbackLucene(IRecipeIndexer indexer) {
    try {
      indexer.rollback();
    }
    catch (Exception e) {
      Logger.error(e.getMessage(), e);
    }
  }

  private void endLuceneTransaction(IRecipeIndexer indexer) {
    try {
      indexer.endIndexationTransaction();
    }
    catch (Exception e) {
      Logger.error(e.getMessage(), e);
    }
  }

  @Override
  void syncToServer() throws Exception {

    /* build a list of items to send to the server */
    List<Integer> rcpIds;
    try (DBTransaction ignored = _transactionManager.openAutoCommitSession()) {
      // The list of pending ids is read once; recipes changed after this point wait for the next
      // pass.
      rcpIds = _recipeDAO.sync_loadRecipeToSend();
    }

    IPictureManager pictureManager = AppComponents.getPictureManager();
    int ndx = 0;
    int count = rcpIds.size();

    /* process each item */
    for (Integer id : rcpIds) {
      if (_syncService.isCancelling())
        throw new CancelledException();

      /* notify user of sync progression */
      ++ndx;
      // Upload progress spans 55 to 90 percent; for example, item 5 of 5 gives 1.0 * 35 + 55 = 90.
      int percent = (int) ((((float) ndx) / count) * 35 + 55);
      _appEventBus.post(new SyncEvents.SyncProgressEvent(ClientCoreRes.text("synchclienthttp.synch_in_progress"), percent));

      /* read the recipe and its linked data (folder, tags) */
      Recipe recipe;
      Folder folder;
      List<Tag> tags;
      try (DBTransaction ignored = _transactionManager.openAutoCommitSession()) {

        recipe = _recipeManager.loadRecipe(id);
        folder = _folderDAO.get(recipe.getIdFolder());
        List<Integer> tagIds = recipe.getRecipeContent().getTagIds();
        tags = new ArrayList<>(tagIds.size());
        for (Integer tagId : tagIds) {
          Tag tag = _tagsDAO.get(tagId);
          // Tag ids with no local row are dropped from the upload rather than failing it.
          if (tag != null)
            tags.add(tag);
        }
      }

      // Items counted for this upload are every main picture, every embedded picture, plus one for
      // the recipe itself; 2 main and 1 embedded give 4.
      int nbrUploadedItem = recipe.getMainPictures().getPictures().size() + recipe.getEmbeddedPictures().getPictures().size() + 1;

      /* encode recipe to protocol buffer and send to the server */
      CollectionDirs dirs = AppComponents.getCollectionManager().getCurrentCollectionDirs();
      // The encoder receives the pictures directory and the picture manager, presumably to read
      // the picture files it includes.
      byte[] data = PBEntitiesEncoder.encodeRecipe(recipe, folder, tags, dirs.getRecipePicturesDir(), pictureManager);
      data = GZipUtil.compress(data);

      ByteArrayResponse response = AppComponents.getHttpClient().postBinaryMessage("/swebapi/sync/send_recipe", "encodedRecipe", data);
      // A non-200 status throws and ends the loop; recipes sent earlier in the loop already have
      // their revisions stored.
      if (response._statusCode != 200)
        throw new UnexpectedServerResponse(response);

      /* interpret the response */
      data = GZipUtil.decompress(response._data);
      // The response is gzipped like the request and carries the revisions the server assigned to
      // the recipe and its pictures.
      RecipeSyncResult result = PBEntitiesDecoder.decodeRecipeSyncResult(data);

      /* update the revisions */
      try (DBTransaction transaction = _transactionManager.openTransactionSession()) {
        _recipeDAO.sync_updateRevision(result.getRecipeRevision());
        for (SynchedItemRevision itemRev : result.getPicturesRevisions())
          _recipePicturesDAO.sync_updateRevision(itemRev);
        transaction.commit();
      }

      updateEntityRevisionNumber(SyncEntityGroups.RECIPES, result, nbrUploadedItem);
    }
  }

  private DownloadedRecipeBodyWithPics downloadRecipeAndPictures(RecipeMeta rcpMeta, long fromRev) throws Exception {

    Map<String, String> params = new HashMap<>(3);
    // The server receives the expected revision alongside the entity id for the body it returns.
    params.put("entityId", String.valueOf(rcpMeta.entityId));
    params.put("expectedRevision", String.valueOf(rcpMeta.getRevision()));

    ByteArrayResponse response = AppComponents.getHttpClient().callBinWebApi("/swebapi/sync/get_recipe_body", params);
    if (response._statusCode != 200)
      throw new UnexpectedServerResponse(response);

    byte[] data = GZipUtil.decompress(response._data);
    DownloadedRecipeBodyWithPics rcpAndPics = PBEntitiesDecoder.decodeRecipe(data);
    for (SyncedRecipePicture pic : rcpAndPics._pics) {
      // Only pictures changed since fromRev are fetched; older ones are assumed to be on disk
      // already.
      if (pic.getRevision() >= fromRev)
        downloadImage(pic);
    }
    return rcpAndPics;
  }

  private void downloadImage(SyncedRecipePicture picToDownload) throws Exception {

    String url = picToDownload.getUrlFileToDownload();
    // The file name comes from the picture manager and is placed in the current collection's
    // recipe pictures directory.
    String fileName = AppComponents.getPictureManager().generateRecipePicFileName(picToDownload);
    String imgDir = AppComponents.getCollectionManager().getCurrentCollectionDirs().getRecipePicturesDir();
    File targetFile = new File(imgDir, fileName);

    AppComponents.getHttpClient().downloadFileToFile(url, targetFile, null);
  }

  /**
   * Replaces the recipe's tag list with local Tag objects. Server tag ids that have no local
   * match, or whose lookup throws, are left out, so the recipe is still saved with the tags that
   * are known.
   */
  private void translateTagEntityIdsToLocalIds(Recipe recipe, List<UUID> tagIds) {
    List<Tag> tags = new ArrayList<>(tagIds.size());
    for (UUID tagId : tagIds) {
      try {
        Tag localTag = _tagsDAO.getByEntityId(tagId);
        if (localTag != null)
          tags.add(localTag);
      }
      catch (Exception e) {
        Logger.error("failed to map a server tag to local tag. " + tagId, e);
      }
    }
    recipe.getRecipeContent().setTags(tags);
  }

  /**
   * Same pattern as markRecipeModified, but for a single folder and without touching any pictures.
   */
  private void markFolderAsModified(UUID folderId) throws Exception {
    try {
      UpdateLocalChangeTrigger.disableTriggerForThread(true);
      _folderDAO.sync_markModified(folderId);
    }
    finally {
      UpdateLocalChangeTrigger.disableTriggerForThread(false);
    }
  }

}
