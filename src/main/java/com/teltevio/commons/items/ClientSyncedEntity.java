/*
 * Base of synced entities: each new instance gets a random UUID, revision -1 and the local change
 * flag set, so it counts as changed until setHasLocalChange(false) is called.
 */
package com.teltevio.commons.items;

import java.util.UUID;

public class ClientSyncedEntity {
    private UUID _entityId = UUID.randomUUID();
    private long _revision = -1;
    private boolean _hasLocalChange = true;

    public UUID getEntityId() {
        return _entityId;
    }

    public void setEntityId(UUID entityId) {
        _entityId = entityId;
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
