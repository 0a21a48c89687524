/*
 * Pulls grocery list item changes from the server into the local store and pushes locally changed
 * items back. syncFromServer keeps the account sync state in the shared _accountSyncState field
 * and downloads a changeset from the stored revision up to the account's last revision. It applies
 * each item in its own transaction, and on a full sync it flags local items the server did not
 * send. It then stores the new revision and posts an event if any local row changed. syncToServer
 * loads changed items, posts them gzip-compressed, and writes back the revisions the server
 * returns.
 */
package com.teltevio.clientcore.synch;

import com.teltevio.clientcore.AppComponents;
import com.teltevio.clientcore.data.IGroceryListItemsDAO;
import com.teltevio.clientcore.data.ITransactionManager;
import com.teltevio.clientcore.data.ibatis.UpdateLocalChangeTrigger;
import com.teltevio.commons.encoding.v2.PBEntitiesDecoder;
import com.teltevio.commons.encoding.v2.PBEntitiesEncoder;
import com.teltevio.commons.items.GroceryListItem;
import com.teltevio.commons.items.syncv2.AccountSyncState;
import com.teltevio.commons.items.syncv2.GroceryListItemsChangeSet;
import com.teltevio.commons.items.syncv2.ItemsSyncResult;
import com.teltevio.commons.items.syncv2.SynchedItemRevision;
import com.teltevio.commons.utils.ByteArrayResponse;
import com.teltevio.commons.utils.GZipUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class GroceryListItemsSynchronizer extends EntitySynchronizer {

    @Override
    void syncFromServer(AccountSyncState accountSyncState) throws Exception {
        _accountSyncState = accountSyncState;

        boolean localChange = false;

        long fromRev = getFromRev(SyncEntityGroups.GROCERY_LIST_ITEMS);
        // toRev is read from the state stored just above, so that assignment has to come first.
        long toRev = _accountSyncState.getLastRevision();

        if (noSyncNeeded(fromRev))
            return;

        byte[] data = downloadChangeSet("/swebapi/sync/get_grocery_list_items", fromRev, toRev);
        GroceryListItemsChangeSet cs = PBEntitiesDecoder.decodeGroceryListItemsChangeSet(data);

        _accountSyncState.setServerTimeStamp(cs._serverTimestamp);

        for (GroceryListItem item : cs._items) {
            // The compound |= always calls syncItemLocally, so every item is applied, and one
            // changed row is enough to fire the event.
            localChange |= syncItemLocally(item);
        }
        markItemsToUploadOnFullSync(cs);
        // This runs only after every item is applied; if any step throws, the revision stays at
        // fromRev and the next run downloads the same range again.
        updateEntityRevisionNumber(SyncEntityGroups.GROCERY_LIST_ITEMS, toRev);
        if (localChange)
            AppComponents.getAppEventBus().post(new SyncEvents.GroceryListItemsSynchedFromServerEvent());
    }

    /**
     * Example: local unchanged ids A and B, server sent only A, so only B is marked modified.
     * Returns at once unless this is a full sync.
     */
    private void markItemsToUploadOnFullSync(GroceryListItemsChangeSet cs) throws Exception {
        if (!isFullSync())
            return;
        //
        // mark all not received and not locally changed items for upload
        //
        Set<UUID> entitiesOnServer = new HashSet<>(cs._items.size());
        for (GroceryListItem item : cs._items)
            entitiesOnServer.add(item.getEntityId());

        try {
            try (ITransactionManager.DBTransaction transaction = _transactionManager.openTransactionSession();) {
                // The trigger stays off for these writes and is switched back on by the outer
                // finally, which runs after the transaction is closed, even on failure.
                UpdateLocalChangeTrigger.disableTriggerForThread(true);

                IGroceryListItemsDAO itemsDAO = AppComponents.getGroceryListItemsDAO();
                List<UUID> idsToMark = itemsDAO.sync_getItemsIdsNotLocallyChanged();
                for (UUID id : idsToMark) {
                    if (!entitiesOnServer.contains(id))
                        itemsDAO.sync_markItemModified(id);
                }
                transaction.commit();
            }
        } finally {
            UpdateLocalChangeTrigger.disableTriggerForThread(false);
        }
    }

    private boolean syncItemLocally(GroceryListItem item) throws Exception {
        boolean localChange = false;
        try (ITransactionManager.DBTransaction transaction = _transactionManager.openTransactionSession()) {
            IGroceryListItemsDAO itemsDAO = AppComponents.getGroceryListItemsDAO();
            GroceryListItem localItem = itemsDAO.getItem(item.getEntityId());
            // Only NEWER_ON_SERVER writes the server copy. The helper is handed
            // sync_markItemModified, so it may mark the item inside this same transaction.
            ItemSyncState itemSyncState = getItemSyncState(localItem, item.getEntityId(), item.getRevision(), itemsDAO::sync_markItemModified);

            if (itemSyncState == ItemSyncState.NEWER_ON_SERVER) {
                localChange = true;
                if (localItem == null)
                    itemsDAO.addItem(item);
                else
                    itemsDAO.updateItem(item);
                // Records the server's revision for the row just added or updated.
                itemsDAO.sync_updateItemRevision(new SynchedItemRevision(item.getEntityId(), item.getRevision()));
            }
            // Commits even when nothing was copied, so any marking done by the helper is kept.
            transaction.commit();
        }
        return localChange;
    }

    @Override
    void syncToServer() throws Exception {

        List<GroceryListItem> items;
        // The read uses a short auto-commit session that closes before the HTTP call, so no
        // transaction is open during network I/O.
        try (ITransactionManager.DBTransaction ignored = _transactionManager.openAutoCommitSession()) {
            items = AppComponents.getGroceryListItemsDAO().sync_loadChangedItems();
        }
        GroceryListItemsChangeSet cs = new GroceryListItemsChangeSet(items);
        // Nothing changed locally means no request is sent.
        if (cs._items.size() == 0)
            return;
        /*
            Send changes to server
            Receive results
         */
        byte[] data = PBEntitiesEncoder.encodeChangeSet(cs);
        data = GZipUtil.compress(data);
        ByteArrayResponse response = AppComponents.getHttpClient().postBinaryMessage("/swebapi/sync/send_grocery_list_items", "changeset", data);
        // Any status other than 200 throws before local revisions are touched.
        if (response._statusCode != 200)
            throw new UnexpectedServerResponse(response);
        data = GZipUtil.decompress(response._data);
        ItemsSyncResult results = PBEntitiesDecoder.decodeItemsSyncResult(data);

        try (ITransactionManager.DBTransaction transaction = _transactionManager.openTransactionSession()) {
            IGroceryListItemsDAO dao = AppComponents.getGroceryListItemsDAO();
            for (SynchedItemRevision rev : results.getSynchedItemRevisions())
                dao.sync_updateItemRevision(rev);
            transaction.commit();
        }
        // The count of items sent is passed along with the server's results.
        updateEntityRevisionNumber(SyncEntityGroups.GROCERY_LIST_ITEMS, results, cs._items.size());
    }
}
