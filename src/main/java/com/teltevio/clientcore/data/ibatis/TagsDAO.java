/*
 * Reads and writes tags by running one statement from the tags namespace per method, on the
 * session returned by MyBatis.getSession(). Local edits go through addTag, updateTag and
 * deleteTag, which use the tag object or its int id. The sync_ and synch_ methods instead apply
 * changes by UUID entity id, report whether exactly one row was affected, and track revisions and
 * which tags changed locally.
 */
package com.teltevio.clientcore.data.ibatis;

import com.teltevio.clientcore.data.ITagsDAO;
import com.teltevio.commons.items.Tag;
import com.teltevio.commons.items.syncv2.SynchedItemRevision;

import java.util.List;
import java.util.UUID;

public class TagsDAO implements ITagsDAO {

	public Tag get(int id) throws Exception {
		return MyBatis.getSession().selectOne("tags.get", id);
	}

	public List<Tag> loadAllTags(String language) throws Exception {
		return MyBatis.getSession().selectList("tags.loadAll");
	}

	public void addTag(Tag tag) throws Exception {
		MyBatis.getSession().insert("tags.add", tag);
	}

	public void updateTag(Tag tag) throws Exception {
		MyBatis.getSession().update("tags.update", tag);
	}

	public void deleteTag(int idTag) throws Exception {
		MyBatis.getSession().delete("tags.delete", idTag);
	}

	public Tag getByEntityId(UUID entityID) throws Exception {
		return MyBatis.getSession().selectOne("tags.getByEntityId", entityID);
	}

	/**
	 * Returns true only when exactly one row was deleted; an unknown entity id deletes 0 rows and
	 * gives false rather than an exception.
	 */
	public boolean synch_delete(UUID entityID) throws Exception {
		return MyBatis.getSession().delete("tags.deleteByEntityId", entityID) == 1;
	}

	public void sync_add(Tag tag) throws Exception {
		MyBatis.getSession().insert("tags.sync_add", tag);
	}

	public boolean sync_update(Tag tag) throws Exception {
		return MyBatis.getSession().update("tags.sync_update", tag) == 1;
	}

	public List<Tag> sync_loadTagsToSend() throws Exception {
		return MyBatis.getSession().selectList("tags.sync_loadTagsToSend");
	}

	public List<Tag> findDuplicateChild(int idParent, String title) throws Exception {
		// The parent id and title are bundled into one FindDuplicateChildArg because a MyBatis
		// statement takes a single parameter object.
		return MyBatis.getSession().selectList("tags.findDuplicateChild", new FindDuplicateChildArg(idParent, title));
	}

	public void sync_updateRevision(SynchedItemRevision revision) throws Exception {
		MyBatis.getSession().update("tags.sync_updateRevision", revision);
	}

	public void sync_markModified(UUID id) throws Exception {
		MyBatis.getSession().update("tags.sync_markModified", id);
	}

	public List<UUID> sync_getIdsNotLocallyChanged() throws Exception {
		return MyBatis.getSession().selectList("tags.sync_getIdsNotLocallyChanged");
	}

	/**
	 * Returns int ids, whereas sync_getIdsNotLocallyChanged returns UUID entity ids.
	 */
	public List<Integer> sync_getIdsLocallyChanged() throws Exception {
		return MyBatis.getSession().selectList("tags.sync_getIdsLocallyChanged");
	}

	public boolean sync_isLocallyChanged(UUID entityId) throws Exception {
		Boolean locallyChanged = MyBatis.getSession().selectOne("tags.sync_isLocallyChanged", entityId);
		// A null result is treated as not locally changed.
		return locallyChanged != null ? locallyChanged.booleanValue() : false;
	}

	public int getTagChildsCount(UUID entityId) throws Exception {
		// The count is unboxed to an int.
		return MyBatis.getSession().selectOne("tags.getTagChildsCount", entityId);
	}
}
