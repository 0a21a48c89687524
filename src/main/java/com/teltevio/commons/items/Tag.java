/*
 * A labeled node of the tags tree; getTitle returns the label, so siblings in the tree are sorted
 * by label.
 */
package com.teltevio.commons.items;

import java.util.List;
import java.util.UUID;

public class Tag extends SyncedEntityWithParent<Tag> {
    private String _label;

    public Tag() {
    }

    /**
     * Sets the revision but leaves the local id at -1; the other constructor sets the local id and
     * leaves the revision unset.
     */
    public Tag(int idParent, String label, UUID entityId, long revision) {
        setIdParent(idParent);
        _label = label;
        setEntityId(entityId);
        setRevision(revision);
    }

    public Tag(int id, int idParent, String label, UUID entityId) {
        setId(id);
        setIdParent(idParent);
        _label = label;
        setEntityId(entityId);
    }

    public String getLabel() {
        return _label;
    }

    public void setLabel(String label) {
        _label = label;
    }

    @Override
    public String getTitle() {
        return _label;
    }

    public List<Tag> getTagPath() {
        return getPath();
    }
}
