/*
 * Implements the friends RPC interface by turning each call into a web API request through the
 * injected IHttpClient and delivering the reply to one of two callbacks. Each method builds a
 * string parameter map, or passes null when the endpoint needs none. It then names a fixed
 * endpoint path and supplies a lambda that handles the response. That lambda checks isSuccess,
 * decodes the JSON-RPC payload into a typed object with JSonRPCResult.Decoder, and hands the
 * object to the success callback; exceptions raised along the way go to the error callback
 * instead. Friend-list replies share handleFriendsListResponse, and boolean replies share
 * JSonRPCResult.handleBooleanResult.
 */
package com.teltevio.clientcore.friends;

import com.teltevio.clientcore.AppConfig;
import com.teltevio.clientcore.services.IHttpClient;
import com.teltevio.commons.friends.FoundFriend;
import com.teltevio.commons.friends.FoundFriendResponse;
import com.teltevio.commons.friends.Friend;
import com.teltevio.commons.friends.FriendListResponse;
import com.teltevio.commons.friends.FriendsInitResponseData;
import com.teltevio.commons.friends.FriendsInvitationsList;
import com.teltevio.commons.friends.InvitedSelfException;
import com.teltevio.commons.items.rest.InviteFriendResponse;
import com.teltevio.commons.items.rest.PendingInvitationsCountResponse;
import com.teltevio.commons.utils.EmailValidator;
import com.teltevio.commons.utils.ICallback;
import com.teltevio.commons.utils.JSonRPCResult;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FriendsModuleWebClient implements IFriendsModuleRPC {
    private IHttpClient _httpClient;
    private IFriendsEventBus _friendsEventBus;

    /**
     * Stores both collaborators without null checks, so a null httpClient only fails when the
     * first request is made.
     */
    public FriendsModuleWebClient(IHttpClient httpClient, IFriendsEventBus eventBus) {
        _httpClient = httpClient;
        _friendsEventBus = eventBus;
    }

    @Override
    public void loadInitializationData(ICallback<FriendsInitResponseData> callback, ICallback<Exception> errorCallback) {

        HashMap<String,String> params = new HashMap<>();
        // Sends the configured app language, converted with String.valueOf, as the only parameter.
        params.put("lang", String.valueOf(AppConfig.getConfigValues().appLanguage));

        _httpClient.callWebApiAsync("/swebapi/get_relations_init_data", params, jsonResponse ->
        {
            try {

                // An unsuccessful reply is turned into an exception so that it takes the same
                // errorCallback path as a decoding failure; every handler in this class follows
                // this pattern.
                if (!jsonResponse.isSuccess())
                    throw new RuntimeException(jsonResponse.errorToString());

                FriendsInitResponseData response = new JSonRPCResult.Decoder()
                        .decode(jsonResponse, FriendsInitResponseData.class);

                // The success callback runs inside the try, so an exception it throws is also
                // reported to errorCallback.
                callback.call(response);
            } catch (Exception e){
                errorCallback.call(e);
            }
        });
    }

    @Override
    public void findFriendByEmail(String email, ICallback<FoundFriend> callback, ICallback<Exception> errorCallback) {
        // Addresses longer than 100 characters, or ones that fail validation, are rejected before
        // any request is made. They are reported as a message-less IllegalArgumentException
        // through errorCallback rather than thrown, whereas a null email throws
        // NullPointerException from length().
        if(email.length() > 100 || !EmailValidator.validateEmail(email)) {
            errorCallback.call(new IllegalArgumentException());
            return;
        }

        Map<String,String> params = new HashMap<>();
        params.put("email", email);

        _httpClient.callWebApiAsync("/swebapi/fb/find_friend_by_email", params, jsonResponse ->
        {
            try {

                if (!jsonResponse.isSuccess())
                    throw new RuntimeException(jsonResponse.errorToString());

                FoundFriendResponse response = new JSonRPCResult.Decoder()
                        .decode(jsonResponse, FoundFriendResponse.class);

                // A successful reply can still mean the user searched for their own address. That
                // case is reported as an InvitedSelfException, and the success callback is not
                // called.
                if(response.isTriedToInviteSelf()) {
                    throw new InvitedSelfException();
                }

                // Only the embedded FoundFriend is passed on; the wrapping response object is
                // dropped.
                callback.call(response.getFoundFriend());

            } catch (Exception e){
                errorCallback.call(e);
            }
        });
    }

    @Override
    public void inviteFriend(FoundFriend friend, ICallback<InviteFriendResponse> callback, ICallback<Exception> errorCallback) {
        Map<String,String> params = new HashMap<>();
        // Only the friend's numeric id is sent, and a null friend throws here before any request
        // is made.
        params.put("friendId", String.valueOf(friend.getFriendId()));

        _httpClient.callWebApiAsync("/swebapi/fb/send_relationship_invitation", params, jsonResponse ->
        {
            try {
                if (!jsonResponse.isSuccess())
                    throw new RuntimeException(jsonResponse.errorToString());

                InviteFriendResponse response = new JSonRPCResult.Decoder()
                        .decode(jsonResponse, InviteFriendResponse.class);
                callback.call(response);

            } catch (Exception e){
                errorCallback.call(e);
            }
        });
    }

    @Override
    public void getAllInvitations(ICallback<FriendsInvitationsList> callback, ICallback<Exception> errorCallback) {
        _httpClient.callWebApiAsync("/swebapi/get_all_invitations",
                null,
                (JSonRPCResult result) ->
                {
                    try {
                        if (!result.isSuccess())
                            throw new RuntimeException(result.errorToString());

                        FriendsInvitationsList invites = new JSonRPCResult.Decoder().decode(result, FriendsInvitationsList.class);

                        callback.call(invites);
                    } catch (Exception ex) {
                        errorCallback.call(ex);
                    }

                });
    }

    @Override
    public void cancelPendingInvitation(UUID relationId, ICallback<Boolean> callback, ICallback<Exception> errorCallback) {
        Map<String,String> params = new HashMap<>();
        // relationId must not be null; toString() would throw before the request is sent.
        params.put("relationId", relationId.toString());

        // Boolean replies are decoded and dispatched by the shared JSonRPCResult helper rather
        // than inline.
        _httpClient.callWebApiAsync("/swebapi/fb/cancel_pending_invitation", params, (JSonRPCResult result)
                -> JSonRPCResult.handleBooleanResult(callback, errorCallback, result));
    }

    @Override
    public void acceptReceivedInvitation(UUID relationId, ICallback<Collection<Friend>> callback, ICallback<Exception> errorCallback) {
        Map<String,String> params = new HashMap<>();
        params.put("relationId", relationId.toString());

        // Accepting replies with a friends collection rather than a flag, so it goes through the
        // shared friends-list handler, while declining and cancelling report only a boolean.
        _httpClient.callWebApiAsync("/swebapi/accept_received_invitation",
                params,
                (JSonRPCResult result) -> handleFriendsListResponse(callback, errorCallback, result));
    }

    @Override
    public void declineReceivedInvitation(UUID relationId, ICallback<Boolean> callback, ICallback<Exception> errorCallback) {
        Map<String,String> params = new HashMap<>();
        params.put("relationId", relationId.toString());

        _httpClient.callWebApiAsync("/swebapi/decline_received_invitation", params, (JSonRPCResult result)
                -> JSonRPCResult.handleBooleanResult(callback, errorCallback, result));
    }

    @Override
    public void removeFriend(int friendId, ICallback<Collection<Friend>> callback, ICallback<Exception> errorCallback) {
        Map<String,String> params = new HashMap<>();
        params.put("friendId", String.valueOf(friendId));

        // Removal also replies with a friends collection and is decoded by the same handler as
        // accepting.
        _httpClient.callWebApiAsync("/swebapi/fb/remove_friend", params, (JSonRPCResult result) ->
                handleFriendsListResponse(callback, errorCallback, result));
    }

    /**
     * Shared by accept and remove: it rejects unsuccessful results, decodes a FriendListResponse
     * and passes on only its friends collection. Exceptions from decoding or from the callback
     * itself go to errorCallback.
     */
    private void handleFriendsListResponse(ICallback<Collection<Friend>> callback, ICallback<Exception> errorCallback, JSonRPCResult result) {
        try {
            if (!result.isSuccess()) {
                throw new RuntimeException(result.errorToString());
            } else {
                FriendListResponse response = new JSonRPCResult.Decoder().decode(result, FriendListResponse.class);
                callback.call(response.getFriends());
            }
        } catch (Exception e) {
            errorCallback.call(e);
        }
    }

    @Override
    public void getPendingInvitationsCount(ICallback<PendingInvitationsCountResponse> callback, ICallback<Exception> errorCallback) {
        // Follows the same pattern as getAllInvitations: no parameters, and the decoded counts
        // object is passed on whole.
        _httpClient.callWebApiAsync("/swebapi/get_pending_invitations_count", null, (JSonRPCResult result) ->
        {
            try {
                if (!result.isSuccess())
                    throw new RuntimeException(result.errorToString());

                PendingInvitationsCountResponse counts = new JSonRPCResult.Decoder().decode(result, PendingInvitationsCountResponse.class);
                callback.call(counts);
            } catch (Exception ex) {
                errorCallback.call(ex);
            }
        });
    }
}
