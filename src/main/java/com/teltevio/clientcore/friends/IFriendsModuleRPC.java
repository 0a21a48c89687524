/*
 * Declares the asynchronous friends-module calls: loading initial data, finding and inviting a
 * friend by email, listing, counting, cancelling, accepting or declining invitations, and removing
 * a friend. Each call reports its outcome through a success callback with the typed result, or
 * through an error callback with the exception, instead of returning a value.
 */
package com.teltevio.clientcore.friends;

import com.teltevio.commons.friends.FoundFriend;
import com.teltevio.commons.friends.Friend;
import com.teltevio.commons.friends.FriendsInitResponseData;
import com.teltevio.commons.friends.FriendsInvitationsList;
import com.teltevio.commons.items.rest.InviteFriendResponse;
import com.teltevio.commons.items.rest.PendingInvitationsCountResponse;
import com.teltevio.commons.utils.ICallback;

import java.util.Collection;
import java.util.UUID;

/**
 * All network communications related to the friends module.
 */
public interface IFriendsModuleRPC {

    void loadInitializationData(ICallback<FriendsInitResponseData> onSuccess, ICallback<Exception> onError);

    void findFriendByEmail(String email, ICallback<FoundFriend> onSuccess, ICallback<Exception> onError);

    /**
     * Invites a friend described by a FoundFriend, the type that findFriendByEmail yields.
     */
    void inviteFriend(FoundFriend item, ICallback<InviteFriendResponse> onSuccess, ICallback<Exception> onError);

    void getAllInvitations(ICallback<FriendsInvitationsList> onSuccess, ICallback<Exception> onError);

    void cancelPendingInvitation(UUID id, ICallback<Boolean> onSuccess, ICallback<Exception> onError);

    void getPendingInvitationsCount(ICallback<PendingInvitationsCountResponse> onSuccess, ICallback<Exception> onError);

    /**
     * The success callback gets a collection of friends, as it does for removeFriend.
     */
    void acceptReceivedInvitation(UUID id, ICallback<Collection<Friend>> onSuccess, ICallback<Exception> onError);

    void declineReceivedInvitation(UUID id, ICallback<Boolean> onSuccess, ICallback<Exception> onError);

    void removeFriend(int friendId, ICallback<Collection<Friend>> onSuccess, ICallback<Exception> onError);
}
