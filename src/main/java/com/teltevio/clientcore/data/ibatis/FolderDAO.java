/*
 * Maps folder operations onto statements of the folders mapper namespace, always through the
 * session MyBatis has bound to the current thread, so a session must be opened before any call.
 * The plain methods serve local edits, while the sync_ methods load changed folders to send, apply
 * remote folders and revisions, and track local modification flags. Mutating methods that return a
 * boolean report success only when exactly one row was affected.
 */
package com.teltevio.clientcore.data.ibatis;

import com.teltevio.clientcore.data.IFolderDAO;
import com.teltevio.commons.items.Folder;
import com.teltevio.commons.items.syncv2.SynchedItemRevision;

import java.util.List;
import java.util.UUID;

public class FolderDAO implements IFolderDAO
{
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Folder get(int id) throws Exception
	{
		return MyBatis.getSession().selectOne("folders.get", id);
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<Folder> getAllFolders() throws Exception
	{
		return MyBatis.getSession().selectList("folders.loadAll");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Folder addFolder(Folder folder) throws Exception
	{
		MyBatis.getSession().insert("folders.add", folder);
		// Returns the same instance it was given rather than a reloaded row, so any values the
		// insert mapping writes back onto it reach the caller.
		return folder;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Folder updateFolder(Folder folder) throws Exception
	{
		MyBatis.getSession().update("folders.update", folder);
		return folder;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean removeFolder(Folder folder) throws Exception
	{
		int nbrItemsDeleted = MyBatis.getSession().delete("folders.delete", folder);
		// A count of 0 (no matching folder) or of more than 1 both give false.
		return nbrItemsDeleted == 1;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Folder getByEntityId(UUID entityID) throws Exception
	{
		return MyBatis.getSession().selectOne("folders.getByEntityId", entityID);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean sync_delete(UUID entityID) throws Exception
	{
		// Only the recipe count guards the delete: a folder holding 3 recipes returns false
		// untouched, while child folders are not checked here. The Integer is unboxed for the
		// comparison.
		if (getRecipeCountInFolder(entityID) == 0)
		{
			int nbrItemsDeleted = MyBatis.getSession().delete("folders.synch_deleteByEntityId", entityID);
			return nbrItemsDeleted == 1;
		}
		else
			return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer getRecipeCountInFolder(UUID entityId) throws Exception
	{
		return MyBatis.getSession().selectOne("folders.getRecipeCount", entityId);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer getFolderChildsCount(UUID entityId) throws Exception
	{
		return MyBatis.getSession().selectOne("folders.getFolderChildsCount", entityId);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List<Folder> sync_loadFoldersToSend() throws Exception
	{
		return MyBatis.getSession().selectList("folders.sync_loadFoldersToSend");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void sync_add(Folder folder) throws Exception
	{
		MyBatis.getSession().insert("folders.sync_add", folder);
	}

	@Override
	public boolean sync_update(Folder folder) throws Exception
	{
		int nbrItemsUpdated = MyBatis.getSession().update("folders.sync_update", folder);
		return nbrItemsUpdated == 1;
	}

	@Override
	public void sync_updateRevision(SynchedItemRevision revision) throws Exception
	{
		MyBatis.getSession().update("folders.sync_updateRevision", revision);
	}

	@Override
	public List<Folder> findDuplicateChild(int idParent, String title) throws Exception
	{
		// A mapped statement takes one parameter object, so the parent id and title are wrapped
		// together.
		return MyBatis.getSession().selectList("folders.findDuplicateChild", new FindDuplicateChildArg(idParent, title));
	}

	@Override
	public void sync_markModified(UUID id) throws Exception
	{
		MyBatis.getSession().update("folders.sync_markModified", id);
	}

	@Override
	public List<UUID> sync_getIdsNotLocallyChanged() throws Exception
	{
		return MyBatis.getSession().selectList("folders.sync_getIdsNotLocallyChanged");
	}

	@Override
	public List<Integer> sync_getFoldersWithLocalChanges() throws Exception
	{
		return MyBatis.getSession().selectList("folders.sync_getFoldersWithLocalChanges");
	}

	@Override
	public boolean sync_isLocallyChanged(UUID entityId) throws Exception
	{
		Boolean locallyChanged = MyBatis.getSession().selectOne("folders.sync_isLocallyChanged", entityId);
		// A missing row makes selectOne return null, which is reported as not locally changed.
		return locallyChanged != null ? locallyChanged.booleanValue() : false;
	}
}
