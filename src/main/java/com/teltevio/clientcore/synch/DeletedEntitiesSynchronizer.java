/*
 * Applies deletions made on the server to the local database and sends local deletion records to
 * the server, as one entity group of the sync. syncFromServer downloads a deleted-entities change
 * set for the range from the group's stored revision to the account's last revision. It then
 * removes each kind of item in its own transaction, skipping items with a pending local change,
 * and records each applied deletion through saveDeletedEntity. Folders and tags are removed
 * deepest first, and one that still holds children or recipes is kept and marked modified;
 * managers then reload and a full reindex is flagged. syncToServer posts the pending deletion
 * records and stores the revisions the server assigns to them.
 */
package com.teltevio.clientcore.synch;

import com.teltevio.clientcore.AppComponents;
import com.teltevio.clientcore.AppConfig;
import com.teltevio.clientcore.data.ICalendarDAO;
import com.teltevio.clientcore.data.IDeletedEntitiesDAO;
import com.teltevio.clientcore.data.IFolderDAO;
import com.teltevio.clientcore.data.IGroceryListItemsDAO;
import com.teltevio.clientcore.data.IJsonItemsDAO;
import com.teltevio.clientcore.data.IRecipeDAO;
import com.teltevio.clientcore.data.IRecipePicturesDAO;
import com.teltevio.clientcore.data.ITagsDAO;
import com.teltevio.clientcore.data.ITransactionManager.DBTransaction;
import com.teltevio.clientcore.data.ibatis.UpdateLocalChangeTrigger;
import com.teltevio.clientcore.rcpbrowser.IFolderManager;
import com.teltevio.clientcore.rcpbrowser.IRecipeManager;
import com.teltevio.clientcore.rcpbrowser.ITagManager;
import com.teltevio.commons.encoding.v2.PBEntitiesDecoder;
import com.teltevio.commons.encoding.v2.PBEntitiesEncoder;
import com.teltevio.commons.items.CalendarNote;
import com.teltevio.commons.items.Folder;
import com.teltevio.commons.items.GroceryListItem;
import com.teltevio.commons.items.ImmutableFoldersModel;
import com.teltevio.commons.items.ImmutableTagsModel;
import com.teltevio.commons.items.JsonItem;
import com.teltevio.commons.items.MealRecipe;
import com.teltevio.commons.items.Tag;
import com.teltevio.commons.items.synch.DeletedEntity;
import com.teltevio.commons.items.syncv2.AccountSyncState;
import com.teltevio.commons.items.syncv2.DeletedEntitiesChangeSet;
import com.teltevio.commons.items.syncv2.ItemsSyncResult;
import com.teltevio.commons.items.syncv2.SynchedItemRevision;
import com.teltevio.commons.utils.ByteArrayResponse;
import com.teltevio.commons.utils.GZipUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

class DeletedEntitiesSynchronizer extends EntitySynchronizer {

    private IDeletedEntitiesDAO _deletedEntitiesDAO = AppComponents.getDeletedEntitiesDAO();
    private IFolderManager _folderMgr =  AppComponents.getFolderManager();
    /**
     * Assigned in the constructor rather than at declaration; for each new instance the field
     * initializers above run first, then the constructor body.
     */
    private ITagManager _tagMgr;
    private IRecipeManager _recipeManager;
    private IRecipePicturesDAO _recipePicturesDAO;
    private IFolderDAO _folderDAO = AppComponents.getFolderDAO();
    private ITagsDAO _tagsDAO;
    private IRecipeDAO _recipeDAO = AppComponents.getRecipeDAO();

    DeletedEntitiesSynchronizer() {
        _tagMgr = AppComponents.getTagManager();
        _recipeManager =  AppComponents.getRecipeManager();
        _tagsDAO = AppComponents.getTagsDAO();
        _recipePicturesDAO = AppComponents.getRecipePicturesDAO();
    }

    @Override
    public void syncFromServer(final AccountSyncState accountSyncState) throws Exception {
        // Stored on the inherited field so the later steps, which read _accountSyncState for the
        // revision, time stamp and reindex flag, see this call's state.
        this._accountSyncState = accountSyncState;
        long fromRev = getFromRev(SyncEntityGroups.DELETED_ENTITIES);
        long toRev = _accountSyncState.getLastRevision();

        // Returning here skips both the full-sync marking and the revision update at the end.
        if (noSyncNeeded(fromRev)) return;

        byte[] data = downloadChangeSet("/swebapi/sync/get_deleted_entities", fromRev, toRev);
        DeletedEntitiesChangeSet response = PBEntitiesDecoder.decodeDeletedEntitiesChangeSet(data);
        // The server time stamp is stored even when the change set holds no items.
        _accountSyncState.setServerTimeStamp(response._serverTimeStamp);

        // With an empty change set only markItemsToUploadOnFullSync and the revision update run.
        if (response.getItemsCount() > 0) {
            try (DBTransaction stran = AppComponents.getTransactionManager().openTransactionSession()){
                IGroceryListItemsDAO dao = AppComponents.getGroceryListItemsDAO();
                for (DeletedEntity entity : response._deletedGroceryListItems) {
                    GroceryListItem groceryItem =  dao.getItem(entity.getEntityId());
                    // A local change wins: the item is kept and no deletion record is saved for
                    // it.
                    if (groceryItem != null && groceryItem.getHasLocalChange()) {
                        //ignore the deletion in this case : the item has been updated offline
                    } else {
                        dao.deleteItem(entity.getEntityId());
                        saveDeletedEntity(entity);
                    }
                }
                stran.commit();
                // Reached only if commit returns normally, so no event is posted when the
                // transaction fails.
                AppComponents.getAppEventBus().post(new SyncEvents.GroceryListItemsSynchedFromServerEvent());
            }

            // JSON items get their own transaction and post no event.
            try (DBTransaction stran = AppComponents.getTransactionManager().openTransactionSession()){
                IJsonItemsDAO dao = AppComponents.getJsonItemsDAO();
                for (DeletedEntity entity : response._deletedJsonItems) {
                    JsonItem jsonItem = dao.getItem(entity.getEntityId());
                    if (jsonItem != null && jsonItem.getHasLocalChange()) {
                        //ignore the deletion in this case
                    } else {
                       dao.deleteItem(entity.getEntityId());
                       saveDeletedEntity(entity);
                    }
                }
                stran.commit();
            }

            // Notes and meal recipes share one transaction, and the calendar event is posted only
            // when either list is non-empty.
            if (response._deletedCalendarNotes.size() > 0 || response._deletedMealRecipes.size() > 0) {
                try (DBTransaction stran = AppComponents.getTransactionManager().openTransactionSession()){
                    ICalendarDAO dao = AppComponents.getCalendarDAO();
                    for (DeletedEntity entity : response._deletedCalendarNotes) {
                        CalendarNote existingNote = dao.getNote(entity.getEntityId());
                        if (existingNote != null && existingNote.getHasLocalChange()) {
                            //ignore the deletion in this case
                        } else {
                            dao.sync_deleteCalendarNote(entity.getEntityId());
                            saveDeletedEntity(entity);
                        }
                    }

                    for (DeletedEntity entity : response._deletedMealRecipes) {
                        MealRecipe mr = dao.getMealRecipeById(entity.getEntityId());
                        if (mr != null && mr.getHasLocalChange()) {
                            //ignore the deletion in this case
                        } else {
                            dao.deleteMealRecipe(entity.getEntityId());
                            saveDeletedEntity(entity);
                        }
                    }
                    stran.commit();
                }

                AppComponents.getAppEventBus().post(new SyncEvents.CalendarSynchedFromServerEvent());
            }


            try (DBTransaction stran = AppComponents.getTransactionManager().openTransactionSession()){
                //Delete the recipe pics before deleting the recipes
                for (DeletedEntity entity : response._deletedRecipePics) {
                    //locally changed pictures are not deleted
                    if (!_recipePicturesDAO.sync_isPicLocallyChanged(entity.getEntityId())) {
                        _recipeManager.synch_deleteRecipePicture(entity.getEntityId(), false);
                        saveDeletedEntity(entity);
                    }
                }
                stran.commit();
            }


            //Delete the recipes
            for (DeletedEntity entity : response._deletedRecipes) {
                // Each recipe is handled on its own: the local-change check runs in an auto-commit
                // session, the manager deletes the recipe, then the record is saved in a separate
                // transaction. If one recipe fails, earlier recipes stay deleted and recorded.
                boolean isLocallyChanged;
                try (DBTransaction stran = AppComponents.getTransactionManager().openAutoCommitSession()){
                    isLocallyChanged = _recipeDAO.sync_isRecipeLocallyChanged(entity.getEntityId());
                }
                if (!isLocallyChanged) {
                    //the recipe is deleted before the deletion entry is saved
                    _recipeManager.synch_deleteRecipe(entity.getEntityId());

                    try (DBTransaction stran = AppComponents.getTransactionManager().openTransactionSession()){
                        saveDeletedEntity(entity);
                        stran.commit();
                    }
                }
            }

            // Folder and tag deletions share one transaction, so a failure in either rolls back
            // both.
            if (response._deletedFolders.size() > 0 || response._deletedTags.size() > 0) {
                try (DBTransaction stran = _transactionManager.openTransactionSession()) {

                    if (response._deletedFolders.size() > 0) {
                        // The lookup is built from all folders before any deletion, so the depths
                        // used for sorting reflect the tree as it was before this sync.
                        List<Folder> folders = _folderDAO.getAllFolders();
                        ImmutableFoldersModel foldersModel = new ImmutableFoldersModel(folders);
                        Map<UUID, Folder> lookupByUUID = foldersModel.createLookupByEntityId();

                        ArrayList<DeletedEntity> deletedFolders = new ArrayList<>(response._deletedFolders);
                        // Deepest first lets a parent pass the child-count check in deleteFolder
                        // once its children in the same change set are gone. Example: deleted
                        // folders A at depth 0 and its child B at depth 1 are processed B then A;
                        // with B removed and no recipes in A, A is deleted too.
                        sortFoldersByDepthsFirst(lookupByUUID, deletedFolders);

                        for (DeletedEntity entity : deletedFolders) {
                            deleteFolder(entity);
                        }
                    }

                    if (response._deletedTags.size() > 0) {
                        List<Tag> tags = _tagsDAO.loadAllTags(AppConfig.getConfigValues().appLanguage);
                        ImmutableTagsModel immutableModel = new ImmutableTagsModel(tags);
                        Map<UUID, Tag> lookupByUUID = immutableModel.createLookupByEntityId();

                        ArrayList<DeletedEntity> deletedTags = new ArrayList<>(response._deletedTags);
                        // Same depth ordering as folders, so child tags are removed before their
                        // parents.
                        sortTagsByDepthsFirst(lookupByUUID, deletedTags);

                        for (DeletedEntity entity : deletedTags) {
                            deleteTag(entity);
                        }
                    }

                    stran.commit();
                }



                //reload the tags and folders
                try (DBTransaction stran = _transactionManager.openAutoCommitSession()) {
                    if (response._deletedFolders.size() > 0) {
                        _folderMgr.loadFolders(true);
                    }

                    if (response._deletedTags.size() > 0) {
                        _tagMgr.loadTags(true);
                    }

                    //reindex
                    _accountSyncState.setRequireFullReindex(response._deletedTags.size() > 0 ||
                            response._deletedFolders.size() > 0);

                }


            }
        }

        // Runs whether or not the change set had items.
        markItemsToUploadOnFullSync(response);
        // Stored last: if any earlier step throws, the group's revision stays unchanged and the
        // same range is downloaded on the next sync.
        updateEntityRevisionNumber(SyncEntityGroups.DELETED_ENTITIES, toRev);
    }

    /**
     * Sorts descending by depth; an id missing from the lookup counts as depth 0 and lands last.
     * Example: depths 2, 0, 1 give the order 2, 1, 0. List.sort is stable, so equal depths keep
     * the server's order.
     */
    private void sortFoldersByDepthsFirst(Map<UUID, Folder> lookupByUUID, ArrayList<DeletedEntity> deletedFolders) {
        deletedFolders.sort((DeletedEntity d1, DeletedEntity d2) -> {
            Folder f1 = lookupByUUID.get(d1.getEntityId());
            Folder f2 = lookupByUUID.get(d2.getEntityId());
            int d1Depth = f1 != null ?  f1.getDepth(false) : 0;
            int d2Depth = f2 != null ?  f2.getDepth(false) : 0;
            return Integer.compare(d1Depth, d2Depth) * -1;
        });
    }

    private void sortTagsByDepthsFirst(Map<UUID, Tag> lookupByUUID, ArrayList<DeletedEntity> deletedTags) {
        deletedTags.sort((DeletedEntity d1, DeletedEntity d2) -> {
            Tag t1 = lookupByUUID.get(d1.getEntityId());
            Tag t2 = lookupByUUID.get(d2.getEntityId());
            int d1Depth = t1 != null ?  t1.getDepth(false) : 0;
            int d2Depth = t2 != null ?  t2.getDepth(false) : 0;
            return Integer.compare(d1Depth, d2Depth) * -1;
        });
    }

    /**
     * A locally changed folder is left alone with no record saved. A folder that still holds
     * recipes or children is flagged through sync_markModified instead of deleted, again without a
     * deletion record.
     */
    private void deleteFolder(DeletedEntity entity) throws Exception {
        UUID entityId = entity.getEntityId();
        if (!_folderDAO.sync_isLocallyChanged(entityId)) {
            //delete only if recipes and childs have been removed
            boolean cancelDelete = _folderDAO.getRecipeCountInFolder(entityId) > 0;
            if (!cancelDelete) {
                cancelDelete = _folderDAO.getFolderChildsCount(entityId) > 0;
            }
            if (cancelDelete) {
                try {
                    // The trigger is switched off for this thread only during marking, and the
                    // finally block switches it back even if marking throws.
                    UpdateLocalChangeTrigger.disableTriggerForThread(true);
                    _folderDAO.sync_markModified(entityId);
                } finally {
                    UpdateLocalChangeTrigger.disableTriggerForThread(false);
                }
            } else {
                _folderDAO.sync_delete(entity.getEntityId());
                saveDeletedEntity(entity);
            }
        }
    }

    /**
     * Same rules as deleteFolder except that only child tags, not recipes, block the deletion; the
     * blocked tag's id and title are printed to standard output.
     */
    private void deleteTag(DeletedEntity entity) throws Exception {
        UUID entityId = entity.getEntityId();
        if (!_tagsDAO.sync_isLocallyChanged(entityId)) {
            //delete only if childs have been removed
            boolean cancelDelete = _tagsDAO.getTagChildsCount(entityId) > 0;
            if (cancelDelete) {
                try {
                    System.out.println("cancelling delete: " + entityId + " " + _tagsDAO.getByEntityId(entityId).getTitle());

                    UpdateLocalChangeTrigger.disableTriggerForThread(true);
                    _tagsDAO.sync_markModified(entityId);
                } finally {
                    UpdateLocalChangeTrigger.disableTriggerForThread(false);
                }
            } else {
                _tagsDAO.synch_delete(entity.getEntityId());
                saveDeletedEntity(entity);
            }
        }
    }

    @Override
    public void syncToServer() throws Exception {
        // Pending records are read with argument true in an auto-commit session; when there are
        // none, nothing is sent and the revision is not updated.
        List<DeletedEntity> deletedEntities;

        try (DBTransaction stran = _transactionManager.openAutoCommitSession()) {
          deletedEntities = _deletedEntitiesDAO.sync_getDeletedEntities(true);
        }

        if (deletedEntities.size() == 0) return;

        byte[] data = PBEntitiesEncoder.encodeDeletedEntities(deletedEntities);

        data = GZipUtil.compress(data);
        ByteArrayResponse response = AppComponents.getHttpClient().
                postBinaryMessage("/swebapi/sync/send_deleted_entities", "changeset",  data);
        // Any status other than 200 throws before local data is changed.
        if (response._statusCode != 200) throw new UnexpectedServerResponse(response);
        data = GZipUtil.decompress(response._data);
        ItemsSyncResult itemsSyncResult = PBEntitiesDecoder.decodeItemsSyncResult(data);

        // All returned revisions are written in one transaction, then the group revision is
        // updated from the result and the number of records sent.
        try (DBTransaction stran = _transactionManager.openTransactionSession()) {
            for (SynchedItemRevision revision : itemsSyncResult.getSynchedItemRevisions()) {
                _deletedEntitiesDAO.sync_updateDeletedEntityRevision(revision);
            }
            stran.commit();
        }
        updateEntityRevisionNumber(SyncEntityGroups.DELETED_ENTITIES, itemsSyncResult, deletedEntities.size());

    }

    /**
     * Upsert keyed by entity id: an existing record only gets the new revision, otherwise the
     * entity is added, so an id seen twice never yields two records.
     */
    private void saveDeletedEntity(DeletedEntity entity) throws Exception {
        DeletedEntity deletedEntity =  _deletedEntitiesDAO.sync_getDeletedEntity(entity.getEntityId());
        if(deletedEntity != null) {
            _deletedEntitiesDAO.sync_updateDeletedEntityRevision(
                    new SynchedItemRevision(entity.getEntityId(), entity.getRevision()));
        } else {
            _deletedEntitiesDAO.sync_addDeleteEntity(entity);
        }
    }

    /**
     * Only on a full sync: every local deletion record, read with argument false, whose id is
     * absent from the server's set is marked modified with the change trigger switched off.
     */
    private void markItemsToUploadOnFullSync(DeletedEntitiesChangeSet cs) throws Exception {
        if (! isFullSync()) return;

        Set<UUID> deletedOnServer =  cs.toSet();

        // The outer try/finally re-enables the trigger after the session closes, including when
        // opening the session or marking throws.
        try {
            try (DBTransaction stran = _transactionManager.openTransactionSession()) {
                UpdateLocalChangeTrigger.disableTriggerForThread(true);

                List<DeletedEntity> locallyDeletedEntities = _deletedEntitiesDAO.sync_getDeletedEntities(false);
                for (DeletedEntity entity : locallyDeletedEntities) {
                    if (!deletedOnServer.contains(entity.getEntityId())) {
                        _deletedEntitiesDAO.sync_markDeletedEntityModified(entity.getEntityId());
                    }
                }
                stran.commit();
            }
        } finally {
            UpdateLocalChangeTrigger.disableTriggerForThread(false);
        }


    }

}
