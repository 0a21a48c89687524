/*
 * Wraps a friend list: the no-argument constructor starts with an empty list, and the other keeps
 * the given list itself.
 */
package com.teltevio.commons.friends;

import java.util.ArrayList;
import java.util.List;

public class FriendListResponse {
    private List<Friend> _friends = new ArrayList<>();

    public FriendListResponse() {
    }

    public FriendListResponse(List<Friend> friends) {
        _friends = friends;
    }

    public List<Friend> getFriends() {
        return _friends;
    }
}
