/*
 * Pairs an entity UUID with the revision it reached after a sync; both are set only by the
 * constructor.
 */
package com.teltevio.commons.items.syncv2;

import java.util.UUID;

public class SynchedItemRevision {
    private UUID _entityId;
    private long _revision;

    public SynchedItemRevision(UUID entityId, long revision) {
        _entityId = entityId;
        _revision = revision;
    }

    public UUID getEntityId() {
        return _entityId;
    }

    public long getRevision() {
        return _revision;
    }
}
