/*
 * Synchronizes the folder and tag trees with the server in both directions. syncFromServer
 * downloads the FOLDERS_TAGS change set and orders it parents first. It applies each item in its
 * own transaction and, on a full sync, flags local items absent from the download. It then stores
 * the reached revision and reloads the managers if anything changed. syncToServer flags every
 * ancestor of a changed item and uploads all flagged items as one compressed change set. It then
 * writes back the server-assigned revisions and checks the new server revision with
 * updateEntityRevisionNumber.
 */
package com.teltevio.clientcore.synch;

import com.teltevio.clientcore.AppComponents;
import com.teltevio.clientcore.AppConfig;
import com.teltevio.clientcore.data.IDeletedEntitiesDAO;
import com.teltevio.clientcore.data.IFolderDAO;
import com.teltevio.clientcore.data.ITagsDAO;
import com.teltevio.clientcore.data.ITransactionManager;
import com.teltevio.clientcore.data.ibatis.UpdateLocalChangeTrigger;
import com.teltevio.clientcore.rcpbrowser.IFolderManager;
import com.teltevio.clientcore.rcpbrowser.ITagManager;
import com.teltevio.commons.encoding.v2.PBEntitiesDecoder;
import com.teltevio.commons.encoding.v2.PBEntitiesEncoder;
import com.teltevio.commons.items.Folder;
import com.teltevio.commons.items.ImmutableFoldersModel;
import com.teltevio.commons.items.ImmutableTagsModel;
import com.teltevio.commons.items.Tag;
import com.teltevio.commons.items.syncv2.AccountSyncState;
import com.teltevio.commons.items.syncv2.FolderTagsSyncResult;
import com.teltevio.commons.items.syncv2.FoldersTagsChangeSet;
import com.teltevio.commons.items.syncv2.SynchedItemRevision;
import com.teltevio.commons.utils.ByteArrayResponse;
import com.teltevio.commons.utils.GZipUtil;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class FoldersTagsSynchronizer extends EntitySynchronizer {

    private final IFolderDAO _folderDAO;
    private final ITagsDAO _tagDAO;
    private final IFolderManager _folderMgr = AppComponents.getFolderManager();
    private final ITagManager _tagManager = AppComponents.getTagManager();
    private final IDeletedEntitiesDAO _deletedEntitiesDAO;

    FoldersTagsSynchronizer() {
        _folderDAO = AppComponents.getFolderDAO();
        _tagDAO = AppComponents.getTagsDAO();
        _deletedEntitiesDAO = AppComponents.getDeletedEntitiesDAO();
    }

    @Override
    void syncFromServer(AccountSyncState accountSyncState) throws Exception {
        this._accountSyncState = accountSyncState;
        boolean localFoldersModified = false, localTagsModified = false;

        // A full sync or an empty config yields -1, so the whole history up to toRev is requested.
        long fromRev = getFromRev(SyncEntityGroups.FOLDERS_TAGS);
        long toRev = _accountSyncState.getLastRevision();
        if (noSyncNeeded(fromRev)) {
            return;
        }
        // Items are applied before updateEntityRevisionNumber, so if any of them throws, the
        // stored revision is unchanged and the same range is downloaded on the next run.
        byte[] decompressed = downloadChangeSet("/swebapi/sync/get_folders_and_tags", fromRev, toRev);

        FoldersTagsChangeSet cs = PBEntitiesDecoder.decodeFoldersAndTagsChangeSet(decompressed);
        _accountSyncState.setServerTimeStamp(cs._serverTimestamp);
        if (cs._folders.size() > 0) {
            // Parents go before children, so a downloaded child finds its downloaded parent
            // already stored locally.
            sortFolderListByDepth(cs._folders);
            for (Folder f : cs._folders) {
                // The call sits left of || so every folder is still applied after the flag becomes
                // true.
                localFoldersModified = syncFolderLocally(f) || localFoldersModified;
            }
        }
        sortTagsListByDepth(cs._tags);
        for (Tag t : cs._tags) {
            localTagsModified = syncTagLocally(t) || localTagsModified;
        }
        // Runs after all downloaded items are applied, so newly added ones are in the id sets, and
        // before the revision is stored.
        markItemsToUploadOnFullSync(cs);
        updateEntityRevisionNumber(SyncEntityGroups.FOLDERS_TAGS, toRev);
        if (localFoldersModified || localTagsModified) {
            // The managers reload only the kind that changed, inside an auto-commit session opened
            // after the revision is stored.
            try (ITransactionManager.DBTransaction ignored = _transactionManager.openAutoCommitSession()) {
                if (localFoldersModified) _folderMgr.loadFolders(true);
                if (localTagsModified) _tagManager.loadTags(true);
            }
        }
    }

    /**
     * Applies one downloaded folder and returns true only when the server copy was written
     * locally. A parent not found locally is replaced by the root folder. The folder is then
     * flagged modified so it is uploaded again under that parent.
     */
    private boolean syncFolderLocally(Folder df) throws Exception {
        boolean localChange = false;
        Folder localParent = null;
        boolean localParentDeleted = false;
        try (ITransactionManager.DBTransaction transaction = _transactionManager.openTransactionSession()) {
            if (df.getEntityIdParent() != null) {
                localParent = _folderDAO.getByEntityId(df.getEntityIdParent());
                localParentDeleted = localParent == null;
            }
            if (localParent == null)
                localParent = _folderMgr.getRootFolder();

            Folder localFolder = _folderDAO.getByEntityId(df.getEntityId());
            var syncState = getItemSyncState(localFolder, df.getEntityId(), df.getRevision(), _folderDAO::sync_markModified);
            if (syncState == ItemSyncState.NEWER_ON_SERVER) {
                localChange = true;
                if (localFolder == null) {
                    // Without a local copy, a single same-titled child under the parent is adopted
                    // and rewritten with the server's entity id. Zero or several matches fall
                    // through to adding a new folder.
                    List<Folder> duplicateFolder = _folderDAO.findDuplicateChild(localParent.getId(), df.getTitle());
                    if (duplicateFolder.size() == 1) {
                        localFolder = duplicateFolder.get(0);
                    }
                }
                if (localFolder == null) { // I first check if there is not a duplicate
                    Folder newFolder = new Folder(localParent.getId(), df.getTitle(),
                            df.getEntityId(), df.getRevision());
                    _folderDAO.sync_add(newFolder);
                } else {
                    // Keeps the local numeric id but takes the server's parent, title, entity id
                    // and revision, and requests a full reindex on the account state.
                    Folder updatedFolder = new Folder(localFolder.getId(), localParent.getId(),
                            df.getTitle(), df.getEntityId());
                    updatedFolder.setRevision(df.getRevision());
                    _folderDAO.sync_update(updatedFolder);
                    _accountSyncState.setRequireFullReindex(true);
                }

                if (localParentDeleted)
                    markFolderAsModified(df.getEntityId());
            }

            transaction.commit();
        }
        return localChange;
    }

    /**
     * Flags one folder for upload with the local-change trigger off for this thread; the finally
     * turns it back on even if the update throws.
     */
    private void markFolderAsModified(UUID folderId) throws Exception {
        try {
            UpdateLocalChangeTrigger.disableTriggerForThread(true);
            _folderDAO.sync_markModified(folderId);
        } finally {
            UpdateLocalChangeTrigger.disableTriggerForThread(false);
        }
    }

    /**
     * Tag counterpart of markFolderAsModified, with the same trigger handling.
     */
    private void markTagAsModified(UUID tagId) throws Exception {
        try {
            UpdateLocalChangeTrigger.disableTriggerForThread(true);
            _tagDAO.sync_markModified(tagId);
        } finally {
            UpdateLocalChangeTrigger.disableTriggerForThread(false);
        }
    }

    /**
     * Applies one downloaded tag the same way as syncFolderLocally, with the root tag as the
     * fallback parent. The missing-parent flag is applied whatever the sync state.
     */
    private boolean syncTagLocally(Tag dt) throws Exception {
        boolean localChange = false;
        Tag localParent = null;
        boolean localParentDeleted = false;
        try (ITransactionManager.DBTransaction transaction = _transactionManager.openTransactionSession()) {
            if (dt.getEntityIdParent() != null) {
                localParent = _tagDAO.getByEntityId(dt.getEntityIdParent());
                localParentDeleted = localParent == null;
            }
            if (localParent == null)
                localParent = _tagManager.getRootTag();

            Tag localTag = _tagDAO.getByEntityId(dt.getEntityId());
            var syncState = getItemSyncState(localTag, dt.getEntityId(), dt.getRevision(), _tagDAO::sync_markModified);
            if (syncState == ItemSyncState.NEWER_ON_SERVER) {
                localChange = true;
                if (localTag == null) {
                    System.out.println(dt.getTitle());
                    List<Tag> duplicateTag = _tagDAO.findDuplicateChild(localParent.getId(), dt.getTitle());
                    if (duplicateTag.size() == 1) {
                        localTag = duplicateTag.get(0);
                    }
                }

                if (localTag == null) { // I first check if there is not a duplicate
                    Tag newTag = new Tag(localParent.getId(), dt.getTitle(),
                            dt.getEntityId(), dt.getRevision());
                    _tagDAO.sync_add(newTag);
                } else {
                    Tag updatedTag = new Tag(localTag.getId(), localParent.getId(),
                            dt.getTitle(), dt.getEntityId());
                    updatedTag.setRevision(dt.getRevision());
                    _tagDAO.sync_update(updatedTag);
                    _accountSyncState.setRequireFullReindex(true);
                }
            }

            if (localParentDeleted)
                markTagAsModified(dt.getEntityId());

            transaction.commit();
        }
        return localChange;
    }

    /**
     * Only on a full sync, every folder and tag that is not flagged locally and whose entity id is
     * absent from the download is flagged modified, so syncToServer uploads it.
     */
    private void markItemsToUploadOnFullSync(FoldersTagsChangeSet cs) throws Exception {
        if (!isFullSync())
            return;
        Set<UUID> folderIds = new HashSet<>(cs._folders.size());
        for (Folder f : cs._folders)
            folderIds.add(f.getEntityId());
        Set<UUID> tagIds = new HashSet<>(cs._tags.size());
        for (Tag t : cs._tags)
            tagIds.add(t.getEntityId());
        // The outer finally re-enables the trigger after the transaction closes, including when a
        // DAO call throws.
        try {
            try (ITransactionManager.DBTransaction transaction = _transactionManager.openTransactionSession()) {
                UpdateLocalChangeTrigger.disableTriggerForThread(true);

                List<UUID> foldersToMark = _folderDAO.sync_getIdsNotLocallyChanged();
                for (UUID folderId : foldersToMark) {
                    if (!folderIds.contains(folderId)) {
                        _folderDAO.sync_markModified(folderId);
                    }
                }

                List<UUID> tagsToMark = _tagDAO.sync_getIdsNotLocallyChanged();
                for (UUID tagId : tagsToMark) {
                    if (!tagIds.contains(tagId)) {
                        _tagDAO.sync_markModified(tagId);
                    }
                }

                transaction.commit();
            }
        } finally {
            UpdateLocalChangeTrigger.disableTriggerForThread(false);
        }
    }

    /**
     * Ancestors are flagged first so they are loaded and sent together with their changed
     * descendants. With nothing flagged the method returns before any HTTP call or revision check.
     */
    @Override
    void syncToServer() throws Exception {
        markParentsFoldersAndTagsAsModified();
        FoldersTagsChangeSet cs = new FoldersTagsChangeSet();
        try (ITransactionManager.DBTransaction ignored = _transactionManager.openAutoCommitSession()) {
            cs._folders = _folderDAO.sync_loadFoldersToSend();
            cs._tags = _tagDAO.sync_loadTagsToSend();
        }

        // This count feeds the revision check: 3 folders and 2 tags with last revision 100 require
        // the server to answer with 105.
        var uploadedItemsCount = cs._folders.size() + cs._tags.size();
        if (uploadedItemsCount == 0)
            return;
        byte[] data = PBEntitiesEncoder.encodeChangeSet(cs);
        data = GZipUtil.compress(data);
        ByteArrayResponse response = AppComponents.getHttpClient().postBinaryMessage("/swebapi/sync/send_folders_and_tags", "changeset", data);
        if (response._statusCode != 200)
            throw new UnexpectedServerResponse(response);
        data = GZipUtil.decompress(response._data);
        FolderTagsSyncResult result = PBEntitiesDecoder.decodeFolderAndTagsSyncResult(data);

        // The returned revisions are stored in one transaction before the group revision check, so
        // they are written even if that check then throws.
        try (ITransactionManager.DBTransaction transaction = _transactionManager.openTransactionSession()) {
            for (SynchedItemRevision revision : result.getSynchedFoldersRevisions()) {
                _folderDAO.sync_updateRevision(revision);
            }
            for (SynchedItemRevision revision : result.getSynchedTagsRevisions()) {
                _tagDAO.sync_updateRevision(revision);
            }
            transaction.commit();
        }
        updateEntityRevisionNumber(SyncEntityGroups.FOLDERS_TAGS, result, uploadedItemsCount);
    }

    /**
     * Walks the path of each locally changed folder and tag in an in-memory model and flags every
     * entry not yet flagged. Setting the flag on the model object stops a shared ancestor from
     * being written again for a sibling.
     */
    private void markParentsFoldersAndTagsAsModified() throws Exception {
        try (ITransactionManager.DBTransaction transaction = _transactionManager.openTransactionSession()) {
            List<Integer> folderIds = _folderDAO.sync_getFoldersWithLocalChanges();
            ImmutableFoldersModel foldersModel = new ImmutableFoldersModel(_folderDAO.getAllFolders());
            for (Integer id : folderIds) {
                List<Folder> path = foldersModel.getFolder(id).getFolderPath();
                for (Folder f : path) {
                    if (!f.getHasLocalChange()) {
                        markFolderAsModified(f.getEntityId());
                        f.setHasLocalChange(true);
                    }
                }
            }

            List<Integer> tagIds = _tagDAO.sync_getIdsLocallyChanged();
            ImmutableTagsModel tagsModel = new ImmutableTagsModel(_tagDAO.loadAllTags(AppConfig.getConfigValues().appLanguage));
            for (Integer id : tagIds) {
                List<Tag> path = tagsModel.getTag(id).getTagPath();
                for (Tag t : path) {
                    if (!t.getHasLocalChange()) {
                        markTagAsModified(t.getEntityId());
                        t.setHasLocalChange(true);
                    }
                }
            }

            transaction.commit();
        }
    }

    /**
     * Orders downloaded folders by how many parent links can be followed inside the same download.
     * A (no parent) is 0, B under A is 1, and C under B is 2. D, whose parent exists only locally,
     * is 1 because the lookup ends after its own link.
     */
    private void sortFolderListByDepth(List<Folder> downloadedFolders) {
        Map<UUID, Folder> lookupDF = new HashMap<>(downloadedFolders.size());
        for (Folder df : downloadedFolders) {
            lookupDF.put(df.getEntityId(), df);
        }
        downloadedFolders.sort(Comparator.comparingInt(f -> getDownloadedFolderDepth(f, lookupDF)));
    }

    /**
     * The walk stops at a folder without a parent or when a parent id is not in the lookup map.
     */
    private int getDownloadedFolderDepth(Folder df, Map<UUID, Folder> lookupDownloadedFolders) {
        int depth = 0;
        while (df != null && df.getEntityIdParent() != null) {
            depth++;
            df = lookupDownloadedFolders.get(df.getEntityIdParent());
        }
        return depth;
    }

    /**
     * Same depth ordering for tags, using the downloaded tags as the parent lookup.
     */
    private void sortTagsListByDepth(List<Tag> downloadedTags) {
        Map<UUID, Tag> lookup = new HashMap<>(downloadedTags.size());
        for (Tag t : downloadedTags) {
            lookup.put(t.getEntityId(), t);
        }
        downloadedTags.sort(Comparator.comparingInt(t -> getDownloadedTagDepth(t, lookup)));
    }

    private int getDownloadedTagDepth(Tag t, Map<UUID, Tag> lookup) {
        int depth = 0;
        while (t != null && t.getEntityIdParent() != null) {
            depth++;
            t = lookup.get(t.getEntityIdParent());
        }
        return depth;
    }
}
