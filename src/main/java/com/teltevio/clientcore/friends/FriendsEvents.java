/*
 * Groups the event classes that the friends module posts on its event bus, each implementing
 * IFriendsEvent and carrying one payload to subscribers. Every constructor just stores its
 * arguments, and every getter returns them unchanged. Nothing is copied or validated, so a null
 * payload passes straight through to receivers. The search-result event carries both the result
 * and the query that produced it, so a receiver can tell which request a reply answers.
 */
package com.teltevio.clientcore.friends;

import com.teltevio.commons.friends.FriendsInvitationsList;
import com.teltevio.commons.friends.FriendsRecipeQueryResult;
import com.teltevio.commons.friends.Relationship;
import com.teltevio.commons.items.IRecipeForList;

public class FriendsEvents {
    public static class FriendsListReceivedEvent implements IFriendsEvent {
        private final FriendsList _friends;

        public FriendsListReceivedEvent(FriendsList friends) {
            this._friends = friends;
        }

        public FriendsList getFriends() {
            return _friends;
        }
    }

    public static class SearchResultReceivedEvent implements IFriendsEvent {
        private final FriendsRecipeQueryResult _result;
        /**
         * Kept next to the result so a handler can compare it with its current query, for example
         * with FriendsRecipeQuery.areEquals, before using the result.
         */
        private final FriendsRecipeQuery _query;

        public SearchResultReceivedEvent(FriendsRecipeQuery query, FriendsRecipeQueryResult result) {
            this._result = result;
            this._query = query;
        }

        public FriendsRecipeQueryResult getResult() {
            return _result;
        }

        public FriendsRecipeQuery getQuery() {
            return _query;
        }
    }

    public static class RecipeSelectedEvent implements IFriendsEvent {
        private final IRecipeForList _selectedRecipe;

        public RecipeSelectedEvent(IRecipeForList selectedRecipe) {
            this._selectedRecipe = selectedRecipe;
        }

        public IRecipeForList getSelectedRecipe() {
            return _selectedRecipe;
        }
    }

    public static class FriendsInvitesListReceivedEvent implements IFriendsEvent {
        private final FriendsInvitationsList _invitationsList;

        public FriendsInvitesListReceivedEvent(FriendsInvitationsList invitationsList) {
            this._invitationsList = invitationsList;
        }

        public FriendsInvitationsList getInvitationsList() {
            return _invitationsList;
        }
    }

    /**
     * One event type covers both accepting and declining. Its payload holds only the relation that
     * left the pending list, so a receiver cannot tell from this event which of the two happened.
     */
    public static class PendingInvitationAcceptedOrDeclinedEvent implements IFriendsEvent {

        private Relationship _removedRelation;

        public PendingInvitationAcceptedOrDeclinedEvent(Relationship removedRelation) {
            _removedRelation = removedRelation;
        }

        public Relationship getRelation() {
            return _removedRelation;
        }
    }

    /**
     * This is a separate event type from the accepted-or-declined one, and its getter is named
     * getRemovedRelation rather than getRelation.
     */
    public static class PendingInvitationRemovedEvent implements IFriendsEvent {
        private Relationship _removedRelation;

        public PendingInvitationRemovedEvent(Relationship removedRelation) {
            _removedRelation = removedRelation;
        }

        public Relationship getRemovedRelation() {
            return _removedRelation;
        }
    }
}
