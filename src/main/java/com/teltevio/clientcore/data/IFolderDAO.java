/*
 * Persistence contract for folders, where a folder is reached either by its int folderId or by its
 * UUID entity id, and every method may throw a checked Exception.
 */
package com.teltevio.clientcore.data;

import com.teltevio.commons.items.Folder;
import com.teltevio.commons.items.syncv2.SynchedItemRevision;

import java.util.List;
import java.util.UUID;

public interface IFolderDAO {
    Folder get(int folderId) throws Exception;

    List<Folder> getAllFolders() throws Exception;

    Folder addFolder(Folder folder) throws Exception;

    Folder updateFolder(Folder folder) throws Exception;

    boolean removeFolder(Folder folder) throws Exception;

    Folder getByEntityId(UUID idEntity) throws Exception;

    boolean sync_delete(UUID idEntity) throws Exception;

    /**
     * Both counts are keyed by the folder's UUID and return a boxed Integer.
     */
    Integer getRecipeCountInFolder(UUID idEntity) throws Exception;

    Integer getFolderChildsCount(UUID idEntity) throws Exception;

    List<Folder> sync_loadFoldersToSend() throws Exception;

    void sync_add(Folder folder) throws Exception;

    boolean sync_update(Folder folder) throws Exception;

    void sync_updateRevision(SynchedItemRevision itemRevision) throws Exception;

    /**
     * Looks for folders with the given title under the int parent id; returning a list allows for
     * several matches.
     */
    List<Folder> findDuplicateChild(int parentId, String title) throws Exception;

    void sync_markModified(UUID idEntity) throws Exception;

    List<UUID> sync_getIdsNotLocallyChanged() throws Exception;

    /**
     * Returns int folder ids, whereas sync_getIdsNotLocallyChanged returns UUIDs.
     */
    List<Integer> sync_getFoldersWithLocalChanges() throws Exception;

    boolean sync_isLocallyChanged(UUID idEntity) throws Exception;


}
