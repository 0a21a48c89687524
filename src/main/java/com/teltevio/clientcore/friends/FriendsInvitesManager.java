package com.teltevio.clientcore.friends;

import com.teltevio.clientcore.AppComponents;
import com.teltevio.clientcore.Logger;
import com.teltevio.clientcore.server.AppServerSession;
import com.teltevio.commons.friends.FoundFriend;
import com.teltevio.commons.friends.Friend;
import com.teltevio.commons.friends.FriendsInvitationsList;
import com.teltevio.commons.friends.Relationship;
import com.teltevio.commons.friends.RelationshipStatus;
import com.teltevio.commons.utils.ICallback;
import com.google.common.eventbus.Subscribe;

import java.util.Collection;

import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;

public class FriendsInvitesManager {
    private SimpleIntegerProperty _receivedInvitationsCount;
    private int _sentInvitationsCount;
    private FriendsInvitationsList _invitationsList;
    private IFriendsModuleRPC _client;
    private IFriendsEventBus _friendsEventBus;

    public FriendsInvitesManager() {
        _receivedInvitationsCount = new SimpleIntegerProperty(0);
        AppComponents.getAppEventBus().register(this);
        _friendsEventBus = AppComponents.getFriendsEventBus();
        _client = AppComponents.getFriendsModuleWebClient();
    }

    @Subscribe
    public void onUserLogguedIn(AppServerSession.LogggedInEvent event) {
        loadPendingInvitationsCount();
    }

    @Subscribe
    public void onUserLogguedOut(AppServerSession.LogggedOutEvent event) {
        clearInvitationsList();
    }

    public void loadPendingInvitationsCount() {
        _client.getPendingInvitationsCount(response ->
        {
            setReceivedInvitationsCount(response.getReceived());
            _sentInvitationsCount = response.getSent();
        },
                error -> Logger.error(error));
    }

    private void clearInvitationsList() {
        setInvitationsList(new FriendsInvitationsList());
    }

    public void loadAllInvitations(Runnable onSuccess, ICallback<Exception> onFail) {
        _client.getAllInvitations(result ->
        {
            setInvitationsList(result);
            onSuccess.run();
        }, error -> errorHandler(onFail, error));
    }

    private void errorHandler(ICallback<Exception> onFail, Exception exception) {
        Logger.error(exception);
        onFail.call(exception);
    }

    private void updateCachedInvitationsCount() {
        if(_invitationsList != null) {
            _sentInvitationsCount = _invitationsList.getPendingInvitationsSentCount();
            setReceivedInvitationsCount(_invitationsList.getPendingInvitationsReceivedCount());
        } else {
            _sentInvitationsCount = 0;
            setReceivedInvitationsCount(0);
        }
    }

    public void cancelSentPendingInvitation(Relationship relationship, ICallback<Exception> onFail)
    {
        _client.cancelPendingInvitation(relationship.getIdRelationship(),success ->
        {
            _invitationsList.removePendingInvitation(relationship);
            updateCachedInvitationsCount();
            _friendsEventBus.post(new FriendsEvents.PendingInvitationRemovedEvent(relationship));
        },error -> errorHandler(onFail, error));
    }

    public void acceptReceivedPendingInvitation(Relationship relationship,
                                                ICallback<Collection<Friend>> callback,
                                                ICallback<Exception> onFail)
    {
        _client.acceptReceivedInvitation(relationship.getIdRelationship(),updatedFriendsList ->
        {
            onPendingInvitationStatusChanged(relationship, RelationshipStatus.ACCEPTED);
            callback.call(updatedFriendsList);
        },error -> errorHandler(onFail, error));
    }

    public void declineReceivedPendingInvitation(Relationship relationship, ICallback<Exception> onFail)
    {
        _client.declineReceivedInvitation(relationship.getIdRelationship(),success ->
                onPendingInvitationStatusChanged(relationship, RelationshipStatus.REJECTED), error -> errorHandler(onFail, error));
    }

    private void onPendingInvitationStatusChanged(Relationship relationship, RelationshipStatus newStatus) {
        _invitationsList.removePendingInvitation(relationship);
        updateCachedInvitationsCount();
        relationship.setStatus(newStatus);
        _friendsEventBus.post(new FriendsEvents.PendingInvitationAcceptedOrDeclinedEvent(relationship));
    }

    public void inviteFriend(FoundFriend foundFriend, ICallback<Boolean> onResult, ICallback<Exception> onFail)
    {
        _client.inviteFriend(foundFriend, response ->
        {
            if(response.isSuccess()) {
                setInvitationsList(response.getInvitations());
            }
            onResult.call(response.isSuccess());
        }, onFail);
    }

    private void setInvitationsList(FriendsInvitationsList invitationsList) {
        if(invitationsList == null) invitationsList = new FriendsInvitationsList();
        _invitationsList = invitationsList;
        updateCachedInvitationsCount();
        _friendsEventBus.post(new FriendsEvents.FriendsInvitesListReceivedEvent(_invitationsList));
    }

    private void setReceivedInvitationsCount(int receivedInvitationsCount) {
        _receivedInvitationsCount.set(receivedInvitationsCount);
    }

    public int getReceivedInvitationsCount() {
        return _receivedInvitationsCount.get();
    }

    public int getSentInvitationsCount() {
        return _sentInvitationsCount;
    }

    public ReadOnlyIntegerProperty receivedInvitationsCountProperty() {
        return _receivedInvitationsCount;
    }

    public FriendsInvitationsList getInvitationsList() {
        return _invitationsList;
    }
}
