/*
 * Declares the folder manager contract: loading with an optional event, and access to the root
 * folder, an immutable model or one folder by id. It also covers adding, updating, deleting and
 * clearing folders.
 */
package com.teltevio.clientcore.rcpbrowser;

import com.teltevio.commons.items.Folder;
import com.teltevio.commons.items.ImmutableFoldersModel;

public interface IFolderManager {

	void loadFolders(boolean fireEvent) throws Exception;

	void fireFoldersLoadedEvent();

	Folder getRootFolder();

	ImmutableFoldersModel getImmutableFoldersModel();

	/**
	 * One overload takes a title and parent id, the other a ready-made Folder.
	 */
	void addFolder(String title, int idParent) throws Exception;

	void addFolder(Folder folder) throws Exception;

	void updateFolder(int idFolder, String title, int idParent) throws Exception;

	void deleteFolder(int idFolder) throws Exception;

	Folder getFolder(int folderId);

	boolean containFolders();

	void clear();

}
