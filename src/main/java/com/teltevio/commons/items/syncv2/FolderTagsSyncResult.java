/*
 * Returns the outcome of a folders-and-tags sync: the last revision held by SyncResult, plus two
 * lists of id-revision pairs, one for folders and one for tags.
 */
package com.teltevio.commons.items.syncv2;

import java.util.List;

public class FolderTagsSyncResult extends SyncResult {
    private final List<SynchedItemRevision> _synchedFoldersRevisions;
    private final List<SynchedItemRevision> _synchedTagsRevisions;

    /**
     * Keeps the caller's lists without copying.
     */
    public FolderTagsSyncResult(long lastRevision, List<SynchedItemRevision> foldersRevisions,
                                List<SynchedItemRevision> tagsRevisions) {
        super(lastRevision);
        _synchedFoldersRevisions = foldersRevisions;
        _synchedTagsRevisions = tagsRevisions;
    }

    public List<SynchedItemRevision> getSynchedFoldersRevisions() {
        return _synchedFoldersRevisions;
    }

    public List<SynchedItemRevision> getSynchedTagsRevisions() {
        return _synchedTagsRevisions;
    }
}
