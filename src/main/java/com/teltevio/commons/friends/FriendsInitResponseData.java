/*
 * Bundles friends, invitations and a first recipe query result; the no-argument constructor gives
 * an empty friend list, empty invitations and a null result, and only the friends have a getter.
 */
package com.teltevio.commons.friends;

import java.util.ArrayList;
import java.util.List;

public class FriendsInitResponseData {
    private List<Friend> _friends = new ArrayList<>();
    private FriendsInvitationsList _invitations = new FriendsInvitationsList();
    private FriendsRecipeQueryResult _firstResult;

    public FriendsInitResponseData() {
    }

    public FriendsInitResponseData(List<Friend> friends, FriendsInvitationsList invitations, FriendsRecipeQueryResult firstResult) {
        _friends = friends;
        _invitations = invitations;
        _firstResult = firstResult;
    }

    public List<Friend> getFriends() {
        return _friends;
    }
}
