package com.teltevio.clientcore.synch;

/**
 * Contains information about the last server revision synched by the client
 */
public class LastSyncServerRevision
{
    /**
     * Last revision number of entities modifications received from server
     */
    public final long _lastSyncServerRevReceived;

    /**
     * timestamp of the latest synchronization
     */
    public final long _lastSyncServerRevReceivedTimestamp;


    public LastSyncServerRevision(long lastSyncServerRevision, long lastSyncServerRevisionTimestamp)
    {
        _lastSyncServerRevReceived = lastSyncServerRevision;
        _lastSyncServerRevReceivedTimestamp = lastSyncServerRevisionTimestamp;
    }
}
