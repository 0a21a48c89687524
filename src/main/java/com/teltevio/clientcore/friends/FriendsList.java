/*
 * Wraps a collection of friends in an array sorted by Friend's natural ordering and offers linear
 * lookups by user id or by owned folder id.
 */
package com.teltevio.clientcore.friends;

import com.teltevio.commons.friends.Friend;

import java.util.Arrays;
import java.util.Collection;

public class FriendsList {
    private Friend[] _friends;

    public FriendsList(Collection<Friend> friends) {
        setFriends(friends);
    }

    /**
     * Returns the internal array itself, so a caller that writes into it changes what later
     * lookups see.
     */
    public Friend[] getFriends() {
        return _friends;
    }

    private void setFriends(Collection<Friend> friends) {
        // A null collection becomes an empty array, so the lookups and getFriends never deal with
        // null.
        if(friends == null) {
            _friends = new Friend[0];
        } else {
            _friends = friends.toArray(new Friend[friends.size()]);
            Arrays.sort(_friends);
        }
    }

    /**
     * Scans in sorted order and returns the first friend with that id, or null when there is none.
     */
    public Friend getFriend(int userId) {

        for(Friend friend : _friends) {
            if(friend.getId() == userId)
                return friend;
        }
        return null;
    }

    /**
     * Returns the first friend whose ownFolder accepts the id, or null when no friend claims that
     * folder.
     */
    public Friend findFolderOwner(int idFolder) {

        for(Friend friend : _friends) {
            if(friend.ownFolder(idFolder))
                return friend;
        }
        return null;
    }
}
