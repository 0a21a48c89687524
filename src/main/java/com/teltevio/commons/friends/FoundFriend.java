/*
 * Holds a friend's id, public name and email as given to the constructor; only the id and the
 * email have getters.
 */
package com.teltevio.commons.friends;

public class FoundFriend {
    private int _friendId;
    private String _publicName;
    private String _email;

    public FoundFriend() {
    }

    public FoundFriend(int friendId, String publicName, String email) {
        _friendId = friendId;
        _publicName = publicName;
        _email = email;
    }

    public int getFriendId() {
        return _friendId;
    }

    public String getEmail() {
        return _email;
    }
}
