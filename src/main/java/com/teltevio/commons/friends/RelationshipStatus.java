/*
 * The three relationship states; FriendsInvitationsList counts only the PENDING ones.
 */
package com.teltevio.commons.friends;

public enum RelationshipStatus {
    PENDING,
    ACCEPTED,
    REJECTED
}
