/*
 * Checked exception that adds no message, cause or fields of its own.
 */
package com.teltevio.clientcore.synch;

public class SynchCancelledException extends Exception {
}
