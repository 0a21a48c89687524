/*
 * Reads and updates the deleted-entity records used by sync, each method running one statement
 * from the Misc mapper namespace on the session bound to the calling thread. A session must
 * already be open on that thread through MyBatis, because getSession returns null otherwise and
 * the call then fails with a NullPointerException.
 */
package com.teltevio.clientcore.data.ibatis;

import com.teltevio.clientcore.data.IDeletedEntitiesDAO;
import com.teltevio.commons.items.synch.DeletedEntity;
import com.teltevio.commons.items.syncv2.SynchedItemRevision;

import java.util.List;
import java.util.UUID;

public class DeletedEntitiesDAO implements IDeletedEntitiesDAO {
	@Override
	public List<DeletedEntity> sync_getDeletedEntities(boolean localChange) throws Exception {
		return MyBatis.getSession().selectList("Misc.sync_getDeletedEntities", localChange);
	}

	@Override
	public void sync_removeFromDeletedEntities(UUID entityId) throws Exception {
		MyBatis.getSession().delete("Misc.sync_removeFromDeletedEntities", entityId);
	}

	@Override
	public void sync_updateDeletedEntityRevision(SynchedItemRevision revision) throws Exception {
		MyBatis.getSession().update("Misc.sync_updateDeletedEntityRevision", revision);
	}

	@Override
	public void sync_addDeleteEntity(DeletedEntity entity) throws Exception {
		MyBatis.getSession().insert("Misc.sync_addDeleteEntity", entity);
	}

	@Override
	public void sync_markDeletedEntityModified(UUID entityId) throws Exception {
		MyBatis.getSession().update("Misc.sync_markDeletedEntityModified", entityId);
	}

	@Override
	public DeletedEntity sync_getDeletedEntity(UUID entityId) throws Exception {
		return MyBatis.getSession().selectOne("Misc.sync_getDeletedEntity", entityId);
	}

	@Override
	public boolean isDeleted(UUID entityId) throws Exception {
		// The Misc.isDeleted statement must yield a non-null boolean, since the result is unboxed
		// to the primitive return type.
		return MyBatis.getSession().selectOne("Misc.isDeleted", entityId);
	}
}
