/*
 * Returns the outcome of a sync of one kind of item: the last revision from SyncResult plus the
 * id-revision pair of each synced item, stored as given.
 */
package com.teltevio.commons.items.syncv2;

import java.util.List;

public class ItemsSyncResult extends SyncResult {
    private final List<SynchedItemRevision> _synchedItemRevisions;

    public ItemsSyncResult(long lastRevision, List<SynchedItemRevision> synchedItemRevisions) {
        super(lastRevision);
        _synchedItemRevisions = synchedItemRevisions;
    }

    public List<SynchedItemRevision> getSynchedItemRevisions() {
        return _synchedItemRevisions;
    }
}
