/*
 * Declares the storage operations that synchronization needs for records of deleted entities keyed
 * by UUID: listing them by a local-change flag, adding, looking up, removing, updating revisions
 * and marking them modified.
 */
package com.teltevio.clientcore.data;

import com.teltevio.commons.items.synch.DeletedEntity;
import com.teltevio.commons.items.syncv2.SynchedItemRevision;

import java.util.List;
import java.util.UUID;

public interface IDeletedEntitiesDAO {
    /**
     * Every method declares throws Exception, so callers must catch or propagate any checked
     * failure from the storage layer.
     */
    List<DeletedEntity> sync_getDeletedEntities(boolean localChange) throws Exception;

    void sync_removeFromDeletedEntities(UUID entityId) throws Exception;

    void sync_updateDeletedEntityRevision(SynchedItemRevision itemRevision) throws Exception;

    void sync_addDeleteEntity(DeletedEntity item) throws Exception;

    void sync_markDeletedEntityModified(UUID entityId) throws Exception;

    DeletedEntity sync_getDeletedEntity(UUID entityId) throws Exception;

    boolean isDeleted(UUID entityId) throws Exception;
}
