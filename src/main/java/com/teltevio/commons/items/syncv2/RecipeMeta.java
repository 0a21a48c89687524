/*
 * Pairs a recipe's UUID with its revision, as public fields that also have getters.
 */
package com.teltevio.commons.items.syncv2;

import java.util.UUID;

public class RecipeMeta {
    public UUID entityId;
    public long revision;

    public RecipeMeta(UUID entityId, long revision) {
        this.entityId = entityId;
        this.revision = revision;
    }

    public UUID getEntityId() {
        return entityId;
    }

    public long getRevision() {
        return revision;
    }

    /**
     * Builds a log line such as "Recipe: <id> revision: 7"; a null id prints as null.
     */
    public String asString() {
        return "Recipe: " + entityId + " revision: " + revision;
    }
}
