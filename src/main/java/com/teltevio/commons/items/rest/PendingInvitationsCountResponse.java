/*
 * Reports two counts of pending invitations, one received and one sent; both stay zero under the
 * no-argument constructor.
 */
package com.teltevio.commons.items.rest;

public class PendingInvitationsCountResponse {
    private int _received;
    private int _sent;

    public PendingInvitationsCountResponse() {
    }

    public PendingInvitationsCountResponse(int received, int sent) {
        _received = received;
        _sent = sent;
    }

    public int getReceived() {
        return _received;
    }

    public int getSent() {
        return _sent;
    }
}
