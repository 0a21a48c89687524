/*
 * Pairs the triedToInviteSelf flag with a FoundFriend; the no-argument constructor leaves them
 * false and null.
 */
package com.teltevio.commons.friends;

public class FoundFriendResponse {
    private boolean _triedToInviteSelf;
    private FoundFriend _foundFriend;

    public FoundFriendResponse() {
    }

    public FoundFriendResponse(boolean triedToInviteSelf, FoundFriend foundFriend) {
        _triedToInviteSelf = triedToInviteSelf;
        _foundFriend = foundFriend;
    }

    public boolean isTriedToInviteSelf() {
        return _triedToInviteSelf;
    }

    public FoundFriend getFoundFriend() {
        return _foundFriend;
    }
}
