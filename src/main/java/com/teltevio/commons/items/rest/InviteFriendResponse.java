/*
 * Carries the outcome of a friend invitation: a success flag and the invitation list, which the
 * no-argument constructor leaves at false and null.
 */
package com.teltevio.commons.items.rest;

import com.teltevio.commons.friends.FriendsInvitationsList;

public class InviteFriendResponse {
    private boolean _success;
    private FriendsInvitationsList _invitations;

    public InviteFriendResponse() {
    }

    public InviteFriendResponse(boolean success, FriendsInvitationsList invitations) {
        _success = success;
        _invitations = invitations;
    }

    public boolean isSuccess() {
        return _success;
    }

    public FriendsInvitationsList getInvitations() {
        return _invitations;
    }
}
