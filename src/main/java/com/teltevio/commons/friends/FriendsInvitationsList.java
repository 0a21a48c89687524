/*
 * Keeps the sent and received invitation relationships, counts the ones still PENDING and removes
 * an invitation from both lists by relationship id.
 */
package com.teltevio.commons.friends;

import java.util.ArrayList;
import java.util.List;

public class FriendsInvitationsList {
    private List<Relationship> _sentInvitations = new ArrayList<>();
    private List<Relationship> _receivedInvitations = new ArrayList<>();

    public FriendsInvitationsList() {
    }

    public FriendsInvitationsList(List<Relationship> sentInvitations, List<Relationship> receivedInvitations) {
        _sentInvitations = sentInvitations;
        _receivedInvitations = receivedInvitations;
    }

    public List<Relationship> getSentInvitations() {
        return _sentInvitations;
    }

    public List<Relationship> getReceivedInvitations() {
        return _receivedInvitations;
    }

    public int getPendingInvitationsSentCount() {
        return countPending(_sentInvitations);
    }

    public int getPendingInvitationsReceivedCount() {
        return countPending(_receivedInvitations);
    }

    /**
     * Matches on getIdRelationship equality rather than identity, so any Relationship with the
     * same id removes every matching entry from both lists; each stored entry needs a non-null id,
     * as equals is called on it.
     */
    public void removePendingInvitation(Relationship relationship) {
        _sentInvitations.removeIf(r -> r.getIdRelationship().equals(relationship.getIdRelationship()));
        _receivedInvitations.removeIf(r -> r.getIdRelationship().equals(relationship.getIdRelationship()));
    }

    /**
     * The == test is exact for enum constants, e.g. statuses PENDING, ACCEPTED and PENDING count
     * 2.
     */
    private static int countPending(List<Relationship> relationships) {
        return (int) relationships.stream().filter(r -> r.getStatus() == RelationshipStatus.PENDING).count();
    }
}
