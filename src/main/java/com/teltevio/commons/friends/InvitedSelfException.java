/*
 * Checked exception with no fields, message or constructors of its own.
 */
package com.teltevio.commons.friends;

public class InvitedSelfException extends Exception {
}
