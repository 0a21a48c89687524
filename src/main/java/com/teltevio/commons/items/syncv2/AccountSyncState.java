/*
 * Keeps an account's sync position. The int id, the revisions-sequence UUID and the full-sync flag
 * are fixed at construction. The last revision, the server timestamp and a reindex flag can be
 * updated as a sync proceeds.
 */
package com.teltevio.commons.items.syncv2;

import java.util.UUID;

public class AccountSyncState {
    private final int _cookId;
    private final UUID _revisionsSequenceId;
    private final boolean _fullSyncRequired;
    private long _lastRevision;
    private long _serverTimeStamp;
    /**
     * Not set by the constructor, so it stays false until setRequireFullReindex is called.
     */
    private boolean _requireFullReindex;

    public AccountSyncState(int cookId, UUID revisionsSequenceId, long lastRevision, boolean fullSyncRequired, long serverTimeStamp) {
        _cookId = cookId;
        _revisionsSequenceId = revisionsSequenceId;
        _lastRevision = lastRevision;
        _fullSyncRequired = fullSyncRequired;
        _serverTimeStamp = serverTimeStamp;
    }

    public int getCookId() {
        return _cookId;
    }

    public UUID getRevisionsSequenceId() {
        return _revisionsSequenceId;
    }

    public boolean isFullSyncRequired() {
        return _fullSyncRequired;
    }

    public long getLastRevision() {
        return _lastRevision;
    }

    /**
     * The last revision and the server timestamp are the only constructor values that can change
     * later; the id, sequence id and full-sync flag are final.
     */
    public void setLastRevision(long lastRevision) {
        _lastRevision = lastRevision;
    }

    public long getServerTimeStamp() {
        return _serverTimeStamp;
    }

    public void setServerTimeStamp(long serverTimeStamp) {
        _serverTimeStamp = serverTimeStamp;
    }

    public boolean isRequireFullReindex() {
        return _requireFullReindex;
    }

    public void setRequireFullReindex(boolean requireFullReindex) {
        _requireFullReindex = requireFullReindex;
    }
}
