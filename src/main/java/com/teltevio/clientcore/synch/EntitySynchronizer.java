/*
 * Holds the shared revision bookkeeping for the entity-group synchronizers. A subclass sets
 * _accountSyncState, checks getFromRev and noSyncNeeded, fetches a gzip-compressed range with
 * downloadChangeSet, and classifies each item with getItemSyncState. Afterwards
 * updateEntityRevisionNumber stores the reached revision for the group and every group before it.
 * Most methods read _accountSyncState, so it must be assigned before any of them runs.
 */
package com.teltevio.clientcore.synch;

import com.teltevio.clientcore.AppComponents;
import com.teltevio.clientcore.CollectionConfig;
import com.teltevio.clientcore.ICollectionConfig;
import com.teltevio.clientcore.data.IDeletedEntitiesDAO;
import com.teltevio.clientcore.data.ITransactionManager;
import com.teltevio.clientcore.data.ibatis.UpdateLocalChangeTrigger;
import com.teltevio.commons.items.ClientSyncedEntity;
import com.teltevio.commons.items.syncv2.AccountSyncState;
import com.teltevio.commons.items.syncv2.SyncResult;
import com.teltevio.commons.utils.GZipUtil;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

abstract class EntitySynchronizer {

    enum LocalSyncResult {
        HAS
    }

    enum ItemSyncState {
        NEWER_ON_CLIENT,
        NEWER_ON_SERVER,
        IN_SYNC,
        DELETED_ON_CLIENT
    }

    enum DeleteConflict {
        NO_CONFLICT,
        LOCAL_DELETE_WIN,
        LOCAL_DELETE_LOSE
    }

    interface ILocalChangeUpdater {
        void markModified(UUID entityId) throws Exception;
    }

    /**
     * Thrown when the server revision reported after an upload differs from the one the client
     * computed; the message carries both numbers and the group name.
     */
    static class NotInSyncException extends Exception {
        private long _expectedRevision;
        private long _actualRevision;
        private SyncEntityGroups _syncEntityGroups;

        NotInSyncException(long expectedRevision, long actualRevision, SyncEntityGroups syncEntityGroups) {
            _expectedRevision = expectedRevision;
            _actualRevision = actualRevision;
            _syncEntityGroups = syncEntityGroups;
        }

        @Override
        public String getMessage() {
            return "Expected Revision: " + _expectedRevision + " Actual Revision: " + _actualRevision +
                    " Entity Group:" + _syncEntityGroups.name();
        }
    }

    /**
     * Assigned by a subclass at the start of syncFromServer; the helpers below dereference it, so
     * it must be set first.
     */
    AccountSyncState _accountSyncState;

    final ICollectionConfig _cfg = AppComponents.getCollectionConfig();
    final ITransactionManager _transactionManager = AppComponents.getTransactionManager();
    final IDeletedEntitiesDAO _deletedEntitiesDAO = AppComponents.getDeletedEntitiesDAO();

    abstract void syncFromServer(AccountSyncState accountSyncState) throws Exception;

    abstract void syncToServer() throws Exception;

    /**
     * -1 means download from the beginning; it is returned on a full sync and when the group has
     * no stored revision yet.
     */
    long getFromRev(SyncEntityGroups entityGroup) throws Exception {
        if (isFullSync())
            return -1;
        return _cfg.getLong(entityGroup.getConfigKey(), -1);
    }

    boolean isFullSync() {
        return _accountSyncState.isFullSyncRequired();
    }

    /**
     * True only when the group's stored revision equals the account's last revision (stored 42,
     * server 42) and no full sync is required.
     */
    boolean noSyncNeeded(long fromRev) {
        return fromRev == _accountSyncState.getLastRevision() && !isFullSync();
    }

    /**
     * Each uploaded item must raise the server revision by exactly one. With last revision 100 and
     * 5 items uploaded, the server must report 105; otherwise NotInSyncException is thrown and
     * nothing is stored.
     */
    void updateEntityRevisionNumber(SyncEntityGroups entityGroup, SyncResult syncResult, long uploadedItemsCount) throws Exception {
        long expectedServerRevision = _accountSyncState.getLastRevision() + uploadedItemsCount;
        if (expectedServerRevision != syncResult.getLastRevision())
            throw new NotInSyncException(expectedServerRevision, syncResult.getLastRevision(), entityGroup);
        updateEntityRevisionNumber(entityGroup, syncResult.getLastRevision());
    }

    /**
     * Groups before this one get the same revision so their stored positions never lag behind it.
     * The in-memory last revision only advances after the commit succeeds.
     */
    void updateEntityRevisionNumber(SyncEntityGroups entityGroup, long toRev) throws Exception {
        try (ITransactionManager.DBTransaction transaction = _transactionManager.openTransactionSession()) {
            List<SyncEntityGroups> precedingGroups = entityGroup.getGroupsBeforeMe();
            for (SyncEntityGroups precedingGrp : precedingGroups) {
                _cfg.setLong(precedingGrp.getConfigKey(), toRev);
            }
            _cfg.setLong(entityGroup.getConfigKey(), toRev);
            transaction.commit();
            _accountSyncState.setLastRevision(toRev);
        }
    }

    /**
     * A missing local item defers to the deletion log, a locally changed item wins for the client,
     * and an equal revision means in sync. Otherwise the server wins, except on a full sync where
     * a local revision at least as high wins. That item is then flagged modified with the trigger
     * off, so it is uploaded.
     */
    ItemSyncState getItemSyncState(ClientSyncedEntity localItem, UUID entityId, long revision, ILocalChangeUpdater localChangeUpdater) throws Exception {
        if (localItem == null) {
            var deleteConflict = processPossibleDeleteConflict(entityId, revision);
            if (deleteConflict == DeleteConflict.LOCAL_DELETE_WIN)
                return ItemSyncState.DELETED_ON_CLIENT;
            return ItemSyncState.NEWER_ON_SERVER;
        } else {
            if (localItem.getHasLocalChange())
                return ItemSyncState.NEWER_ON_CLIENT;
            if (localItem.getRevision() == revision)
                return ItemSyncState.IN_SYNC;
            if (isFullSync()) {
                var itemSyncState = localItem.getRevision() >= revision ? ItemSyncState.NEWER_ON_CLIENT : ItemSyncState.NEWER_ON_SERVER;
                if (itemSyncState == ItemSyncState.NEWER_ON_CLIENT) {
                    if (!localItem.getHasLocalChange()) {
                        try {
                            UpdateLocalChangeTrigger.disableTriggerForThread(true);
                            localChangeUpdater.markModified(localItem.getEntityId());
                        } finally {
                            UpdateLocalChangeTrigger.disableTriggerForThread(false);
                        }
                    }
                }
                return itemSyncState;
            }
            return ItemSyncState.NEWER_ON_SERVER;
        }
    }

    /**
     * A local deletion only beats the server during a full sync when its revision is not lower.
     * Deleted at 50 versus server 60 loses: the deletion record is dropped and the item is
     * re-created. 60 versus 50 wins, and the deletion is flagged for upload. Outside a full sync
     * the server always wins.
     */
    private DeleteConflict processPossibleDeleteConflict(UUID entityId, long revision) throws Exception {
        var deletedEntity = _deletedEntitiesDAO.sync_getDeletedEntity(entityId);
        if (deletedEntity != null) {
            if (isFullSync()) {
                if (deletedEntity.getRevision() < revision) {
                    _deletedEntitiesDAO.sync_removeFromDeletedEntities(entityId);
                    return DeleteConflict.LOCAL_DELETE_LOSE;
                } else {
                    if (!deletedEntity.getHasLocalChange()) {
                        try {
                            UpdateLocalChangeTrigger.disableTriggerForThread(true);
                            _deletedEntitiesDAO.sync_markDeletedEntityModified(entityId);
                        } finally {
                            UpdateLocalChangeTrigger.disableTriggerForThread(false);
                        }
                    }
                    return DeleteConflict.LOCAL_DELETE_WIN;
                }
            } else {
                _deletedEntitiesDAO.sync_removeFromDeletedEntities(entityId);
                return DeleteConflict.LOCAL_DELETE_LOSE;
            }
        }
        return DeleteConflict.NO_CONFLICT;
    }

    /**
     * lastSyncTime is 0 when no server timestamp is stored. Any status other than 200 raises
     * UnexpectedServerResponse, and the body is gunzipped before it is returned.
     */
    byte[] downloadChangeSet(String webApi, long fromRevision, long toRevision) throws Exception {
        var lastSyncTime = _cfg.getLong(CollectionConfig.SYNC_LAST_SERVER_TIMESTAMP, 0);
        var params = new HashMap<String, String>(3);
        params.put("fromRevision", String.valueOf(fromRevision));
        params.put("toRevision", String.valueOf(toRevision));
        params.put("lastSyncTime", String.valueOf(lastSyncTime));
        var response = AppComponents.getHttpClient().callBinWebApi(webApi, params);
        if (response._statusCode != 200)
            throw new UnexpectedServerResponse(response);
        return GZipUtil.decompress(response._data);
    }
}
