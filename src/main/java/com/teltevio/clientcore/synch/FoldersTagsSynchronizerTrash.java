/*
 * Pulls the folder and tag changes for the account's revision range from the server, applies them
 * to the local database, and pushes locally changed folders and tags back. syncFromServer decodes
 * the download and sorts each list by its depth within the download. It applies each entry, flags
 * items for upload on a full sync, records the new revision and reloads the folder and tag
 * managers if anything was stored. syncToServer gathers pending items, posts them gzip-compressed
 * and stores the revisions the server returns. Both use _transactionManager from
 * EntitySynchronizer; syncFromServer also assigns the inherited _accountSyncState.
 */
package com.teltevio.clientcore.synch;

import com.teltevio.clientcore.AppComponents;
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
import com.teltevio.commons.items.SyncedEntityWithParent;
import com.teltevio.commons.items.Tag;
import com.teltevio.commons.items.syncv2.AccountSyncState;
import com.teltevio.commons.items.syncv2.FolderTagsSyncResult;
import com.teltevio.commons.items.syncv2.FoldersTagsChangeSet;
import com.teltevio.commons.items.syncv2.SynchedItemRevision;
import com.teltevio.commons.utils.ByteArrayResponse;
import com.teltevio.commons.utils.GZipUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Synchronizes folders and tags together with the server.
 */
class FoldersTagsSynchronizerTrash extends EntitySynchronizer {

    private final IFolderDAO _folderDAO;

    private final ITagsDAO _tagDAO;
    private final IFolderManager _folderMgr = AppComponents.getFolderManager();
    private final ITagManager _tagManager = AppComponents.getTagManager();
    private final IDeletedEntitiesDAO _deletedEntitiesDAO;

    FoldersTagsSynchronizerTrash() {
        _folderDAO = AppComponents.getFolderDAO();
        _tagDAO = AppComponents.getTagsDAO();
        _deletedEntitiesDAO = AppComponents.getDeletedEntitiesDAO();
    }

    @Override
    public void syncFromServer(AccountSyncState accountSyncState) throws Exception {
        _accountSyncState = accountSyncState;

        boolean localFoldersModified = false;
        boolean localTagsModified = false;

        // The download covers fromRev up to toRev, the account's latest revision, and toRev is
        // recorded as the group's revision once every entry has been applied.
        long fromRev = getFromRev(SyncEntityGroups.FOLDERS_TAGS);
        long toRev = _accountSyncState.getLastRevision();

        if (noSyncNeeded(fromRev))
            return;

        byte[] data = downloadChangeSet("/swebapi/sync/get_folders_and_tags", fromRev, toRev);
        FoldersTagsChangeSet cs = PBEntitiesDecoder.decodeFoldersAndTagsChangeSet(data);

        _accountSyncState.setServerTimeStamp(cs._serverTimestamp);

        // Parents come before their children, so a parent sent in the same change set is already
        // stored when its child looks it up by entity id; otherwise the child would be attached to
        // the root folder.
        sortFolderListByDepth(cs._folders);
        for (Folder f : cs._folders)
            localFoldersModified |= syncFolderLocally(f);

        sortTagsListByDepth(cs._tags);
        for (Tag t : cs._tags)
            localTagsModified |= syncTagLocally(t);

        // Runs after all entries are applied, and the ids it excludes are exactly those received
        // in this change set.
        markItemsToUploadOnFullSync(cs);
        updateEntityRevisionNumber(SyncEntityGroups.FOLDERS_TAGS, toRev);

        // Manager caches are reloaded only for the kind of entity that actually changed.
        if (localFoldersModified || localTagsModified) {
            //
            //  Post cache reload
            //
            try (ITransactionManager.DBTransaction ignored = _transactionManager.openAutoCommitSession()) {
                if (localFoldersModified) _folderMgr.loadFolders(true);
                if (localTagsModified) _tagManager.loadTags(true);
            }
        }
    }

    @Override
    public void syncToServer() throws Exception {

        FoldersTagsChangeSet cs = new FoldersTagsChangeSet();

        try (ITransactionManager.DBTransaction ignored = _transactionManager.openAutoCommitSession()) {
            cs._folders = _folderDAO.sync_loadFoldersToSend();
            cs._tags = _tagDAO.sync_loadTagsToSend();
        }

        // For example, 2 folders and 1 tag give 3, which is later passed to
        // updateEntityRevisionNumber; a count of 0 returns before any network call.
        int uploadedItemsCount = cs._folders.size() + cs._tags.size();
        if (uploadedItemsCount == 0)
            return;

        /*
            Upload and process sync results
         */
        byte[] data = PBEntitiesEncoder.encodeChangeSet(cs);
        data = GZipUtil.compress(data);
        ByteArrayResponse response = AppComponents.getHttpClient().postBinaryMessage("/swebapi/sync/send_folders_and_tags", "changeset", data);
        // Any status other than 200 throws before a single revision is written locally.
        if (response._statusCode != 200)
            throw new UnexpectedServerResponse(response);
        data = GZipUtil.decompress(response._data);

        FolderTagsSyncResult result = PBEntitiesDecoder.decodeFolderAndTagsSyncResult(data);

        // All returned revisions are written in one transaction and committed together.
        try (ITransactionManager.DBTransaction transaction = _transactionManager.openTransactionSession()) {
            for (SynchedItemRevision revision : result.getSynchedFoldersRevisions())
                _folderDAO.sync_updateRevision(revision);
            for (SynchedItemRevision revision : result.getSynchedTagsRevisions())
                _tagDAO.sync_updateRevision(revision);
            transaction.commit();
        }
        updateEntityRevisionNumber(SyncEntityGroups.FOLDERS_TAGS, result, uploadedItemsCount);
    }

    private void markItemsToUploadOnFullSync(FoldersTagsChangeSet cs) throws Exception {
        if (!isFullSync())
            return;
        //
        // mark all not received and not locally changed folder and tags for upload
        //
        Set<UUID> folderIds = new HashSet<>(cs._folders.size());
        for (Folder f : cs._folders)
            folderIds.add(f.getEntityId());

        Set<UUID> tagIds = new HashSet<>(cs._tags.size());
        for (Tag t : cs._tags)
            tagIds.add(t.getEntityId());

        try {
            try (ITransactionManager.DBTransaction transaction = _transactionManager.openTransactionSession();) {
                // The finally block turns the trigger back on for this thread even when a DAO call
                // or the commit throws.
                UpdateLocalChangeTrigger.disableTriggerForThread(true);

                //
                // Folders
                //
                List<UUID> foldersToMark = _folderDAO.sync_getIdsNotLocallyChanged();
                for (UUID folderId : foldersToMark) {
                    // Ids that came in the download were just written from server data, so only
                    // unchanged local items the server did not send are flagged.
                    if (!folderIds.contains(folderId))
                        _folderDAO.sync_markModified(folderId);
                }
                List<UUID> tagsToMark = _tagDAO.sync_getIdsNotLocallyChanged();
                for (UUID tagId : tagsToMark) {
                    if (!tagIds.contains(tagId))
                        _tagDAO.sync_markModified(tagId);
                }
                transaction.commit();
            }
        } finally {
            UpdateLocalChangeTrigger.disableTriggerForThread(false);
        }
    }

    /**
     * Returns true when a row was inserted or updated and committed, and false when the entry is
     * skipped.
     */
    private boolean syncFolderLocally(Folder df) throws Exception {

        Folder localParent = null;
        try (ITransactionManager.DBTransaction transaction = _transactionManager.openTransactionSession()) {
            if (df.getEntityIdParent() != null) {
                localParent = _folderDAO.getByEntityId(df.getEntityIdParent());
            }
            // A null parent id, or one with no local folder, puts the folder under the root
            // folder.
            if (localParent == null)
                localParent = _folderMgr.getRootFolder();

            Folder localMatchFolder = findLocalMatch(df, localParent);
            if (localMatchFolder == null) {
                //
                // Insert
                //
                Folder newFolder = new Folder(localParent.getId(), df.getTitle(), df.getEntityId(), df.getRevision());
                // Any deleted-entity record for this entity id is dropped before the folder is
                // added again.
                _deletedEntitiesDAO.sync_removeFromDeletedEntities(newFolder.getEntityId());
                _folderDAO.sync_add(newFolder);
            } else {

                // When the match carries a different entity id, the update always runs and the
                // local folder takes on the downloaded entity id.
                boolean merge = !localMatchFolder.getEntityId().equals(df.getEntityId());
                if (!merge) {
                    if (areInSync(localMatchFolder, df))
                        return false;

                    // With a local change, the download wins only if its revision is higher and
                    // its title equals the local one; local revision 5 against downloaded 5 keeps
                    // the local row, and downloaded 6 with a different title does too.
                    if (localMatchFolder.getHasLocalChange()) {
                        if (df.getRevision() <= localMatchFolder.getRevision())
                            return false;
                        if (!StringUtils.equals(df.getTitle(), localMatchFolder.getTitle()))
                            return false;
                    }
                }
                //
                // update
                //
                updateFolder(localMatchFolder.getId(), localParent.getId(), df);
            }
            transaction.commit();
        }
        return true;
    }

    /**
     * Equal means no local change, the same revision and the same entity id.
     */
    private boolean areInSync(SyncedEntityWithParent localEntity, SyncedEntityWithParent downloadedEntity) {
        return !localEntity.getHasLocalChange() &&
                localEntity.getRevision() == downloadedEntity.getRevision() &&
                localEntity.getEntityId().equals(downloadedEntity.getEntityId());
    }

    private Folder updateFolder(int localFolderId, int localParentId, Folder downloadedFolder) throws Exception {
        // The local row id and the resolved local parent id are kept, while title, entity id and
        // revision come from the download.
        Folder updatedFolder = new Folder(localFolderId, localParentId, downloadedFolder.getTitle(), downloadedFolder.getEntityId());
        updatedFolder.setRevision(downloadedFolder.getRevision());
        _folderDAO.sync_update(updatedFolder);
        return updatedFolder;
    }

    /**
     * Similar to syncFolderLocally, for tags.
     */
    private boolean syncTagLocally(Tag dt) throws Exception {

        Tag localParent = null;
        // Unlike syncFolderLocally, this runs in an auto-commit session with no explicit commit.
        try (ITransactionManager.DBTransaction ignored = _transactionManager.openAutoCommitSession()) {
            if (dt.getEntityIdParent() != null) {
                localParent = _tagDAO.getByEntityId(dt.getEntityIdParent());
            }
            if (localParent == null)
                localParent = _tagManager.getRootTag();

            Tag localMatchTag = findLocalMatch(dt, localParent);
            if (localMatchTag == null) {
                //
                // Insert
                //
                Tag newTag = new Tag(localParent.getId(), dt.getTitle(), dt.getEntityId(), dt.getRevision());
                _deletedEntitiesDAO.sync_removeFromDeletedEntities(newTag.getEntityId());
                _tagDAO.sync_add(newTag);
                return true;
            }
            boolean merge = !localMatchTag.getEntityId().equals(dt.getEntityId());
            if (!merge) {
                if (areInSync(localMatchTag, dt))
                    return false;

                if (localMatchTag.getHasLocalChange()) {
                    if (dt.getRevision() <= localMatchTag.getRevision())
                        return false;
                    if (!StringUtils.equals(dt.getTitle(), localMatchTag.getTitle()))
                        return false;
                }
            }
            Tag updatedTag = new Tag(localMatchTag.getId(), localParent.getId(), dt.getTitle(), dt.getEntityId());
            updatedTag.setRevision(dt.getRevision());
            _tagDAO.sync_update(updatedTag);
            return true;
        }
    }

    private Folder findLocalMatch(Folder df, Folder localParent) throws Exception {
        //
        // no local matching: every downloaded folder is handled as new
        //
        return null;
    }

    private Tag findLocalMatch(Tag dt, Tag localParent) throws Exception {
        //
        // no local matching: every downloaded tag is handled as new
        //
        return null;
    }

    /**
     * Sorts the list in place by ascending depth, using a map from entity id to folder so parents
     * can be found within the download.
     */
    private void sortFolderListByDepth(List<Folder> downloadedFolders) {

        final Map<UUID, Folder> lookupDF = new HashMap<>(downloadedFolders.size());
        for (Folder df : downloadedFolders)
            lookupDF.put(df.getEntityId(), df);

        downloadedFolders.sort((f1, f2) -> Integer.compare(getDownloadedFolderDepth(f1, lookupDF), getDownloadedFolderDepth(f2, lookupDF)));
    }

    private void sortTagsListByDepth(List<Tag> downloadedTags) {

        final Map<UUID, Tag> lookup = new HashMap<>(downloadedTags.size());
        for (Tag t : downloadedTags)
            lookup.put(t.getEntityId(), t);

        downloadedTags.sort((t1, t2) -> Integer.compare(getDownloadedTagDepth(t1, lookup), getDownloadedTagDepth(t2, lookup)));
    }

    /**
     * Depth counts the parent links that can be followed inside the download: A with no parent is
     * 0, B under A is 1, C under B is 2, and D whose parent was not downloaded is 1.
     */
    private int getDownloadedFolderDepth(Folder df, Map<UUID, Folder> lookupDownloadedFolders) {
        int depth = 0;
        while (df != null && df.getEntityIdParent() != null) {
            depth += 1;
            df = lookupDownloadedFolders.get(df.getEntityIdParent());
        }
        return depth;
    }

    private int getDownloadedTagDepth(Tag t, Map<UUID, Tag> lookup) {
        int depth = 0;
        while (t != null && t.getEntityIdParent() != null) {
            depth += 1;
            t = lookup.get(t.getEntityIdParent());
        }
        return depth;
    }
}
