package com.teltevio.commons.items;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The folders tree of a collection, built once from the flat list of folders read from the database.
 */
public class ImmutableFoldersModel {
    private final Map<Integer, Folder> _byId = new HashMap<>();
    private final Folder _root;

    public ImmutableFoldersModel(List<Folder> folders) {
        _root = SyncedEntityWithParent.buildTree(folders, _byId);
    }

    public Folder getRootFolder() {
        return _root;
    }

    public Folder getFolder(int folderId) {
        return _byId.get(folderId);
    }

    public boolean containFolders() {
        return !_byId.isEmpty();
    }

    public Map<UUID, Folder> createLookupByEntityId() {
        return SyncedEntityWithParent.lookupByEntityId(_byId);
    }
}
