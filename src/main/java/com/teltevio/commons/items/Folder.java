/*
 * A titled node of the folders tree; the tree code in SyncedEntityWithParent links folders by
 * parent id and sorts siblings by this title.
 */
package com.teltevio.commons.items;

import java.util.List;
import java.util.UUID;

public class Folder extends SyncedEntityWithParent<Folder> {
    private String _title;

    public Folder() {
    }

    public Folder(int idParent, String title) {
        setIdParent(idParent);
        _title = title;
    }

    public Folder(int id, int idParent, String title, UUID entityId) {
        this(idParent, title);
        setId(id);
        setEntityId(entityId);
    }

    /**
     * The local id stays at the base default of -1; only the parent id, title, entity id and
     * revision are set.
     */
    public Folder(int idParent, String title, UUID entityId, long revision) {
        this(idParent, title);
        setEntityId(entityId);
        setRevision(revision);
    }

    @Override
    public String getTitle() {
        return _title;
    }

    public void setTitle(String title) {
        _title = title;
    }

    /**
     * Root-first copy of the ancestors plus this folder, so edits to the returned list leave the
     * tree unchanged.
     */
    public List<Folder> getFolderPath() {
        return getPath();
    }
}
