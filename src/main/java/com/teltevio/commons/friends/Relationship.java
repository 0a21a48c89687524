/*
 * Holds a relationship's UUID, the friend's id, name and email, and a status that setStatus can
 * change; FriendsInvitationsList matches relationships by id and counts them by status.
 */
package com.teltevio.commons.friends;

import java.util.UUID;

public class Relationship {
    private UUID _idRelationship;
    private int _friendId;
    private String _friendName;
    private String _friendEmail;
    private RelationshipStatus _status;

    public Relationship() {
    }

    public Relationship(UUID idRelationship, int friendId, String friendName, String friendEmail, RelationshipStatus status) {
        _idRelationship = idRelationship;
        _friendId = friendId;
        _friendName = friendName;
        _friendEmail = friendEmail;
        _status = status;
    }

    public UUID getIdRelationship() {
        return _idRelationship;
    }

    public String getFriendEmail() {
        return _friendEmail;
    }

    public RelationshipStatus getStatus() {
        return _status;
    }

    public void setStatus(RelationshipStatus status) {
        _status = status;
    }
}
