package com.teltevio.clientcore.synch;

import com.teltevio.clientcore.AppComponents;
import com.teltevio.clientcore.data.IJsonItemsDAO;
import com.teltevio.clientcore.data.ITransactionManager;
import com.teltevio.clientcore.data.ibatis.UpdateLocalChangeTrigger;
import com.teltevio.commons.encoding.v2.PBEntitiesDecoder;
import com.teltevio.commons.encoding.v2.PBEntitiesEncoder;
import com.teltevio.commons.items.JsonItem;
import com.teltevio.commons.items.syncv2.AccountSyncState;
import com.teltevio.commons.items.syncv2.ItemsSyncResult;
import com.teltevio.commons.items.syncv2.JSonItemsChangeSet;
import com.teltevio.commons.items.syncv2.SynchedItemRevision;
import com.teltevio.commons.utils.ByteArrayResponse;
import com.teltevio.commons.utils.GZipUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Class responsible of synching the JSonItems between the client and the server
 */
class JsonItemsSynchronizer extends EntitySynchronizer
{
    @Override
    void syncFromServer(AccountSyncState accountSyncState) throws Exception
    {
        _accountSyncState = accountSyncState;
        boolean localChange = false;

        //extract last synching revision for synchronization of the current group of entities
        final long fromRev = getFromRev(SyncEntityGroups.JSON_ITEMS);

        //get the newest revision on the account : the synchronizer always synchronize up to that revision
        final long toRev = _accountSyncState.getLastRevision();

        if (noSyncNeeded(fromRev))
        {
            return;
        }

        //download the changes made between the last synched revision and the newest revision
        byte[] data = downloadChangeSet("/swebapi/sync/get_json_items", fromRev, toRev);

        //notify the local storage dao of the new changes
        JSonItemsChangeSet cs = PBEntitiesDecoder.decodeJsonItemsChangeSet(data);

        _accountSyncState.setServerTimeStamp(cs._serverTimestamp);

        for (JsonItem item : cs._items)
        {
            localChange = syncItemLocally(item) || localChange;
        }

        markItemsToUploadOnFullSync(cs);

        updateEntityRevisionNumber(SyncEntityGroups.JSON_ITEMS, toRev);

        if (localChange)
        {
            AppComponents.getAppEventBus().post(new SyncEvents.JsonItemsSynchedFromServerEvent());
        }
    }

    private void markItemsToUploadOnFullSync(JSonItemsChangeSet cs) throws Exception
    {
        if (!isFullSync())
            return;

        // if we're doing a full sync, we need to mark for re-upload to server all the items present
        // in the local db and not already on the server since it's the proof that the server has been reset or
        // is blank and all local changes will be lost if we don't set them to be re-uploaded this way.
        final Set<UUID> entitiesOnServer = new HashSet<>(cs._items.size());
        for (JsonItem item : cs._items)
        {
            entitiesOnServer.add(item.getEntityId());
        }

        try
        {
            try (ITransactionManager.DBTransaction t = _transactionManager.openTransactionSession())
            {
                UpdateLocalChangeTrigger.disableTriggerForThread(true);
                IJsonItemsDAO itemsDAO = AppComponents.getJsonItemsDAO();
                List<UUID> idsToMark = itemsDAO.sync_getItemsIdsNotLocallyChanged();
                for (UUID id : idsToMark)
                {
                    if (!entitiesOnServer.contains(id))
                    {
                        //the items has never been sync to the server => set it to be synched in the future
                        itemsDAO.sync_markItemModified(id);
                    }
                }
                t.commit();
            }
        }
        finally
        {
            UpdateLocalChangeTrigger.disableTriggerForThread(false);
        }
    }

    private boolean syncItemLocally(JsonItem item) throws Exception
    {
        boolean localChange = false;
        try (ITransactionManager.DBTransaction t = _transactionManager.openTransactionSession())
        {
            IJsonItemsDAO itemsDAO = AppComponents.getJsonItemsDAO();
            JsonItem localItem = itemsDAO.getItem(item.getEntityId());
            ItemSyncState itemSyncState = getItemSyncState(
                localItem,
                item.getEntityId(),
                item.getRevision(),
                itemsDAO::sync_markItemModified);

            if (itemSyncState == ItemSyncState.NEWER_ON_SERVER)
            {
                localChange = true;
                if (localItem == null)
                {
                    itemsDAO.addItem(item);
                }
                else
                {
                    itemsDAO.updateItem(item);
                }
                itemsDAO.sync_updateItemRevision(new SynchedItemRevision(item.getEntityId(), item.getRevision()));
            }

            t.commit();
        }
        return localChange;
    }

    @Override
    void syncToServer() throws Exception
    {
        List<JsonItem> items;
        try (ITransactionManager.DBTransaction t = _transactionManager.openAutoCommitSession())
        {
            items = AppComponents.getJsonItemsDAO().sync_loadChangedItems();
        }
        JSonItemsChangeSet cs = new JSonItemsChangeSet(items);

        if (cs._items.size() == 0)
        {
            return;
        }
        byte[] data = PBEntitiesEncoder.encodeChangeSet(cs);
        //compress the binary content before sending it to the server
        data = GZipUtil.compress(data);
        //send the new/modified items to the server
        ByteArrayResponse response = AppComponents.getHttpClient().postBinaryMessage("/swebapi/sync/send_json_items", "changeset", data);
        if (response._statusCode != 200)
        {
            throw new UnexpectedServerResponse(response);
        }
        //decompress the binary content of the response
        data = GZipUtil.decompress(response._data);
        ItemsSyncResult results = PBEntitiesDecoder.decodeItemsSyncResult(data);

        try (ITransactionManager.DBTransaction t = _transactionManager.openTransactionSession())
        {
            IJsonItemsDAO dao = AppComponents.getJsonItemsDAO();
            for (SynchedItemRevision rev : results.getSynchedItemRevisions())
            {
                dao.sync_updateItemRevision(rev);
            }
            t.commit();
        }

        updateEntityRevisionNumber(SyncEntityGroups.JSON_ITEMS, results, cs._items.size());
    }
}
