/*
 * Declares tag storage with lookup by int id or UUID entity id, per-language listing and plain
 * add, update and delete. It adds sync variants that return a boolean result, revision and
 * local-change bookkeeping, and queries for duplicate children and child counts. Every method
 * throws Exception.
 */
package com.teltevio.clientcore.data;

import com.teltevio.commons.items.Tag;
import com.teltevio.commons.items.syncv2.SynchedItemRevision;

import java.util.List;
import java.util.UUID;

public interface ITagsDAO {

    Tag get(int id) throws Exception;

    List<Tag> loadAllTags(String language) throws Exception;

    void addTag(Tag tagItem) throws Exception;

    void updateTag(Tag tagItem) throws Exception;

    void deleteTag(int tagId) throws Exception;

    Tag getByEntityId(UUID entityId) throws Exception;

    /**
     * Unlike deleteTag, this is keyed by UUID and returns a boolean.
     */
    boolean synch_delete(UUID idEntity) throws Exception;

    void sync_add(Tag tagItem) throws Exception;

    boolean sync_update(Tag tagItem) throws Exception;

    List<Tag> sync_loadTagsToSend() throws Exception;

    /**
     * Takes the parent's int id and a title and returns a list, so several matching tags can come
     * back.
     */
    List<Tag> findDuplicateChild(int parentId, String title) throws Exception;

    void sync_updateRevision(SynchedItemRevision itemRevision) throws Exception;

    void sync_markModified(UUID idEntity) throws Exception;

    /**
     * Returns UUIDs, while sync_getIdsLocallyChanged returns int ids.
     */
    List<UUID> sync_getIdsNotLocallyChanged() throws Exception;

    List<Integer> sync_getIdsLocallyChanged() throws Exception;

    boolean sync_isLocallyChanged(UUID idEntity) throws Exception;

    /**
     * Keyed by the parent's UUID, unlike findDuplicateChild, which takes an int parent id.
     */
    int getTagChildsCount(UUID idEntity) throws Exception;
}
