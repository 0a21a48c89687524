/*
 * Records that an entity of a given table was deleted: its id, the table name, a revision and a
 * flag for a local change, all settable through plain accessors.
 */
package com.teltevio.commons.items.synch;

import java.util.UUID;

public class DeletedEntity {
    private UUID _entityId;
    private String _tableName;
    /**
     * Starts at -1 under the no-argument constructor, so a revision that was never set can be told
     * apart from one set to zero or above.
     */
    private long _revision = -1;
    private boolean _hasLocalChange;

    public DeletedEntity() {
    }

    public DeletedEntity(UUID entityId, String tableName, long revision) {
        _entityId = entityId;
        _tableName = tableName;
        _revision = revision;
    }

    public UUID getEntityId() {
        return _entityId;
    }

    public void setEntityId(UUID entityId) {
        _entityId = entityId;
    }

    public String getTableName() {
        return _tableName;
    }

    public void setTableName(String tableName) {
        _tableName = tableName;
    }

    public long getRevision() {
        return _revision;
    }

    public void setRevision(long revision) {
        _revision = revision;
    }

    public boolean getHasLocalChange() {
        return _hasLocalChange;
    }

    public void setHasLocalChange(boolean hasLocalChange) {
        _hasLocalChange = hasLocalChange;
    }
}
