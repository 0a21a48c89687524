/*
 * Base result of a sync call, holding the last revision, which is fixed once built.
 */
package com.teltevio.commons.items.syncv2;

public class SyncResult {
    private final long _lastRevision;

    public SyncResult(long lastRevision) {
        _lastRevision = lastRevision;
    }

    public long getLastRevision() {
        return _lastRevision;
    }
}
